/*
 * A worker entity bound to one ExecService. It publishes its DockerState through a shared flow
 * that getStateSharedFlow returns as is.
 */
package fleet.docker.workspace

import fleet.common.ExecService
import fleet.docker.protocol.DockerState
import fleet.kernel.WorkerEntity
import kotlinx.coroutines.flow.MutableSharedFlow

interface DockerWorkerEntity : WorkerEntity {
  var execService: ExecService
  var stateFlow: MutableSharedFlow<DockerState>

  fun getStateSharedFlow(): MutableSharedFlow<DockerState> = stateFlow
}
