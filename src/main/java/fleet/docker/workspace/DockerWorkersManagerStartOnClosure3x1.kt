package fleet.docker.workspace

import fleet.common.ExecService
import fleet.docker.protocol.DockerState
import fleet.util.UID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal class DockerWorkersManagerStartOnClosure3x1(
  private val execService: ExecService,
  private val flow: MutableSharedFlow<DockerState>,
  private val execApiId: UID,
) : (DockerWorkerEntity) -> Unit {

  override fun invoke(dockerWorker: DockerWorkerEntity) {
    dockerWorker.execService = execService
    dockerWorker.stateFlow = flow
    dockerWorker.name = "Docker Worker on $execApiId"
    dockerWorker.priority = false
    dockerWorker.body = {
      launch { DockerWorkersManager.doStart(dockerWorker) }
      // stop the worker once nobody has been subscribed to its state for a while
      flow.subscriptionCount
        .debounce(30000L)
        .map { it == 0 }
        .distinctUntilChanged()
        .collectLatest { shouldStartWorker ->
          if (shouldStartWorker) {
            DockerWorkersManager.stop(dockerWorker)
          }
        }
    }
  }
}
