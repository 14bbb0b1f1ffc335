/*
 * Starts workers on fresh exec services. It checks the first reported state and the engine model
 * built from docker's images and containers, and that a second start reuses the worker. It also
 * checks recovery after a missing executable, and that a worker nobody collects is removed.
 */
package fleet.docker.workspace

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.query
import fleet.docker.common.DockerContainerStatus.PAUSED
import fleet.docker.common.DockerContainerStatus.STOPPED
import fleet.docker.common.DockerContainerStatus.UP
import fleet.docker.common.DockerContainerStatus.UP_UNHEALTHY
import fleet.docker.protocol.DockerError
import fleet.docker.protocol.DockerOkState
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DockerWorkerTest {
  @Test
  fun `worker reports OK and builds the engine model once per exec service`() = runBlocking {
    host
    docker("pull", "worker-image:1")
    // Every container is put into its status before the worker starts, so the statuses must come
    // from the worker's first listing rather than from events.
    docker("run", "-d", "--name", "w-up", "-p", "8080:80", "worker-image:1")
    docker("run", "-d", "--name", "w-paused", "worker-image:1")
    docker("pause", "w-paused")
    docker("run", "-d", "--name", "w-sick", "worker-image:1")
    docker("health", "w-sick", "unhealthy")
    docker("create", "--name", "w-created", "worker-image:1")
    val (states, engine) = startWorker()
    assertEquals(DockerOkState, states.first())
    // A 12-character id is the short form that docker images prints.
    assertTrue(engine.images.any { it.name == "worker-image:1" && it.id.length == 12 })
    val statuses = engine.containers.filter { it.name.startsWith("w-") }.associate { it.name to it.status }
    assertEquals(mapOf("w-up" to UP, "w-paused" to PAUSED, "w-sick" to UP_UNHEALTHY, "w-created" to STOPPED), statuses)
    assertEquals(listOf("0.0.0.0:8080->80/tcp"), engine.containers.single { it.name == "w-up" }.ports)

    // A second startOn for the same exec service must return the very same flow object. The next
    // line checks that it also creates no second worker entity.
    assertSame(states, DockerWorkersManager.startOn(engine.execService.id))
    assertEquals(1, entities(DockerWorkerEntity::class).count { it.execService == engine.execService })
    coroutineContext.cancelChildren()
  }

  @Test
  fun `worker reports docker's error and recovers by itself`() = runBlocking {
    host
    val exec = newExecService()
    // Set before startOn so the worker's first docker call uses the missing path.
    // DockerExecutor.run turns the resulting IOException message into the error text checked
    // below.
    val exe = System.setProperty("docker.exe", "/missing/docker")
    val states = DockerWorkersManager.startOn(exec.id)
    try {
      val error = states.first() as DockerError
      assertTrue("/missing/docker" in error.message, error.message)
    }
    finally {
      // Restored right after the first state. The worker must then reach OK by itself within 10 s,
      // without being started again.
      System.setProperty("docker.exe", exe)
    }
    withTimeout(10_000) { states.first { it == DockerOkState } }
    coroutineContext.cancelChildren()
  }

  @Test
  fun `worker stops once nobody has collected its state for 30 s`() = runBlocking<Unit> {
    host
    val (_, engine) = startWorker()
    // Cancelling the collector leaves the worker's state uncollected. The 45 s timeout allows the
    // 30 s idle period plus margin.
    coroutineContext.cancelChildren()
    // query re-reads after each change, and first { it } completes once no worker entity remains
    // for this exec service.
    withTimeout(45_000) { query { entities(DockerWorkerEntity::class).none { it.execService == engine.execService } }.first { it } }
  }
}
