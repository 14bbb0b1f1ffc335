/*
 * Downloads the fsdaemon binary for the container's platform, copies it into a cache directory
 * inside the container and runs it there, pointed back at the current workspace. The function then
 * suspends until cancelled, so the daemon runs only while the caller's coroutine is active.
 */
package fleet.docker.workspace.injectfsd

import fleet.api.HostId
import fleet.api.Os
import fleet.api.isLinux
import fleet.common.DownloadService
import fleet.common.currentWorkspaceOrDie
import fleet.common.directAccessAddress
import fleet.common.download.download
import fleet.common.download.s3ArtifactChecksum
import fleet.common.download.s3ArtifactUrl
import fleet.common.download.S3ArtifactType
import fleet.common.download.S3Version
import fleet.common.topology.service
import fleet.dock.connectors.defaultShipDescriptor
import fleet.docker.common.DockerContainer
import fleet.docker.common.computeCachePathFor
import fleet.docker.common.computePlatformFor
import fleet.docker.common.copyToContainer
import fleet.docker.common.dockerExecutor
import fleet.docker.common.engine
import fleet.docker.common.execChownAsRoot
import fleet.docker.common.execSh
import fleet.docker.common.mkdir
import fleet.kernel.change
import fleet.preferences.isFleetUnpublishedBuild
import fleet.util.UID
import kotlinx.coroutines.awaitCancellation
import kotlin.coroutines.coroutineContext

suspend fun injectFsd(container: DockerContainer) {
  val execService = container.engine.execService
  val downloadService = checkNotNull(execService.servingHost.service<DownloadService>())
  val descriptor = coroutineContext.defaultShipDescriptor
  // Unpublished builds fetch the latest artifact; published ones fetch the version matching the
  // ship descriptor.
  val fleetVersion = if (isFleetUnpublishedBuild()) S3Version.Latest else S3Version.Specific(descriptor.version.version)
  val url = s3ArtifactUrl(
    artifactName = "fsdaemon",
    type = S3ArtifactType.Binary,
    platform = computePlatformFor(execService.dockerExecutor, container.id),
    version = fleetVersion)
  val fsdaemon = downloadService.download(url, checksum = s3ArtifactChecksum(url), progress = null)
  val executor = execService.dockerExecutor
  val cachePath = computeCachePathFor(executor, container.id)
  executor.mkdir(container.id, cachePath)
  // The in-container path is the cache directory plus the downloaded file's name.
  val remoteFsdPath = cachePath.resolveChild(fsdaemon.name).joinToString()
  executor.copyToContainer(container.id, fsdaemon, remoteFsdPath, null)

  executor.execChownAsRoot(container.id, arrayOf(remoteFsdPath))

  val host = if (isLinux(Os.local())) "172.17.0.1" else "host.docker.internal"
  // The `!!` throws if the current workspace has no direct access address.
  val port: Int = currentWorkspaceOrDie().directAccessAddress!!.port
  // A fresh id on each call, given to the daemon and also stored on the container.
  val hostId = HostId(UID.random())
  val fsdArgs = listOf(
    remoteFsdPath,
    "--workspace-host", host,
    "--workspace-port", "$port",
    "--host-id", "$hostId"
  )
  // Running `chmod` and the daemon in one shell command makes the file executable before it
  // starts.
  executor.execSh(
    container.id,
    "chmod", "+x", remoteFsdPath, "&&", *fsdArgs.toTypedArray()
  ).use { fsd ->
    change {
      // Set only after the daemon's process has been started.
      container.fsdHostId = hostId
    }
    // Cancellation ends the `use` block, which closes the exec handle.
    awaitCancellation()
  }
}
