/*
 * Declares what a docker worker reports, either OK or an error with a message. Also declares the
 * serializable build, run and compose-up tasks, each with the TaskType its launcher is found by.
 * The optional fields default to null, and the launcher tests show a null field adds nothing to
 * the command line.
 */
package fleet.docker.protocol

import fleet.protocol.run.TaskType
import kotlinx.serialization.Serializable

sealed interface DockerState

data object DockerOkState : DockerState

sealed interface DockerError : DockerState {
  val message: String

  data class GenericError(override val message: String) : DockerError
}

@Serializable
data class DockerBuildRunTask(val file: String, val buildOptions: String? = null) {
  companion object {
    val TYPE = TaskType("docker-build")
  }
}

@Serializable
data class DockerRunRunTask(val imageIdOrName: String, val runOptions: String? = null) {
  companion object {
    val TYPE = TaskType("docker-run")
  }
}

@Serializable
data class DockerComposeUpTask(val files: List<String>, val upOptions: String? = null, val services: List<String>? = null) {
  companion object {
    val TYPE = TaskType("docker-compose-up")
  }
}
