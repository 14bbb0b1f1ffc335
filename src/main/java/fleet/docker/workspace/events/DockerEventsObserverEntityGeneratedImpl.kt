/*
 * Backs the observer entity with a database record whose engine property maps to the schema's
 * engine attribute; it holds data but cannot start listening itself.
 */
package fleet.docker.workspace.events

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.docker.common.DockerEngine

class DockerEventsObserverEntityGeneratedImpl(
  eid: Int,
  initialized: Boolean,
  entitySchema: DockerEventsObserverEntityGeneratedSchema,
) : BaseEntity(eid, DockerEventsObserverEntity::class, initialized),
    DockerEventsObserverEntity {

  val entitySchema: DockerEventsObserverEntityGeneratedSchema

  /**
   * Each get and set goes through the schema's engine attribute, so the value lives in the
   * database rather than in a field.
   */
  override var engine: DockerEngine
    get() = RTget(entitySchema.engineAttr)
    set(value) = RTset(entitySchema.engineAttr, value)

  override suspend fun start(listeners: List<DockerEventListener>): Unit =
    throw UnsupportedOperationException("Only a DockerEventsObserver observes events")

  init {
    this.entitySchema = entitySchema
  }
}
