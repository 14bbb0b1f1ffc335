/*
 * Registers the schema for DockerEventsObserverEntity. It records the superclasses, binds and
 * declares the engine attribute, and returns a factory that holds that attribute's id as a Long.
 */
package fleet.docker.workspace.events

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

object DockerEventsObserverEntityGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(LegacyEntity::class)
    RTsuperclass(DockerEventsObserverEntity::class)
    // If engine already exists, the property is bound to it; on a first registration the lookup
    // gives null and the let block is skipped.
    RTfindAttribute(DockerEventsObserverEntity::engine)?.let { attr ->
      RTaddPropertyToAttribute(attr, DockerEventsObserverEntity::engine)
    }
    // Declares engine under its fully qualified name with a fixed set of schema flags.
    RTdeclareAttribute(
      DockerEventsObserverEntity::engine,
      "fleet.docker.workspace.events.DockerEventsObserverEntity/engine",
      RTSchemaConstructor(false, true, false, false, false, true, true, false),
    )
    // The declaration just above makes this lookup succeed, so the !! does not throw here.
    return DockerEventsObserverEntityGeneratedSchema(
      engineAttr = RTfindAttribute(DockerEventsObserverEntity::engine)!!.toLong()
    )
  }
}
