package fleet.docker.common.progress

import com.jetbrains.rhizomedb.LegacyEntity
import fleet.util.UID
import kotlinx.coroutines.channels.ReceiveChannel

data class DockerBuildProgressId(val uid: UID)

/** Shows the output of a docker build that another part of the editor streams to the workspace. */
interface DockerBuildProgressApi {
  suspend fun createBuildProgressEntity(output: ReceiveChannel<String>, title: String)

  interface DockerEntityWithOutput : LegacyEntity {
    var id: DockerBuildProgressId
    var title: String
  }
}
