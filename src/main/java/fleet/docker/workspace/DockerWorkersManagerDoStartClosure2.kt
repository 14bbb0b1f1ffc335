package fleet.docker.workspace

import com.jetbrains.rhizomedb.lookupOne
import fleet.api.RpcResult
import fleet.common.ExecService
import fleet.docker.common.dockerExecutor
import fleet.docker.common.dockerPs
import fleet.docker.protocol.DockerOkState
import fleet.docker.workspace.events.DockerEventsObserver
import fleet.docker.workspace.events.dockerContainerEventListener
import fleet.docker.workspace.events.dockerImageEventListener
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class DockerWorkersManagerDoStartClosure2(
  private val execApi: ExecService,
  private val worker: DockerWorkerEntity,
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    val dockerExecutor = execApi.dockerExecutor

    val ping = dockerExecutor.dockerPs()
    when (ping) {
      is RpcResult.Failure -> {
        worker.getStateSharedFlow().emit(ping.error)
      }
      is RpcResult.Success -> {
        worker.getStateSharedFlow().emit(DockerOkState)
        val dockerEngine = DockerWorkersManager.createDockerEngine(worker)

        // reuse the observer already bound to this engine, or create a new one
        val eventsObserver = change {
          lookupOne(DockerWorkersManagerDoStartEventsObserverClosure2x1x1, dockerEngine)
                  ?: new(DockerEventsObserver::class, DockerWorkersManagerDoStartEventsObserverClosure2x1x2(dockerEngine))
        }

        val listeners = listOf(
          dockerContainerEventListener(dockerEngine, execApi),
          dockerImageEventListener(execApi, dockerEngine),
        )
        eventsObserver.start(listeners)
      }
    }
    delay(3000L)
  }
}
