// Stand-in for the host editor's API: running a block and catching what it throws, but cancellation.
package fleet.util.async

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlin.coroutines.cancellation.CancellationException

suspend fun <T> catching(block: suspend CoroutineScope.() -> T): Result<T> =
  try {
    Result.success(coroutineScope(block))
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    Result.failure(e)
  }
