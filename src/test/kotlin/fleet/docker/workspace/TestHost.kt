package fleet.docker.workspace

import com.jetbrains.rhizomedb.query
import fleet.common.ExecService
import fleet.common.topology.Host
import fleet.docker.common.DockerEngine
import fleet.docker.protocol.DockerState
import fleet.host.engineOf
import fleet.host.startHost
import fleet.kernel.change
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.File

/** The host, started once for all tests as the host's start does it, on an empty docker stand-in. */
val host: Host by lazy {
  File(System.getenv("DOCKER_STATE")).deleteRecursively()
  runBlocking { startHost() }
}

fun docker(vararg args: String): String =
  ProcessBuilder(System.getProperty("docker.exe"), *args).start().run { inputStream.reader().readText().trim().also { waitFor() } }

suspend fun <T> eventually(read: () -> T, done: (T) -> Boolean): T = withTimeout(20_000) { query(read).first(done) }

private fun eventsProcesses() = ProcessHandle.current().descendants().filter { "events" in it.info().arguments().orElse(emptyArray()) }.map { it.pid() }.toList()

suspend fun newExecService() = change { new(ExecService::class) { id = UID.random(); servingHost = host } }

/** Starts a worker on a new exec service, collects its state, and waits until its engine follows docker events. */
suspend fun CoroutineScope.startWorker(): Pair<Flow<DockerState>, DockerEngine> {
  val exec = newExecService()
  val observers = eventsProcesses().toSet()
  val states = DockerWorkersManager.startOn(exec.id)
  launch { states.collect {} }
  val engine = eventually({ engineOf(exec) }) { it != null }!!
  withTimeout(20_000) { while ((eventsProcesses() - observers).isEmpty()) delay(50) }
  delay(500)
  return states to engine
}
