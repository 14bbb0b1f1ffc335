/*
 * Database entity that ties an events observer to one Docker engine; deleting that engine deletes
 * the observer.
 */
package fleet.docker.workspace.events

import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.LegacyEntity
import fleet.docker.common.DockerEngine

interface DockerEventsObserverEntity : LegacyEntity {

  @CascadeDeleteBy
  var engine: DockerEngine

  suspend fun start(listeners: List<DockerEventListener>)
}
