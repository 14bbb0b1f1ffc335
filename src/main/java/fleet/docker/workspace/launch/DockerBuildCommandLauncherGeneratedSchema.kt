/*
 * Factory that holds the type attribute id and passes itself to every
 * DockerBuildCommandLauncherGeneratedImpl it creates, so all those entities read type through the
 * same id.
 */
package fleet.docker.workspace.launch

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class DockerBuildCommandLauncherGeneratedSchema(typeAttr: Long) : EntityFactory {
  var typeAttr = typeAttr
    private set

  override fun create(eid: EID, initialized: Boolean): Entity {
    return DockerBuildCommandLauncherGeneratedImpl(eid, initialized, this)
  }
}
