/*
 * Runs a docker build for a run task. The task payload is decoded as a DockerBuildRunTask, unknown
 * keys are ignored, and its file and options become the arguments. Those arguments go to
 * runProcess along with the task's title, working directory and environment, and the process runs
 * in the Docker plugin's scope.
 */
package fleet.docker.workspace.launch

import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.docker.protocol.DockerBuildRunTask
import fleet.docker.workspace.DockerWorkspacePlugin
import fleet.kernel.plugins.findPluginScope
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.runProcess
import kotlinx.serialization.json.decodeFromJsonElement

sealed interface DockerBuildCommandLauncher : RunTaskLauncher {

  override suspend fun launch(runTask: RunTask): RunOutput {
    val task: DockerBuildRunTask =
      jsonIgnoreUnknownKeys.value.decodeFromJsonElement(runTask.task)

    // Options are split on single spaces and blank pieces are dropped, so file "df" with options
    // "--no-cache  -q" gives build -f df --no-cache -q . where the final dot is the build context.
    return runProcess(
      consoleTitle = runTask.title,
      exePath = runTask.dockerExe,
      commandLine =
        listOf("build", "-f", task.file, *task.buildOptions?.split(" ")?.toTypedArray()
                                         ?: emptyArray(), ".").filter { it.isNotBlank() },
      workingDir = runTask.workingDir,
      envs = runTask.environment,
      scope = findPluginScope(DockerWorkspacePlugin)
    )
  }

}
