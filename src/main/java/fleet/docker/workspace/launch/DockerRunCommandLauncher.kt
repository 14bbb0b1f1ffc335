/*
 * Turns a Docker run task into a "docker run" process. The task JSON is decoded, the option string
 * is split on spaces, and the image id or name goes last. The process then starts with the task's
 * title, working directory and environment.
 */
package fleet.docker.workspace.launch

import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.docker.protocol.DockerRunRunTask
import fleet.docker.workspace.DockerWorkspacePlugin
import fleet.kernel.plugins.findPluginScope
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.runProcess
import kotlinx.serialization.json.decodeFromJsonElement

interface DockerRunCommandLauncher : RunTaskLauncher {
  override suspend fun launch(runTask: RunTask): RunOutput {
    val task = jsonIgnoreUnknownKeys.value.decodeFromJsonElement<DockerRunRunTask>(runTask.task)
    // Example: "-d  -p 80:80" splits to ["-d", "", "-p", "80:80"], and the empty entry is filtered
    // out below.
    val options = (task.runOptions?.split(" ") ?: emptyList())

    // blank entries (e.g. from repeated spaces in the options) are dropped
    val cmd = (listOf("run") + options + listOf(task.imageIdOrName)).filter { it.isNotBlank() }

    return runProcess(
        runTask.title,
        runTask.dockerExe,
        cmd,
        runTask.workingDir,
        runTask.environment,
        scope = findPluginScope(DockerWorkspacePlugin)
    )
  }
}
