/*
 * Wraps the docker command-line client. DockerExecutor starts `docker` through an ExecService,
 * reads stdout and stderr as UTF-8 text, and turns the exit code into an RpcResult. The listing
 * helpers pass `--format {{json .}}` so that docker prints one JSON object per line, which
 * jsonLines parses into RawImage and RawContainer values. The exec helpers run commands inside a
 * container: they read its platform and home directory, make directories, copy files and change
 * ownership. The executable names are read from system properties on every call, so setting
 * `docker.exe` changes the program that every later command starts.
 */
package fleet.docker.common

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import fleet.api.Os
import fleet.api.RpcResult
import fleet.api.exec.ExecProcess
import fleet.common.ExecService
import fleet.common.exec
import fleet.common.topology.HostServiceEntity
import fleet.docker.protocol.DockerError
import fleet.rpc.core.Blob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.coroutineScope
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

data class RawImage(val id: String, val name: String)

data class RawContainer(val id: String, val status: String, val names: String, val image: String, val portsList: List<String>)

/** A path inside a container. */
@JvmInline
value class ContainerPath(private val path: String) {
  /**
   * Joins with a single '/' and does not normalize, so a path that already ends in '/' gives "//"
   * before the child.
   */
  fun resolveChild(name: String) = ContainerPath("$path/$name")
  fun joinToString() = path
}

/** The docker executable, from the setting `docker.exe`. */
@Suppress("UNUSED_PARAMETER")
fun dockerExe(host: HostServiceEntity): String = System.getProperty("docker.exe", "docker")

/** The compose executable, from the setting `docker.compose.exe`. */
val Os.dockerComposeExe: String get() = System.getProperty("docker.compose.exe", "docker-compose")

/**
 * Properties that the target type does not declare are ignored instead of making deserialization
 * fail.
 */
fun defaultObjectMapper(): ObjectMapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

/**
 * Lazy, so the mapper is built only when jsonLines parses output for the first time.
 */
private val mapper by lazy { defaultObjectMapper() }

/** Runs the docker command line through an exec service. */
class DockerExecutor(private val execService: ExecService) {
  /**
   * The executable goes first and the arguments follow unchanged. dockerExe is handed the exec
   * service as its host but ignores it, so every service starts the same program.
   */
  fun start(vararg args: String): ExecProcess = execService.exec(listOf(dockerExe(execService), *args))

  /** What the command printed, or a failure with what it printed on stderr. */
  suspend fun run(vararg args: String): RpcResult<String, DockerError> =
    try {
      val process = start(*args)
      coroutineScope {
        // stderr is read in its own coroutine while stdout is read here, so neither stream has to
        // be fully drained before the other is read.
        val stderr = async { process.stderr.text() }
        val stdout = process.stdout.text()
        // Only exit code 0 counts as success. stderr is awaited only on failure, but
        // coroutineScope still waits for its reader to finish before returning.
        if (process.exitCode.await() == 0) RpcResult.Success(stdout)
        else RpcResult.Failure(DockerError.GenericError(stderr.await().trim()))
      }
    }
    catch (e: IOException) {
      // An IOException, such as one from starting a missing executable, becomes the same
      // GenericError. Its message is used, or toString when the message is null.
      RpcResult.Failure(DockerError.GenericError(e.message ?: e.toString()))
    }

  /**
   * Collects every blob until the channel closes and decodes once at the end, so a UTF-8 character
   * that is split across two blobs still decodes correctly.
   */
  private suspend fun ReceiveChannel<Blob>.text(): String =
    ByteArrayOutputStream().also { out -> for (blob in this) out.write(blob.bytes) }.toString(Charsets.UTF_8)

  /**
   * The format flag is appended after the caller's arguments. A failed run is returned unchanged.
   * Blank lines are dropped, and each other line is parsed and passed to parse. A line that is not
   * JSON makes readTree throw instead of giving a Failure.
   */
  internal suspend fun <T> jsonLines(vararg args: String, parse: (JsonNode) -> T): RpcResult<List<T>, DockerError> =
    when (val result = run(*args, "--format", "{{json .}}")) {
      is RpcResult.Failure -> result
      is RpcResult.Success -> RpcResult.Success(result.value.lines().filter { it.isNotBlank() }.map { parse(mapper.readTree(it)) })
    }
}

val ExecService.dockerExecutor: DockerExecutor get() = DockerExecutor(this)

/**
 * Returns the table text that plain `docker ps` prints, unparsed.
 */
suspend fun DockerExecutor.dockerPs() = run("ps")

/**
 * The name is Repository:Tag, so repository "im-img" with tag "1" gives "im-img:1".
 */
suspend fun dockerRawImagesList(executor: DockerExecutor) = executor.jsonLines("images") {
  RawImage(it["ID"].asText(), "${it["Repository"].asText()}:${it["Tag"].asText()}")
}

/**
 * The filters follow `ps -a`, so stopped containers are listed too. Ports is split on ", " and
 * blank pieces are dropped, so a container without ports gets an empty list instead of [""].
 */
suspend fun DockerExecutor.dockerRawContainersList(vararg filters: String) = jsonLines("ps", "-a", *filters) {
  RawContainer(it["ID"].asText(), it["Status"].asText(), it["Names"].asText(), it["Image"].asText(),
               it["Ports"].asText().split(", ").filter(String::isNotBlank))
}

/**
 * A failed listing, or no container matching the id filter, both give an empty list.
 */
suspend fun containerPorts(executor: DockerExecutor, containerId: String): List<String> =
  (executor.dockerRawContainersList("--filter", "id=$containerId") as? RpcResult.Success)?.value?.firstOrNull()?.portsList.orEmpty()

/**
 * The process is returned unread. docker keeps it running and prints one JSON object per event
 * until it is stopped.
 */
fun DockerExecutor.dockerEvents(): ExecProcess = start("events", "--format", "{{json .}}")

/**
 * If uname -m prints "x86_64\n", the result is "linux-x86_64". getOrThrow turns a failed exec into
 * an IllegalStateException.
 */
suspend fun computePlatformFor(executor: DockerExecutor, containerId: String): String =
  "linux-" + executor.run("exec", containerId, "uname", "-m").getOrThrow().trim()

/**
 * The escaped \$HOME reaches sh inside the container, which expands it there. A home of "/root"
 * gives "/root/.cache/fsdaemon".
 */
suspend fun computeCachePathFor(executor: DockerExecutor, containerId: String): ContainerPath =
  ContainerPath(executor.run("exec", containerId, "sh", "-c", "echo \$HOME").getOrThrow().trim() + "/.cache/fsdaemon")

/**
 * -p creates any missing parents and succeeds when the directory already exists.
 */
suspend fun DockerExecutor.mkdir(containerId: String, path: ContainerPath) = run("exec", containerId, "mkdir", "-p", path.joinToString())

/**
 * progress is never called. docker cp gets its target as "containerId:remotePath".
 */
@Suppress("UNUSED_PARAMETER")
suspend fun DockerExecutor.copyToContainer(containerId: String, file: File, remotePath: String, progress: ((Long) -> Unit)?) =
  run("cp", file.path, "$containerId:$remotePath")

/** Gives the paths to the container's default user, as root. */
suspend fun DockerExecutor.execChownAsRoot(containerId: String, paths: Array<String>) =
  when (val user = run("exec", containerId, "id", "-u")) {
    is RpcResult.Failure -> user
    is RpcResult.Success -> run("exec", "-u", "root", containerId, "chown", user.value.trim(), *paths)
  }

/**
 * The parts are joined with single spaces and run by sh -c, so quoting and expansion in them are
 * the caller's to handle.
 */
fun DockerExecutor.execSh(containerId: String, vararg command: String): ExecProcess =
  start("exec", containerId, "sh", "-c", command.joinToString(" "))
