// Stand-in for the host editor's API: loggers, written to java.util.logging.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass

class KLogger(private val logger: Logger) {
  val isDebugEnabled get() = logger.isLoggable(Level.FINE)
  val isTraceEnabled get() = logger.isLoggable(Level.FINEST)
  fun trace(message: String) = logger.finest(message)
  fun debug(message: String) = logger.fine(message)
  fun debug(message: () -> String) = logger.fine(message)
  fun info(message: () -> String) = logger.info(message)
  fun warn(error: Throwable) = logger.log(Level.WARNING, error.toString(), error)
  fun error(error: Throwable, message: String) = logger.log(Level.SEVERE, message, error)
}

object KLoggers {
  fun logger(owner: KClass<*>) = KLogger(Logger.getLogger(owner.java.name))
  fun logger(owner: () -> Unit) = KLogger(Logger.getLogger(owner.javaClass.name.substringBefore('$')))
}
