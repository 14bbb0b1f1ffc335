// Stand-in for the host editor's API: artifact downloads from a base URL that the setting
// `download.base.url` gives; the checksum of `<url>` is the text of `<url>.sha256`.
package fleet.common.download

import fleet.common.DownloadService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URI
import java.security.MessageDigest

enum class S3ArtifactType { Binary }

sealed class S3Version(val path: String) {
  data object Latest : S3Version("latest")
  class Specific(version: String) : S3Version(version)
}

fun s3ArtifactUrl(artifactName: String, type: S3ArtifactType, platform: String, version: S3Version): String =
  "${System.getProperty("download.base.url")}/${type.name.lowercase()}/${version.path}/$platform/$artifactName"

suspend fun s3ArtifactChecksum(url: String): String = withContext(Dispatchers.IO) { URI("$url.sha256").toURL().readText().trim() }

suspend fun DownloadService.download(url: String, checksum: String, progress: ((Long) -> Unit)?): File = withContext(Dispatchers.IO) {
  val bytes = URI(url).toURL().readBytes()
  val actual = sha256(bytes)
  check(actual == checksum) { "Checksum of $url is $actual, expected $checksum" }
  progress?.invoke(bytes.size.toLong())
  File(dir.apply { mkdirs() }, url.substringAfterLast('/')).apply { writeBytes(bytes) }
}

fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
