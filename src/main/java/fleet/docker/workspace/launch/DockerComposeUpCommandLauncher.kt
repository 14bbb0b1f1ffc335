/*
 * Runs docker compose up for a run task. The task payload is decoded as a DockerComposeUpTask,
 * unknown keys are ignored, and it is turned into arguments for the compose executable. runProcess
 * then starts that process with the task's title, working directory and environment, in the Docker
 * plugin's scope.
 */
package fleet.docker.workspace.launch

import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.docker.protocol.DockerComposeUpTask
import fleet.docker.workspace.DockerWorkspacePlugin
import fleet.kernel.plugins.findPluginScope
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.runProcess
import kotlinx.serialization.json.decodeFromJsonElement

sealed interface DockerComposeUpCommandLauncher : RunTaskLauncher {

  override suspend fun launch(runTask: RunTask): RunOutput {
    val task: DockerComposeUpTask =
      jsonIgnoreUnknownKeys.value.decodeFromJsonElement(runTask.task)

    return runProcess(
      consoleTitle = runTask.title,
      exePath = runTask.composeExe,
      commandLine = buildList {
        // Each compose file gets its own -f flag before the up command, so files a.yml and b.yml
        // give -f a.yml -f b.yml up.
        for (file in task.files) {
          add("-f")
          add(file)
        }
        add("up")
        // Options are split on single spaces with empty pieces dropped; a null upOptions adds
        // nothing.
        addAll(task.upOptions?.split(" ")?.filter { it.isNotBlank() } ?: emptyList())
        // Service names go last, after all options; when services is null, no names are added.
        task.services?.let {
          addAll(it)
        }
      },
      workingDir = runTask.workingDir,
      envs = runTask.environment,
      scope = findPluginScope(DockerWorkspacePlugin)
    )
  }

}
