/*
 * Registers DockerEventsObserver on top of DockerEventsObserverEntity and binds its engine
 * property to the entity's existing attribute without declaring a new one. It returns a factory
 * for observer objects.
 */
package fleet.docker.workspace.events

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

object DockerEventsObserverGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(LegacyEntity::class)
    RTsuperclass(DockerEventsObserverEntity::class)
    RTsuperclass(DockerEventsObserver::class)
    // The engine attribute is declared by the entity; the observer only shares it.
    RTfindAttribute(DockerEventsObserverEntity::engine)?.let { attr ->
      RTaddPropertyToAttribute(attr, DockerEventsObserver::engine)
    }
    // The !! throws unless the entity's registrar has already declared engine, so that registrar
    // must run first.
    return DockerEventsObserverGeneratedSchema(
      engineAttr = RTfindAttribute(DockerEventsObserverEntity::engine)!!.toLong()
    )
  }
}
