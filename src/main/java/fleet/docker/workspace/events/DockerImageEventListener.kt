/*
 * Keeps the engine's shared image list in step with Docker image events. Only IMAGE events that
 * carry an actor id are handled, and any other event or action is ignored. Delete and tag edit the
 * list from the event alone, while pull and untag first re-read the raw image list and reconcile
 * against it. Every edit to the image list happens inside a change block.
 */
package fleet.docker.workspace.events

import com.github.dockerjava.api.model.Event
import com.github.dockerjava.api.model.EventType
import fleet.common.ExecService
import fleet.docker.common.DockerEngine
import fleet.docker.common.dockerRawImagesList
import fleet.docker.common.dockerExecutor
import fleet.kernel.change
import fleet.kernel.newShared

fun dockerImageEventListener(execApi: ExecService, dockerEngine: DockerEngine): DockerEventListener {
    return object : DockerEventListener {
        override suspend fun onEvent(event: Event) {
            val actor = event.actor
            val id = actor?.id
            val exec = execApi.dockerExecutor
            val eventType = event.type
            if (eventType == EventType.IMAGE && id != null) {
                // Drops the "sha256:" prefix and keeps at most the next 12 characters, so delete
                // and tag work with this short id.
                val newId = id.removePrefix("sha256:").take(12)
                when (event.action) {
                    "delete" -> {
                        change {
                            dockerEngine.images.removeIf { it.id == newId }
                        }
                    }

                    "tag" -> {
                        change {
                            // A tag event without a name attribute changes nothing.
                            actor.attributes?.get("name")?.let { imageName ->
                                val existingImageNames = dockerEngine.images.map { it.name }.toSet()

                                // only add the image when no image with this name is known yet
                                if (imageName !in existingImageNames) {
                                    dockerEngine.images.add(newShared {
                                        this.id = newId
                                        this.name = imageName
                                    })
                                }
                            }
                        }
                    }

                    "pull" -> {
                        // If listing the images fails, the handler returns early and leaves the
                        // model untouched.
                        val physicalImages = dockerRawImagesList(exec).onFailure {
                            return
                        }

                        change {
                            val existingIds = dockerEngine.images.map { it.id }.toSet()

                            // Only images whose id is not already known are added, so repeated
                            // pull events do not create duplicates.
                            dockerEngine.images.addAll(physicalImages.filter { it.id !in existingIds }.map {
                                newShared {
                                    this.id = it.id
                                    name = it.name
                                }
                            })
                        }
                    }

                    "untag" -> {
                        val physicalImages = dockerRawImagesList(exec).onFailure { return }
                        change {
                            val existingNames = physicalImages.map { it.name }.toSet()

                            // Any known image whose name is no longer among the listed images is
                            // removed, not only the one named in the event.
                            dockerEngine.images.removeIf {
                                it.name !in existingNames
                            }
                        }
                    }
                }

            }
        }
    }
}
