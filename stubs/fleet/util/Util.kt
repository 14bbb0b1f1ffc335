// Stand-in for the host editor's API: unique ids.
package fleet.util

import java.util.UUID

data class UID(val id: String) {
  override fun toString() = id

  companion object {
    fun random() = UID(UUID.randomUUID().toString())
  }
}
