/*
 * Registers the DockerComposeUpCommandLauncher entity with a SchemaBuilder. It declares the
 * supertypes, links this interface's type property to the attribute RunTaskLauncher already
 * defines, and returns a factory that holds that attribute's id.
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

object DockerComposeUpCommandLauncherGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {

    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, RunTaskLauncher::class)
    RTsuperclass(this, DockerComposeUpCommandLauncher::class)

    RTfindAttribute(this, RunTaskLauncher::type)?.also { RTaddPropertyToAttribute(this, it, DockerComposeUpCommandLauncher::type) }

    // The type attribute must exist at this point; if it is missing, the link above is skipped but
    // the !! here throws.
    return DockerComposeUpCommandLauncherGeneratedSchema(RTfindAttribute(this, RunTaskLauncher::type)!!.toLong())
  }
}
