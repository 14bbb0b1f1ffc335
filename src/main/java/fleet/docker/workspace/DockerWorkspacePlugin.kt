/*
 * Loads the workspace side of the plug-in. It registers the generated schemas of the events
 * observer and the three launchers, creates the launchers and publishes the build-progress
 * service. It also starts a watcher that injects the file-system daemon. The watcher re-reads the
 * containers with fsdRequested set after each change, and launches one injectFsd for each
 * container it has not seen before.
 */
package fleet.docker.workspace

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.impl.register
import com.jetbrains.rhizomedb.query
import fleet.docker.common.DockerContainer
import fleet.docker.common.progress.DockerBuildProgressApi
import fleet.docker.workspace.events.DockerEventsObserverEntityGeneratedRegistrar
import fleet.docker.workspace.events.DockerEventsObserverGeneratedRegistrar
import fleet.docker.workspace.injectfsd.injectFsd
import fleet.docker.workspace.launch.DockerBuildCommandLauncherGeneratedRegistrar
import fleet.docker.workspace.launch.DockerComposeUpCommandLauncherGeneratedRegistrar
import fleet.docker.workspace.launch.DockerRunCommandLauncherGeneratedRegistrar
import fleet.docker.workspace.launch.createDockerLaunchers
import fleet.docker.workspace.progress.DockerBuildProgressApiImpl
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import kotlinx.coroutines.launch

/** The workspace side of the Docker plug-in, as the host loads it. */
object DockerWorkspacePlugin : Plugin {
  override fun ContributionScope.load() {
    register(DockerEventsObserverEntityGeneratedRegistrar)
    register(DockerEventsObserverGeneratedRegistrar)
    register(DockerBuildCommandLauncherGeneratedRegistrar)
    register(DockerRunCommandLauncherGeneratedRegistrar)
    register(DockerComposeUpCommandLauncherGeneratedRegistrar)
    createDockerLaunchers()
    service(DockerBuildProgressApi::class, DockerBuildProgressApiImpl(pluginScope))

    // Injects the file-system daemon once into each container whose fsdRequested becomes true
    val injected = HashSet<DockerContainer>()
    // injected is read and written only inside this collector, one emission at a time. add returns
    // false for a container seen before, so clearing and setting fsdRequested again does not
    // inject twice, and deleted containers stay in the set.
    pluginScope.launch {
      // Each injection runs in its own coroutine, so a slow injection does not delay the handling
      // of later changes.
      query { entities(DockerContainer::class).filter { it.fsdRequested } }.collect { requested ->
        requested.filter(injected::add).forEach { pluginScope.launch { injectFsd(it) } }
      }
    }
  }
}
