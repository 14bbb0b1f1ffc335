/*
 * Launches each task type through the RunTaskLauncher registered for its TaskType, with the
 * temporary directory as working folder. It collects the output lines and the exit code. One test
 * runs real commands and checks the images and containers they leave. The other replaces both
 * executables with echo, so the output is the command line that the launcher built.
 */
package fleet.docker.workspace

import com.jetbrains.rhizomedb.entities
import fleet.docker.protocol.DockerBuildRunTask
import fleet.docker.protocol.DockerComposeUpTask
import fleet.docker.protocol.DockerRunRunTask
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.workspace.run.api.RunTaskLauncher
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import kotlin.io.path.createTempDirectory

class DockerLaunchersTest {
  /**
   * JUnit makes a new instance for each test method by default, so each test gets its own
   * directory.
   */
  private val dir = createTempDirectory().toFile()

  /**
   * Output lines are joined with "\n". The exit code is awaited only after all output has been
   * collected.
   */
  private fun launch(type: TaskType, task: String): Pair<String, Int> = runBlocking {
    host
    // single fails if no launcher, or more than one, is registered for the type.
    val output = entities(RunTaskLauncher::class).single { it.type == type }
      .launch(RunTask(type, "task", Json.parseToJsonElement(task), dir.path))
    output.output.toList().joinToString("\n") to output.exitCode.await()
  }

  @Test
  fun `build, run and compose up tasks run docker in the task's folder`() {
    File(dir, "app.Dockerfile").writeText("FROM scratch\nCOPY . /\n")
    File(dir, "a.yml").writeText("services:\n  web:\n    image: la-app:1\n")
    File(dir, "b.yml").writeText("services:\n  db:\n    image: la-app:1\n")
    // The unknown field "x" is expected to be ignored when the task is read, and the build is
    // expected to exit 0.
    assertEquals(0, launch(DockerBuildRunTask.TYPE, """{"file":"app.Dockerfile","buildOptions":"-t la-app:1","x":1}""").second)
    // The -t tag in buildOptions must have produced an image named la-app.
    assertTrue("\"la-app\"" in docker("images"))
    assertEquals(0, launch(DockerRunRunTask.TYPE, """{"imageIdOrName":"la-app:1","runOptions":"--name la-run"}""").second)
    // Only service db is named, so only b.yml's container is expected. Compose names it after the
    // directory, so a directory "tmp1" gives "tmp1-db-1", and web from a.yml is not created.
    assertEquals(0, launch(DockerComposeUpTask.TYPE, """{"files":["a.yml","b.yml"],"services":["db"]}""").second)
    val containers = docker("ps", "-a")
    assertTrue("la-run" in containers && "${dir.name}-db-1" in containers && "${dir.name}-web-1" !in containers, containers)

    // buildOptions is left out and takes its default. A missing Dockerfile is expected to give
    // exit code 1, with docker's error text in the output.
    val (output, exitCode) = launch(DockerBuildRunTask.TYPE, """{"file":"missing.Dockerfile"}""")
    assertEquals(1, exitCode)
    assertTrue("open missing.Dockerfile: no such file" in output, output)
  }

  @Test
  fun `options are split on single spaces, blank pieces dropped and missing fields add nothing`() {
    // setProperty returns the previous value, which the finally block puts back.
    val exe = System.setProperty("docker.exe", "echo")
    val composeExe = System.setProperty("docker.compose.exe", "echo")
    try {
      // "--no-cache  -q" has a double space, and the blank piece between the two spaces is
      // dropped. "-f df" comes before the options, and the build context "." comes last.
      assertEquals("build -f df --no-cache -q .", launch(DockerBuildRunTask.TYPE, """{"file":"df","buildOptions":"--no-cache  -q"}""").first)
      assertEquals("build -f df .", launch(DockerBuildRunTask.TYPE, """{"file":"df"}""").first)
      // The leading space's blank piece is dropped as well, and the image comes after the options.
      assertEquals("run -d -p 1:1 img", launch(DockerRunRunTask.TYPE, """{"imageIdOrName":"img","runOptions":" -d  -p 1:1"}""").first)
      assertEquals("run img", launch(DockerRunRunTask.TYPE, """{"imageIdOrName":"img"}""").first)
      // Each file becomes its own -f before the up subcommand. The options follow up, and the
      // services come last.
      assertEquals("-f a -f b up -d --build x y",
                   launch(DockerComposeUpTask.TYPE, """{"files":["a","b"],"upOptions":"-d  --build","services":["x","y"]}""").first)
      assertEquals("-f a up", launch(DockerComposeUpTask.TYPE, """{"files":["a"]}""").first)
    }
    finally {
      System.setProperty("docker.exe", exe)
      System.setProperty("docker.compose.exe", composeExe)
    }
  }
}
