/*
 * Observer implementation whose engine property stores nothing itself and reads and writes the
 * database through the attribute id kept in its schema.
 */
package fleet.docker.workspace.events

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

class DockerEventsObserverGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: DockerEventsObserverGeneratedSchema) : BaseEntity(eid, DockerEventsObserver::class, initialized), DockerEventsObserver {
  /**
   * The getter casts whatever is stored, so a null or a value of another type fails the cast.
   */
  public override var engine: fleet.docker.common.DockerEngine
    get() = RTget(entitySchema.engineAttr) as fleet.docker.common.DockerEngine
    set(value) = RTset(entitySchema.engineAttr, value)
}
