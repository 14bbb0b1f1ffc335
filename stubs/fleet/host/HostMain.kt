// Stand-in for the host editor's start: it starts a host with exec, file-system and download services on
// this machine, loads the plug-in and lets a user drive each of its jobs.
package fleet.host

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.query
import fleet.api.Os
import fleet.common.DownloadService
import fleet.common.ExecService
import fleet.common.FsService
import fleet.common.download.sha256
import fleet.common.topology.Host
import fleet.common.topology.service
import fleet.dock.connectors.defaultShipDescriptor
import fleet.docker.common.DockerEngine
import fleet.docker.common.dockerExecutor
import fleet.docker.common.progress.DockerBuildProgressApi
import fleet.docker.workspace.DockerWorkersManager
import fleet.docker.workspace.DockerWorkspacePlugin
import fleet.kernel.change
import fleet.kernel.plugins.loadPlugin
import fleet.preferences.isFleetUnpublishedBuild
import fleet.protocol.run.RunTask
import fleet.util.UID
import fleet.workspace.run.api.PtyOutputEntity
import fleet.workspace.run.api.RunTaskLauncher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import java.io.File
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.io.path.createTempDirectory
import kotlin.system.exitProcess

/** Starts the host's services and loads the plug-in. */
suspend fun startHost(): Host {
  prepareFsdArtifact()
  val host = Host()
  host.services[DownloadService::class] = DownloadService(createTempDirectory("downloads").toFile())
  SchemaBuilder().RTdeclareAttribute(RunTaskLauncher::type, "fleet.workspace.run.api.RunTaskLauncher/type", RTSchemaConstructor())
  change {
    new(ExecService::class) { id = UID.random(); servingHost = host }
    new(FsService::class) { os = Os.local(); servingHost = host }
  }
  loadPlugin(DockerWorkspacePlugin, host)
  return host
}

/** Unless the settings name them, a workspace port and a download folder with a stand-in daemon. */
private fun prepareFsdArtifact() {
  System.getProperty("workspace.port") ?: System.setProperty("workspace.port", "7777")
  if (System.getProperty("download.base.url") != null) return
  val base = createTempDirectory("artifacts").toFile()
  val version = if (isFleetUnpublishedBuild()) "latest" else EmptyCoroutineContext.defaultShipDescriptor.version.version
  val arch = ProcessBuilder("uname", "-m").start().inputStream.reader().readText().trim()
  val daemon = File(base, "binary/$version/linux-$arch/fsdaemon").apply { parentFile.mkdirs() }
  daemon.writeText("#!/bin/sh\n# Stand-in file-system daemon: records the arguments it was started with.\necho \"\$@\" > \"\$0.args\"\n")
  File("$daemon.sha256").writeText(sha256(daemon.readBytes()))
  System.setProperty("download.base.url", base.toURI().toString().removeSuffix("/"))
}

fun engineOf(exec: ExecService): DockerEngine? = entities(DockerEngine::class).firstOrNull { it.execService == exec }

fun model(engine: DockerEngine?): String = engine?.run {
  images.map { "  image ${it.id} ${it.name}" }.sorted() +
  containers.map { "  container ${it.name} ${it.id} ${it.status} ${it.image} ports=${it.ports} fsdHostId=${it.fsdHostId}" }.sorted()
}?.joinToString("\n", "model:\n") ?: "model: none"

fun main(args: Array<String>): Unit = runBlocking {
  val host = startHost()
  val exec = entities(ExecService::class).first()
  when (args.firstOrNull()) {
    "worker" -> {
      launch { DockerWorkersManager.startOn(exec.id).collect { println("state: $it") } }
      query { model(engineOf(exec)) }.collect { println(it) }
    }
    "run" -> {
      val task = Json.decodeFromString<RunTask>(File(args[1]).readText())
      val output = entities(RunTaskLauncher::class).first { it.type == task.type }.launch(task)
      output.output.collect { println(it) }
      println("exit code: ${output.exitCode.await()}")
    }
    "progress" -> {
      val api = checkNotNull(host.service<DockerBuildProgressApi>())
      val builds = LinkedHashMap<String, Channel<String>>()
      generateSequence(::readLine).forEach { line ->
        val title = line.substringBefore('\t')
        builds.getOrPut(title) { Channel<String>(Channel.UNLIMITED).also { api.createBuildProgressEntity(it, title) } }
          .send(line.substringAfter('\t') + "\n")
      }
      builds.values.forEach { it.close() }
      for (pty in PtyOutputEntity.all) {
        pty.done.join()
        println("== ${(pty.owner as DockerBuildProgressApi.DockerEntityWithOutput).title}\n${pty.text}")
      }
    }
    "fsd" -> {
      val worker = launch { DockerWorkersManager.startOn(exec.id).collect {} }
      val names = args.drop(1)
      val containers = query { engineOf(exec)?.containers?.filter { it.name in names } }.first { it?.size == names.size }!!
      change { containers.forEach { it.fsdRequested = true } }
      query { containers.map { it.fsdHostId } }.first { ids -> null !in ids }
      for (container in containers) {
        var started = ""
        repeat(50) {
          if (started.isBlank()) started = exec.dockerExecutor.run("exec", container.id, "sh", "-c", "cat \$HOME/.cache/fsdaemon/fsdaemon.args 2>/dev/null")
            .let { (it as? fleet.api.RpcResult.Success)?.value.orEmpty() }.also { delay(100) }
        }
        println("${container.name}: fsdHostId=${container.fsdHostId}, daemon started with: ${started.trim()}")
      }
      worker.cancel()
    }
    else -> println("usage: worker | run TASK.json | progress (stdin: TITLE<tab>LINE) | fsd CONTAINER...")
  }
  exitProcess(0)
}
