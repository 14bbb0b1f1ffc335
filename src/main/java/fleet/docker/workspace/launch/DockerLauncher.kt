/*
 * Provides the Docker and Compose executable paths as RunTask extension properties, both resolved
 * through the task's file-system service, and registers three launchers, each tagged with the task
 * type it handles.
 */
package fleet.docker.workspace.launch

import fleet.docker.common.dockerComposeExe
import fleet.docker.common.dockerExe
import fleet.docker.protocol.DockerBuildRunTask
import fleet.docker.protocol.DockerComposeUpTask
import fleet.docker.protocol.DockerRunRunTask
import fleet.docker.workspace.utils.fsService
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.run.RunTask

val RunTask.dockerExe: String
  get() {
    return dockerExe(fsService)
  }

val RunTask.composeExe: String
  get() {
    return fsService.os.dockerComposeExe
  }

/**
 * Each new call creates a launcher of the given class with its type set.
 */
fun ContributionScope.createDockerLaunchers() {
  new(DockerBuildCommandLauncher::class) {
    type = DockerBuildRunTask.TYPE
  }
  new(DockerRunCommandLauncher::class) {
    type = DockerRunRunTask.TYPE
  }
  new(DockerComposeUpCommandLauncher::class) {
    type = DockerComposeUpTask.TYPE
  }
}
