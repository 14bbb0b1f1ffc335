// Stand-in for the host editor's API: loading a plug-in with its own coroutine scope.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import fleet.common.topology.Host
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass

interface Plugin {
  fun ContributionScope.load()
}

class PluginScope(val host: Host) : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default)

class ContributionScope(change: ChangeScope, val pluginScope: PluginScope) : ChangeScope by change {
  fun <T : Any> service(serviceClass: KClass<T>, implementation: T) {
    pluginScope.host.services[serviceClass] = implementation
  }
}

private val pluginScopes = ConcurrentHashMap<Plugin, PluginScope>()

suspend fun loadPlugin(plugin: Plugin, host: Host): PluginScope {
  val scope = PluginScope(host)
  pluginScopes[plugin] = scope
  change { with(plugin) { ContributionScope(this@change, scope).load() } }
  return scope
}

fun findPluginScope(plugin: Plugin): PluginScope = checkNotNull(pluginScopes[plugin]) { "$plugin is not loaded" }

/** Runs [action] once the entity is deleted, while [scope] is active. */
fun Entity.onDispose(scope: CoroutineScope, action: () -> Unit) {
  if (!Db.entities.containsKey(eid)) action()
  else Db.disposers.getOrPut(eid) { CopyOnWriteArrayList() } += { if (scope.isActive) action() }
}
