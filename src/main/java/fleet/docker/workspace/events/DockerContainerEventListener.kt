/*
 * Keeps the shared DockerEngine container list in step with Docker container events. The listener
 * built by dockerContainerEventListener matches each container event to a known container by its
 * 12-character ID. It then either changes that container's status, adds a new shared
 * DockerContainer entity when a create or start arrives for an unknown ID, or deletes the entity
 * on destroy. Every write to shared entities happens inside a change block.
 */
package fleet.docker.workspace.events

import com.github.dockerjava.api.model.Event
import com.github.dockerjava.api.model.EventActor
import com.github.dockerjava.api.model.EventType
import fleet.common.ExecService
import fleet.docker.common.DockerContainer
import fleet.docker.common.DockerContainerStatus
import fleet.docker.common.DockerEngine
import fleet.docker.common.containerPorts
import fleet.docker.common.dockerExecutor
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

private val logger: KLogger by lazy { KLoggers.logger {} }

/**
 * Wraps the single field write in a change transaction, as the other mutations in this file do.
 */
private suspend fun setStatus(container: DockerContainer, status: DockerContainerStatus) {
  change {
    container.status = status
  }
}

private suspend fun createContainer(
  actor: EventActor,
  dockerEngine: DockerEngine,
  execApi: ExecService,
  status: DockerContainerStatus = DockerContainerStatus.UP
) {
  // The listener calls this only after checking that the actor has an ID; missing image or name
  // attributes fall back to a placeholder instead of failing.
  val id = actor.getNormalizedId() ?: throw IllegalStateException()
  val image: String = actor.attributes?.get("image") ?: "<unknown>"
  val name: String = actor.attributes?.get("name") ?: "<unknown>"
  val dockerExecutor = execApi.dockerExecutor
  // Ports are fetched through the executor before the change block opens, so the transaction
  // itself makes no exec call.
  val ports = containerPorts(dockerExecutor, id)
  change {
    dockerEngine.containers.add(newShared(DockerContainer::class) {
      this.name = name
      this.id = id
      this.status = status
      this.image = image
      this.fsdRequested = false
      this.ports = ports
      this.logs = null
    })
  }
}

/**
 * Truncate long Docker IDs
 *
 * @return the 12-character Docker ID or `null` if the actor has no ID
 */
private fun EventActor.getNormalizedId(): String? = this.id?.substring(0, 12)

fun dockerContainerEventListener(dockerEngine: DockerEngine, execApi: ExecService) = object : DockerEventListener {
  override suspend fun onEvent(e: Event) {
    with(e) {
      // Non-container events and events whose actor has no ID are ignored, so the branches below
      // can rely on containerId being set.
      if (type == EventType.CONTAINER && actor?.getNormalizedId() != null) {
        val containerId = actor?.getNormalizedId()

        // Only the first entity with a matching ID is found and updated.
        val container = dockerEngine.containers.firstOrNull { it.id == containerId }

        // For example, a "start" for an unknown ID adds a new entity with status UP, while
        // "health_status: unhealthy" for an unknown ID is dropped.
        when (status) {
          "create" -> {
            when {
              // A created container is not yet running, so both paths record STOPPED.
              container != null -> setStatus(container, DockerContainerStatus.STOPPED)
              else -> {
                actor?.let { createContainer(it, dockerEngine, execApi, DockerContainerStatus.STOPPED) }
              }
            }
          }
          "start", "health_status: healthy" -> {
            when {
              container != null -> setStatus(container, DockerContainerStatus.UP)
              else -> {
                actor?.let { createContainer(it, dockerEngine, execApi) }
              }
            }
          }
          "health_status: unhealthy" -> {
            if (container != null) {
              setStatus(container, DockerContainerStatus.UP_UNHEALTHY)
            }
          }
          "die", "kill" -> {
            if (container != null) {
              setStatus(container, DockerContainerStatus.STOPPED)
            }
          }
          "pause" -> {
            if (container != null) {
              setStatus(container, DockerContainerStatus.PAUSED)
            }
          }
          "unpause" -> {
            if (container != null) {
              setStatus(container, DockerContainerStatus.UP)
            }
          }
          "destroy" -> {
            if (container != null) {
              // Removes the entity from the shared store; a destroy for an unknown ID does
              // nothing.
              change {
                delete(container)
              }
            }
          }
          else -> {
            // The guard skips building the message string when trace logging is off.
            if (logger.isTraceEnabled) {
              logger.trace("Unhandled Docker event with status `${this.status}`")
            }
          }
        }
      }
    }
  }
}
