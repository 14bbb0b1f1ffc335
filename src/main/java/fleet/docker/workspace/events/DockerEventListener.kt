/*
 * Receives docker events as docker-java Event objects. onEvent may suspend.
 */
package fleet.docker.workspace.events

import com.github.dockerjava.api.model.Event

interface DockerEventListener {
  suspend fun onEvent(e: Event)
}
