package fleet.docker.workspace.utils

import com.jetbrains.rhizomedb.entities
import fleet.common.FsService
import fleet.protocol.run.RunTask

/** The file-system service of the host that the task runs on. */
val RunTask.fsService: FsService
  get() = entities(FsService::class).first()
