/*
 * Factory that keeps the type attribute id and builds one entity implementation per entity id.
 */
package fleet.docker.workspace.launch

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class DockerRunCommandLauncherGeneratedSchema(val typeAttr: Long) : EntityFactory {
    override fun create(eid: Int, initialized: Boolean): Entity {
        return DockerRunCommandLauncherGeneratedImpl(eid, initialized, this)
    }
}
