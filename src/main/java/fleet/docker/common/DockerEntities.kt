/*
 * Describes the docker entity model. Each DockerEngine holds the ExecService it reaches docker
 * through, plus sets of its images and containers. A container's engine is found by searching
 * every engine's container set, and that lookup throws when no engine holds the container.
 */
package fleet.docker.common

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.entities
import fleet.api.HostId
import fleet.common.ExecService

interface DockerEngine : LegacyEntity {
  var execService: ExecService
  val images: MutableSet<DockerImage>
  val containers: MutableSet<DockerContainer>
}

interface DockerImage : LegacyEntity {
  var id: String
  var name: String
}

/**
 * The worker tests expect a container that was created but never started to be STOPPED, and an
 * unhealthy running one to be UP_UNHEALTHY.
 */
enum class DockerContainerStatus { UP, UP_UNHEALTHY, PAUSED, STOPPED }

interface DockerContainer : LegacyEntity {
  var id: String
  var status: DockerContainerStatus
  var name: String
  var image: String
  var fsdRequested: Boolean
  var ports: List<String>
  var logs: String?
  var fsdHostId: HostId?
}

/** The engine whose containers hold this container. */
val DockerContainer.engine: DockerEngine
  get() = entities(DockerEngine::class).first { this in it.containers }
