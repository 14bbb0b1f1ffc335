// Stand-in for the host editor's API: processes of the exec service, which here run on this machine.
package fleet.api.exec

import fleet.api.ExitStatus
import fleet.rpc.core.Blob
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.produce
import java.io.Closeable
import java.io.File
import java.io.InputStream

class ExecApiProcess(
  val input: Any?,
  val stdIn: SendChannel<Blob>,
  val stdOut: ReceiveChannel<Blob>,
  val stdErr: ReceiveChannel<Blob>,
  val control: ReceiveChannel<Blob>,
  val exitCode: Deferred<ExitStatus>,
  val tty: Boolean,
)

@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
class ExecProcess(command: List<String>, workingDir: String? = null, envs: Map<String, String> = emptyMap(), mergeStderr: Boolean = false) : Closeable {
  private val process = ProcessBuilder(command).redirectErrorStream(mergeStderr)
    .apply { workingDir?.let { directory(File(it)) }; environment().putAll(envs) }.start()
  val stdout: ReceiveChannel<Blob> = pump(process.inputStream)
  val stderr: ReceiveChannel<Blob> = pump(process.errorStream)
  val exitCode: Deferred<Int> = GlobalScope.async(Dispatchers.IO) { process.waitFor() }

  private fun pump(stream: InputStream) = GlobalScope.produce(Dispatchers.IO) {
    val buffer = ByteArray(8192)
    while (true) {
      val read = runCatching { stream.read(buffer) }.getOrDefault(-1)
      if (read < 0) break
      send(Blob(buffer.copyOf(read)))
    }
  }

  fun destroy(force: Boolean) {
    process.descendants().forEach { if (force) it.destroyForcibly() else it.destroy() }
    if (force) process.destroyForcibly() else process.destroy()
  }

  override fun close() = destroy(false)
}
