// Stand-in for the host editor's API: hosts and the services they serve.
package fleet.common.topology

import com.jetbrains.rhizomedb.LegacyEntity
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

class Host {
  val services = ConcurrentHashMap<KClass<*>, Any>()
}

interface HostServiceEntity : LegacyEntity {
  var servingHost: Host
}

inline fun <reified T : Any> Host.service(): T? = services[T::class] as T?
