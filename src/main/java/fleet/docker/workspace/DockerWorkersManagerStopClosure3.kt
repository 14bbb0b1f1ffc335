package fleet.docker.workspace

import com.jetbrains.rhizomedb.ChangeScope

internal class DockerWorkersManagerStopClosure3(private val worker: DockerWorkerEntity) : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) {
    scope.delete(worker)
  }
}
