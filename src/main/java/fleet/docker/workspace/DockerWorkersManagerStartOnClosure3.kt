package fleet.docker.workspace

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.lookupOne
import fleet.common.ExecService
import fleet.docker.protocol.DockerState
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

internal class DockerWorkersManagerStartOnClosure3(private val execApiId: UID) : (ChangeScope) -> Flow<DockerState> {
  override fun invoke(scope: ChangeScope): Flow<DockerState> {
    val execService = checkNotNull(lookupOne(ExecService::id, execApiId)) { "No exec service $execApiId" }
    lookupOne(DockerWorkersManagerStartOnDockerWorkerClosure3x1, execService)?.let { return it.stateFlow }
    val flow = MutableSharedFlow<DockerState>(replay = 1)
    scope.new(DockerWorkerEntity::class, DockerWorkersManagerStartOnClosure3x1(execService, flow, execApiId))
    return flow
  }
}
