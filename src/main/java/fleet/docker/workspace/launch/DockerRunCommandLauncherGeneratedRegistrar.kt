/*
 * Registers the launcher's entity schema. It declares the supertypes and links the type property
 * to the attribute already registered for RunTaskLauncher. It then returns a schema holding that
 * attribute's id as a Long.
 */
package fleet.docker.workspace.launch

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import fleet.workspace.run.api.RunTaskLauncher

object DockerRunCommandLauncherGeneratedRegistrar : SchemaRegistrar {
    override fun SchemaBuilder.registerSchema(): EntityFactory {
        RTsuperclass(this, LegacyEntity::class)
        RTsuperclass(this, RunTaskLauncher::class)
        RTsuperclass(this, DockerRunCommandLauncher::class)

        RTfindAttribute(this, RunTaskLauncher::type)?.let {registeredAttr ->
            RTaddPropertyToAttribute(this, registeredAttr, DockerRunCommandLauncher::type)
        }
        // The !! throws if no RunTaskLauncher type attribute exists, so that attribute must be
        // registered before this runs.
        return DockerRunCommandLauncherGeneratedSchema(
            RTfindAttribute(this, RunTaskLauncher::type)!!
                .toLong()
        )
    }
}
