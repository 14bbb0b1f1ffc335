package fleet.docker.workspace

import fleet.docker.common.DockerEngine
import fleet.docker.workspace.events.DockerEventsObserverEntity
import kotlin.reflect.KMutableProperty1

internal object DockerWorkersManagerDoStartEventsObserverClosure2x1x1 :
  KMutableProperty1<DockerEventsObserverEntity, DockerEngine> by DockerEventsObserverEntity::engine
