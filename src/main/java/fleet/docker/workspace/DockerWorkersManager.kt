package fleet.docker.workspace

import fleet.api.mapError
import fleet.docker.common.DockerContainer
import fleet.docker.common.DockerContainerStatus
import fleet.docker.common.DockerEngine
import fleet.docker.common.DockerImage
import fleet.docker.common.RawContainer
import fleet.docker.common.RawImage
import fleet.docker.common.dockerRawContainersList
import fleet.docker.common.dockerRawImagesList
import fleet.docker.common.dockerExecutor
import fleet.docker.protocol.DockerError
import fleet.docker.protocol.DockerState
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.util.UID
import fleet.util.async.catching
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow

private val logger: KLogger by lazy { KLoggers.logger(DockerWorkersManager::class) }

object DockerWorkersManager {
  suspend fun startOn(execApiId: UID): Flow<DockerState> {
    logger.debug { "Start docker worker" }
    return change(DockerWorkersManagerStartOnClosure3(execApiId))
  }

  internal suspend fun doStart(worker: DockerWorkerEntity) {
    val execApi = worker.execService
    // Runs the worker again whenever a run ends, whether it failed or not
    while (true) {
      catching(DockerWorkersManagerDoStartClosure2(execApi, worker)).onFailure { e ->
        e.message?.let {
          worker.getStateSharedFlow().emit(DockerError.GenericError(it))
        }
        logger.info { "Can't run docker engine: ${(e.message ?: e)}" }
        delay(3000L)
      }
    }
  }

  internal suspend fun stop(worker: DockerWorkerEntity) {
    logger.debug { "Stop docker worker" }
    change(DockerWorkersManagerStopClosure3(worker))
  }

  internal suspend fun createDockerEngine(worker: DockerWorkerEntity): DockerEngine {
    val executor = worker.execService.dockerExecutor
    val images = dockerRawImagesList(executor)
      .mapError {
        logger.error(RuntimeException(it.message), "Can't collect docker images")
        emptyList<RawImage>()
      }
      .getOrThrow()

    val containers = executor.dockerRawContainersList()
      .mapError {
        logger.error(RuntimeException(it.message), "Can't collect docker containers")
        emptyList<RawContainer>()
      }
      .getOrThrow()

    return change {
      val engine = newShared(DockerEngine::class) {
        execService = worker.execService
      }
      engine.images.addAll(images.map { image ->
        newShared(DockerImage::class) {
          id = image.id
          name = image.name
        }
      })
      engine.containers.addAll(
        containers.map { container ->
          newShared(DockerContainer::class) {
            id = container.id
            status = if (container.status.startsWith("Up")) {
              when {
                container.status.endsWith("(Paused)") -> DockerContainerStatus.PAUSED
                container.status.endsWith("(unhealthy)") -> DockerContainerStatus.UP_UNHEALTHY
                else -> DockerContainerStatus.UP
              }
            }
            else {
              DockerContainerStatus.STOPPED
            }
            name = container.names.removePrefix("/")
            image = container.image
            fsdRequested = false
            ports = container.portsList
            logs = null
          }
        })
      return@change engine
    }
  }
}
