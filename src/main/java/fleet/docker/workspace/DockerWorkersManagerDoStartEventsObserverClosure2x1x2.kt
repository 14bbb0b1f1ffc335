package fleet.docker.workspace

import fleet.docker.common.DockerEngine
import fleet.docker.workspace.events.DockerEventsObserver

internal class DockerWorkersManagerDoStartEventsObserverClosure2x1x2(private val dockerEngine: DockerEngine) : (DockerEventsObserver) -> Unit {
  override fun invoke(observer: DockerEventsObserver) {
    observer.engine = dockerEngine
  }
}
