package fleet.docker.workspace.events

import com.fasterxml.jackson.databind.ObjectMapper

import fleet.docker.common.defaultObjectMapper

internal object DockerEventsObserverMapperClosure2 : () -> ObjectMapper {
  override fun invoke(): ObjectMapper = defaultObjectMapper()
}
