/*
 * Stores the launcher's type property in a database entity, reading and writing it through RTget
 * and RTset with the attribute id from the schema given at construction.
 */
package fleet.docker.workspace.launch

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.protocol.run.TaskType

class DockerRunCommandLauncherGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: DockerRunCommandLauncherGeneratedSchema) : BaseEntity(eid, DockerRunCommandLauncher::class, initialized), DockerRunCommandLauncher {
    override var type: TaskType
        get() = RTget(this, entitySchema.typeAttr) as TaskType
        set(value) = RTset(this, entitySchema.typeAttr, value)
}
