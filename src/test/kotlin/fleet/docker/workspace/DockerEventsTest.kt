/*
 * Runs docker commands after a worker has started and waits, through eventually, until the engine
 * model reflects each one. It covers container status transitions and the tag, pull and rmi
 * effects on the image list.
 */
package fleet.docker.workspace

import fleet.docker.common.DockerContainerStatus
import fleet.docker.common.DockerContainerStatus.PAUSED
import fleet.docker.common.DockerContainerStatus.STOPPED
import fleet.docker.common.DockerContainerStatus.UP
import fleet.docker.common.DockerContainerStatus.UP_UNHEALTHY
import fleet.docker.common.DockerEngine
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DockerEventsTest {
  /**
   * With status null this waits until the container is gone, because firstOrNull gives null after
   * rm removes it.
   */
  private suspend fun DockerEngine.awaitStatus(name: String, status: DockerContainerStatus?) =
    eventually({ containers.firstOrNull { it.name == name }?.status }) { it == status }

  /**
   * Only "im-" images are compared, sorted, so images that other tests pulled on the shared host
   * do not affect the result.
   */
  private suspend fun DockerEngine.awaitImages(vararg names: String) =
    eventually({ images.map { it.name }.filter { it.startsWith("im-") }.sorted() }) { it == names.toList() }

  @Test
  fun `containers follow docker through their life`() = runBlocking {
    // Touching host starts the shared host before any docker call. Its first access also deletes
    // the DOCKER_STATE directory.
    host
    docker("pull", "ev-base:1")
    val (_, engine) = startWorker()
    docker("create", "--name", "ev-c", "-p", "5432:5432", "ev-base:1")
    // A container that is only created is expected to be STOPPED.
    engine.awaitStatus("ev-c", STOPPED)
    // kill is expected to end at STOPPED, the same as stop. rm is expected to remove the
    // container, hence null.
    for ((command, status) in listOf("start" to UP, "pause" to PAUSED, "unpause" to UP, "stop" to STOPPED, "start" to UP,
                                     "kill" to STOPPED, "rm" to null)) {
      docker(command, "ev-c")
      engine.awaitStatus("ev-c", status)
    }
    // a container first seen as started gets its ports from docker; health events change its status
    docker("run", "-d", "--name", "ev-r", "-p", "9000:90", "ev-base:1")
    engine.awaitStatus("ev-r", UP)
    docker("health", "ev-r", "unhealthy")
    engine.awaitStatus("ev-r", UP_UNHEALTHY)
    docker("health", "ev-r", "healthy")
    engine.awaitStatus("ev-r", UP)
    // single also fails if more than one container is named ev-r.
    assertEquals(listOf("0.0.0.0:9000->90/tcp"), engine.containers.single { it.name == "ev-r" }.ports)
    // Cancels the state collector that startWorker launched, without which runBlocking would keep
    // waiting for it.
    coroutineContext.cancelChildren()
  }

  @Test
  fun `images follow tag, pull, untag and delete`() = runBlocking {
    host
    docker("pull", "im-img:1")
    val (_, engine) = startWorker()
    docker("tag", "im-img:1", "im-img:2")
    // A tag is expected to appear as its own image entry alongside the original name.
    engine.awaitImages("im-img:1", "im-img:2")
    docker("pull", "im-n:20")
    engine.awaitImages("im-img:1", "im-img:2", "im-n:20")
    docker("rmi", "im-img:2")
    engine.awaitImages("im-img:1", "im-n:20")
    docker("rmi", "im-n:20")
    engine.awaitImages("im-img:1")
    coroutineContext.cancelChildren()
  }
}
