/*
 * Shared plumbing for the HTTP request functions. It builds the query string, opens and configures
 * an HttpURLConnection, writes a body and reads the answer. It also keeps two stores that persist
 * across requests. cache holds an ETag and body per full URL, so a later request sends
 * If-None-Match and a 304 is answered from memory. delayUntilMap holds backoff deadlines taken
 * from Retry-After. Both maps are concurrent so requests on several threads can share them.
 */
package so.clix.utils.http

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json

enum class HTTPMethod { GET, POST, DELETE }

data class HTTPRequest(
    val url: URL,
    val method: HTTPMethod,
    val params: Map<String, String>? = null,
    val data: Any? = null,
    val headers: Map<String, String>? = null,
)

data class HTTPResponse<T>(val data: T, val statusCode: Int, val headers: Map<String, List<String>>)

internal object HTTPClient {
  val METHODS_WITH_BODY = setOf(HTTPMethod.POST)

  /** Backoff end times in ms, by "METHOD:host/path", set from Retry-After. */
  val delayUntilMap = ConcurrentHashMap<String, Long>()

  val json = Json { ignoreUnknownKeys = true }

  /** ETag and body of the last 200 answer, by URL. */
  private val cache = ConcurrentHashMap<String, Pair<String, String>>()

  fun buildRequestURL(url: String, params: Map<String, String>?): String {
    if (params.isNullOrEmpty()) return url
    val query = params.entries.joinToString("&") {
      URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
    }
    return url + (if ('?' in url) "&" else "?") + query
  }

  fun setupConnection(url: String, httpRequest: HTTPRequest): HttpURLConnection {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = httpRequest.method.name
    httpRequest.headers?.forEach { (name, value) -> connection.setRequestProperty(name, value) }
    // The ETag is sent only for the exact URL, query included, that earlier got a 200 with an
    // ETag.
    cache[url]?.let { connection.setRequestProperty("If-None-Match", it.first) }
    return connection
  }

  fun writeRequestBody(connection: HttpURLConnection, body: String) {
    connection.doOutput = true
    connection.outputStream.use { it.write(body.toByteArray()) }
  }

  fun readResponse(connection: HttpURLConnection): String {
    val status = connection.responseCode
    if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
      // A 304 with nothing kept for its URL answers an empty body.
      return cache[connection.url.toString()]?.second ?: ""
    }
    // Error statuses read errorStream, which can be null; in that case the body is empty.
    val stream = if (status < 400) connection.inputStream else connection.errorStream
    return stream?.bufferedReader()?.use { it.readText() } ?: ""
  }

  fun handleCaching(connection: HttpURLConnection, body: String, requestHeaders: Map<String, String>?) {
    val etag = connection.getHeaderField("ETag") ?: return
    // Only 200 answers are stored, so a 304 never replaces the kept body.
    if (connection.responseCode == HttpURLConnection.HTTP_OK) {
      cache[connection.url.toString()] = etag to body
    }
  }

  /** Seconds to wait, for a 429 or 503 answer with Retry-After. */
  fun calculateRetryAfter(connection: HttpURLConnection, statusCode: Int): Long? {
    if (statusCode != 429 && statusCode != HttpURLConnection.HTTP_UNAVAILABLE) return null
    // Only a whole number of seconds is read. A Retry-After date fails toLongOrNull and gives
    // null, so no backoff is set.
    return connection.getHeaderField("Retry-After")?.trim()?.toLongOrNull()
  }
}
