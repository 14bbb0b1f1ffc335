// Stand-in for the host editor's API: the exec, file-system and download services of a host, and the
// current workspace. The exec service runs commands on this machine.
package fleet.common

import fleet.api.Os
import fleet.api.exec.ExecProcess
import fleet.common.topology.HostServiceEntity
import fleet.util.UID
import java.io.File
import java.net.InetSocketAddress

interface ExecService : HostServiceEntity {
  var id: UID
}

interface FsService : HostServiceEntity {
  var os: Os
}

fun ExecService.exec(command: List<String>): ExecProcess = ExecProcess(command)

/** Downloads into [dir]. */
class DownloadService(val dir: File)

object Workspace

fun currentWorkspaceOrDie() = Workspace

/** The port comes from the setting `workspace.port`. */
val Workspace.directAccessAddress: InetSocketAddress?
  get() = System.getProperty("workspace.port")?.let { InetSocketAddress.createUnresolved("localhost", it.toInt()) }
