// Stand-in for the host editor's API: run-task launchers, processes of run tasks (run on this machine),
// and terminal-like output entities, which keep the text they received.
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.LegacyEntity
import fleet.api.exec.ExecApiProcess
import fleet.api.exec.ExecProcess
import fleet.api.lines
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList

interface RunTaskLauncher : LegacyEntity {
  var type: TaskType
  suspend fun launch(runTask: RunTask): RunOutput
}

/** The process's output (stdout and stderr) as lines, and its exit code. */
class RunOutput(val output: Flow<String>, val exitCode: Deferred<Int>)

@Suppress("UNUSED_PARAMETER")
suspend fun runProcess(
  consoleTitle: String,
  exePath: String,
  commandLine: List<String>,
  workingDir: String?,
  envs: Map<String, String>,
  scope: CoroutineScope,
): RunOutput {
  val process = ExecProcess(listOf(exePath) + commandLine, workingDir, envs, mergeStderr = true)
  return RunOutput(process.stdout.consumeAsFlow().lines(), process.exitCode)
}

class PtyOutputEntity(process: ExecApiProcess, val owner: Entity, scope: CoroutineScope, val columns: Int) {
  private val received = StringBuffer()
  val text: String get() = received.toString()
  val done: Job = scope.launch { for (blob in process.stdOut) received.append(blob.bytes.decodeToString()) }

  init {
    all += this
  }

  companion object {
    val all = CopyOnWriteArrayList<PtyOutputEntity>()
  }
}
