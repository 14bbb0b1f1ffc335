/*
 * Checks that two build output streams arrive complete and in order as PtyOutputEntity text. Each
 * text is matched to its build through the title of its owning entity.
 */
package fleet.docker.workspace

import fleet.common.topology.service
import fleet.docker.common.progress.DockerBuildProgressApi
import fleet.workspace.run.api.PtyOutputEntity
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DockerBuildProgressTest {
  @Test
  fun `build output reaches an entity with its title, complete and in order`() = runBlocking {
    val api = host.service<DockerBuildProgressApi>()!!
    // The channels are unlimited, so all 100 sends finish before anything is read and the test
    // does not depend on the reader keeping pace.
    val builds = listOf("first", "second").associateWith { Channel<String>(Channel.UNLIMITED) }
    builds.forEach { (title, output) -> api.createBuildProgressEntity(output, title) }
    // The two builds' lines alternate, so lines mixed between builds or reordered would fail the
    // comparison.
    for (step in 1..50) builds.forEach { (title, output) -> output.send("$title $step\n") }
    builds.values.forEach { it.close() }
    // done.join waits until each entity has consumed its closed channel, so every text is complete
    // when it is read.
    val texts = PtyOutputEntity.all.associate {
      it.done.join()
      (it.owner as DockerBuildProgressApi.DockerEntityWithOutput).title to it.text
    }
    // For "first", the expected text is "first 1\nfirst 2\n" and so on up to "first 50\n".
    for (title in builds.keys) assertEquals((1..50).joinToString("") { "$title $it\n" }, texts[title])
  }
}
