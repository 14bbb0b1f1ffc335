package fleet.docker.workspace.events

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal object DockerEventsObserverLoggerClosure2 : () -> KLogger {
  override fun invoke(): KLogger = KLoggers.logger(DockerEventsObserver::class)
}
