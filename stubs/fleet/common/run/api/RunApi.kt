// Stand-in for the host editor's API: the JSON format of run tasks.
package fleet.common.run.api

import kotlinx.serialization.json.Json

val jsonIgnoreUnknownKeys = lazy { Json { ignoreUnknownKeys = true } }
