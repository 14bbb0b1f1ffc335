/*
 * Entity class for DockerBuildCommandLauncher. It keeps the schema it was created with, and its
 * type property reads and writes the database value under that schema's type attribute id.
 */
package fleet.docker.workspace.launch

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

class DockerBuildCommandLauncherGeneratedImpl(eid: EID, initialized: Boolean, entitySchema: DockerBuildCommandLauncherGeneratedSchema) : BaseEntity(eid, DockerBuildCommandLauncher::class, initialized), fleet.docker.workspace.launch.DockerBuildCommandLauncher {
  var entitySchema = entitySchema
    private set

  override var type: fleet.protocol.run.TaskType
    get() = RTget(this, entitySchema.typeAttr) as fleet.protocol.run.TaskType
    set(value) = RTset(this, entitySchema.typeAttr, value)
}
