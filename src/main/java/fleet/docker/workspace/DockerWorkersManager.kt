/*
 * Keeps one Docker worker per exec service and publishes whether Docker is reachable through a
 * shared flow that replays its last state. startOn returns the existing worker's flow or creates a
 * worker entity whose body starts doStart and deletes the worker through stop once the flow has
 * had no subscribers for 30 seconds. doStart loops with no end: it pings with docker ps and emits
 * either the error or DockerOkState. On success it builds an engine of images and containers
 * through createDockerEngine and starts an events observer with container and image listeners. Any
 * thrown failure is reported as a generic error, and the loop retries after 3 seconds.
 */
package fleet.docker.workspace

import com.jetbrains.rhizomedb.lookupOne
import fleet.api.RpcResult
import fleet.api.mapError
import fleet.common.ExecService
import fleet.docker.common.DockerContainer
import fleet.docker.common.DockerContainerStatus
import fleet.docker.common.DockerEngine
import fleet.docker.common.DockerImage
import fleet.docker.common.RawContainer
import fleet.docker.common.RawImage
import fleet.docker.common.dockerRawContainersList
import fleet.docker.common.dockerRawImagesList
import fleet.docker.common.dockerExecutor
import fleet.docker.common.dockerPs
import fleet.docker.protocol.DockerError
import fleet.docker.protocol.DockerOkState
import fleet.docker.protocol.DockerState
import fleet.docker.workspace.events.DockerEventsObserver
import fleet.docker.workspace.events.DockerEventsObserverEntity
import fleet.docker.workspace.events.dockerContainerEventListener
import fleet.docker.workspace.events.dockerImageEventListener
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.util.UID
import fleet.util.async.catching
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

private val logger: KLogger by lazy { KLoggers.logger(DockerWorkersManager::class) }

object DockerWorkersManager {
  suspend fun startOn(execApiId: UID): Flow<DockerState> {
    logger.debug { "Start docker worker" }
    return change {
      // Precondition: an exec service with this id must exist, otherwise checkNotNull throws
      // IllegalStateException.
      val execService = checkNotNull(lookupOne(ExecService::id, execApiId)) { "No exec service $execApiId" }
      // Returning early keeps a single worker per exec service, so repeated callers share one
      // state flow.
      lookupOne(DockerWorkerEntity::execService, execService)?.let { return@change it.stateFlow }
      // With replay = 1, a late subscriber gets the last state emitted by doStart right away
      // instead of waiting for the next ping.
      val flow = MutableSharedFlow<DockerState>(replay = 1)
      new(DockerWorkerEntity::class) {
        this.execService = execService
        stateFlow = flow
        name = "Docker Worker on $execApiId"
        priority = false
        // doStart is launched separately so the subscription watcher below runs alongside it. The
        // debounce means the count must stay at 0 for a full 30000 ms: if the last subscriber
        // leaves at t and nobody subscribes again by t+30s, the worker is stopped. A
        // resubscription within that window cancels the pending stop.
        body = {
          launch { DockerWorkersManager.doStart(this@new) }
          // stop the worker once nobody has been subscribed to its state for a while
          flow.subscriptionCount
            .debounce(30000L)
            .map { it == 0 }
            .distinctUntilChanged()
            .collectLatest { shouldStopWorker ->
              if (shouldStopWorker) {
                DockerWorkersManager.stop(this@new)
              }
            }
        }
      }
      flow
    }
  }

  internal suspend fun doStart(worker: DockerWorkerEntity) {
    val execApi = worker.execService
    // Runs the worker again whenever a run ends, whether it failed or not
    while (true) {
      catching {
        val dockerExecutor = execApi.dockerExecutor

        // The docker ps result only serves as a reachability check: its output is discarded and
        // only failure versus success is used.
        val ping = dockerExecutor.dockerPs()
        when (ping) {
          is RpcResult.Failure -> {
            worker.getStateSharedFlow().emit(ping.error)
          }
          is RpcResult.Success -> {
            worker.getStateSharedFlow().emit(DockerOkState)
            // Every successful run builds a fresh engine entity from the current image and
            // container listings.
            val dockerEngine = DockerWorkersManager.createDockerEngine(worker)

            // reuse the observer already bound to this engine, or create a new one
            val eventsObserver = change {
              // The engine created just above is passed to this lookup, which finds an observer
              // bound to it or makes a new one.
              lookupOne(DockerEventsObserverEntity::engine, dockerEngine)
                ?: new(DockerEventsObserver::class) { engine = dockerEngine }
            }

            val listeners = listOf(
              dockerContainerEventListener(dockerEngine, execApi),
              dockerImageEventListener(execApi, dockerEngine),
            )
            eventsObserver.start(listeners)
          }
        }
        // The 3-second pause throttles the ping loop between runs.
        delay(3000L)
      }.onFailure { e ->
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
    change { delete(worker) }
  }

  internal suspend fun createDockerEngine(worker: DockerWorkerEntity): DockerEngine {
    val executor = worker.execService.dockerExecutor
    // A failed listing is logged with its message before getOrThrow is called on the result.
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

    // The engine, its images and its containers are all created inside a single change block.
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
            // Examples: "Up 2 hours (Paused)" gives PAUSED, "Up 5 minutes (unhealthy)" gives
            // UP_UNHEALTHY, "Up 1 minute" gives UP, and "Exited (0) 3 hours ago" gives STOPPED.
            // Any status not starting with "Up" is STOPPED.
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
            // A name such as "/web" becomes "web"; removePrefix strips only one leading slash.
            name = container.names.removePrefix("/")
            image = container.image
            // A newly listed container starts with fsdRequested false and no logs.
            fsdRequested = false
            ports = container.portsList
            logs = null
          }
        })
      return@change engine
    }
  }
}
