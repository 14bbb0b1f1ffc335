/*
 * Starts a docker events process for the observer's engine and feeds each stdout line, parsed as a
 * JSON Event, to every listener in list order. If launching the process fails, the error is logged
 * and start returns at once. Disposing the engine destroys the process. When the output ends, the
 * process is destroyed and the engine deleted.
 */
package fleet.docker.workspace.events

import com.github.dockerjava.api.model.Event
import fleet.api.lines
import fleet.docker.common.defaultObjectMapper
import fleet.docker.common.dockerEvents
import fleet.docker.common.dockerExecutor
import fleet.docker.workspace.DockerWorkspacePlugin
import fleet.kernel.change
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.plugins.onDispose
import fleet.util.logging.KLoggers
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

private val logger by lazy { KLoggers.logger(DockerEventsObserver::class) }
private val mapper by lazy { defaultObjectMapper() }

interface DockerEventsObserver : DockerEventsObserverEntity {
  override suspend fun start(listeners: List<DockerEventListener>) {
    val process =
      runCatching { engine.execService.dockerExecutor.dockerEvents() }
        .onFailure { logger.warn(it) }
        .getOrNull() ?: return

    val scope = findPluginScope(DockerWorkspacePlugin)

    // Stop the events process once the engine entity goes away
    engine.onDispose(scope) {
      // The destroy call runs as a coroutine in the plugin scope, so disposal also stops a stream
      // that is still being read.
      scope.launch { process.destroy(false) }
    }

    process.stdout.consumeAsFlow()
      .onStart { if (logger.isDebugEnabled) logger.debug("Start listen docker events.") }
      .onCompletion {
        process.destroy(false)
        // Because the observer's engine reference is cascade-deleted, deleting the engine here
        // also removes this observer entity.
        change { delete(engine) }
        if (logger.isDebugEnabled) logger.debug("Stop listen docker events")
      }
      .lines()
      .collect { line ->
        listeners.forEach { listener ->
          val event = mapper.readValue(line, Event::class.java)
          listener.onEvent(event)
        }
      }
  }
}
