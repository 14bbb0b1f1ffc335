/*
 * Factory that creates DockerEventsObserver implementations and passes each one this schema, so
 * that its engine property can reach the shared attribute id.
 */
package fleet.docker.workspace.events

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class DockerEventsObserverGeneratedSchema(val engineAttr: Long) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity = DockerEventsObserverGeneratedImpl(eid, initialized, this)
}
