/*
 * Shows a channel of build output strings as a titled, shared progress entity. In one kernel
 * change it creates the entity with a random id, wraps the channel as an exec process and links
 * both through a PtyOutputEntity in the plugin scope.
 */
package fleet.docker.workspace.progress

import fleet.api.ExitStatus
import fleet.api.exec.ExecApiProcess
import fleet.docker.common.progress.DockerBuildProgressApi
import fleet.docker.common.progress.DockerBuildProgressId
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.plugins.PluginScope
import fleet.rpc.core.Blob
import fleet.rpc.core.util.map
import fleet.util.UID
import fleet.workspace.run.api.PtyOutputEntity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

class DockerBuildProgressApiImpl(private val pluginScope: PluginScope) : DockerBuildProgressApi {
  override suspend fun createBuildProgressEntity(output: ReceiveChannel<String>, title: String) {
    change {
      val dockerEntityWithOutput = newShared(DockerBuildProgressApi.DockerEntityWithOutput::class) {
        // Each call draws a new random UID, so equal titles still give distinct entities.
        id = DockerBuildProgressId(UID.random())
        this.title = title
      }

      // Only the build output is streamed; the other channels are closed right away.
      val process = ExecApiProcess(
        input = null,
        stdIn = Channel<Blob>().apply { close() },
        stdOut = output.map { Blob(it.toByteArray()) },
        stdErr = Channel<Blob>().apply { close() },
        control = Channel<Blob>().apply { close() },
        exitCode = CompletableDeferred<ExitStatus>(ExitStatus.ExitCode(0)),
        tty = true
      )
      PtyOutputEntity(process, dockerEntityWithOutput, pluginScope, 120)
    }
  }
}
