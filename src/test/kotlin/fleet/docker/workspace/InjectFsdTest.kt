/*
 * Requests the file-system daemon for two running containers. It checks that each container gets
 * its own host id, and that the args file the daemon start leaves under DOCKER_STATE ends with the
 * workspace port and that container's host id.
 */
package fleet.docker.workspace

import fleet.kernel.change
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class InjectFsdTest {
  @Test
  fun `each requested container gets the daemon started with its own host id`() = runBlocking {
    host
    docker("pull", "fsd-img:1")
    docker("run", "-d", "--name", "fsd-a", "fsd-img:1")
    docker("run", "-d", "--name", "fsd-b", "fsd-img:1")
    val (_, engine) = startWorker()
    val containers = engine.containers.filter { it.name.startsWith("fsd-") }
    // Both requests are set in one change, which the plug-in's fsdRequested watcher picks up.
    change { containers.forEach { it.fsdRequested = true } }
    // Waits until every container has a host id. The next line requires the two ids to differ.
    val hostIds = eventually({ containers.map { it.fsdHostId } }) { null !in it }
    assertEquals(2, hostIds.toSet().size)
    for (container in containers) {
      // The file lies under the container's id with the same .cache/fsdaemon suffix that
      // computeCachePathFor builds.
      val started = File(System.getenv("DOCKER_STATE"), "containers/${container.id}/.cache/fsdaemon/fsdaemon.args")
      // Polls every 50 ms because the file can appear after the host id. readTextOrEmpty keeps a
      // missing file from throwing.
      withTimeout(10_000) { while (started.readTextOrEmpty().isBlank()) delay(50) }
      assertTrue(started.readText().endsWith("--workspace-port 7777 --host-id ${container.fsdHostId}\n"), started.readText())
    }
    coroutineContext.cancelChildren()
  }

  private fun File.readTextOrEmpty() = if (exists()) readText() else ""
}
