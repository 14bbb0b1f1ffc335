// Stand-in for the host editor's API: the descriptor of this build; its version comes from the
// setting `ship.version`.
package fleet.dock.connectors

import kotlin.coroutines.CoroutineContext

data class ShipVersion(val version: String)

data class ShipDescriptor(val version: ShipVersion)

val CoroutineContext.defaultShipDescriptor: ShipDescriptor
  get() = ShipDescriptor(ShipVersion(System.getProperty("ship.version", "1.0.0")))
