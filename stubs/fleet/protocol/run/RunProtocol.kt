// Stand-in for the host editor's API: run tasks as the host hands them to launchers.
package fleet.protocol.run

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
@JvmInline
value class TaskType(val id: String)

@Serializable
data class RunTask(
  val type: TaskType,
  val title: String,
  val task: JsonElement,
  val workingDir: String? = null,
  val environment: Map<String, String> = emptyMap(),
)
