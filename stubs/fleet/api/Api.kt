// Stand-in for the host editor's API: results of remote calls, operating systems, host ids, output lines.
package fleet.api

import fleet.rpc.core.Blob
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.io.ByteArrayOutputStream

sealed class RpcResult<out T, out E> {
  data class Success<T>(val value: T) : RpcResult<T, Nothing>()
  data class Failure<E>(val error: E) : RpcResult<Nothing, E>()

  fun getOrThrow(): T = when (this) {
    is Success -> value
    is Failure -> throw IllegalStateException(error.toString())
  }

  inline fun onFailure(handle: (E) -> Nothing): T = when (this) {
    is Success -> value
    is Failure -> handle(error)
  }
}

/** Replaces a failure with the value that [recover] makes of its error. */
inline fun <T, E> RpcResult<T, E>.mapError(recover: (E) -> T): RpcResult<T, E> = when (this) {
  is RpcResult.Success -> this
  is RpcResult.Failure -> RpcResult.Success(recover(error))
}


enum class Os {
  Linux, MacOs, Windows;

  companion object {
    fun local(): Os = System.getProperty("os.name").let {
      when {
        it.startsWith("Windows") -> Windows
        it.startsWith("Mac") -> MacOs
        else -> Linux
      }
    }
  }
}

fun isLinux(os: Os) = os == Os.Linux

data class HostId(val uid: UID) {
  override fun toString() = uid.toString()
}

sealed class ExitStatus {
  data class ExitCode(val code: Int) : ExitStatus()
}

/** Splits the bytes on '\n' into lines. */
fun Flow<Blob>.lines(): Flow<String> = flow {
  val line = ByteArrayOutputStream()
  collect { blob ->
    for (byte in blob.bytes) {
      if (byte == '\n'.code.toByte()) emit(line.toString(Charsets.UTF_8)).also { line.reset() } else line.write(byte.toInt())
    }
  }
  if (line.size() > 0) emit(line.toString(Charsets.UTF_8))
}
