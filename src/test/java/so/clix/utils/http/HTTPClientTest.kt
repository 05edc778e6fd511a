/*
 * Checks HTTPClient's Retry-After backoff, ETag caching and DELETE request building against a
 * MockWebServer, which serves its queued responses in order.
 */
package so.clix.utils.http

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HTTPClientTest {
  private val server = MockWebServer()

  @After fun stop() = server.shutdown()

  private fun get(path: String) = runBlocking {
    HTTPClient.getRequest<Map<String, String>>(HTTPRequest(server.url(path).toUrl(), HTTPMethod.GET)).data
  }

  @Test
  fun retryAfterDelaysTheNextRequestToTheSamePath() {
    // A 429 with Retry-After: 1 sets a one-second deadline for GETs of /limited, so the second
    // call waits. The 900 ms check allows for timer slack.
    server.enqueue(MockResponse().setResponseCode(429).setHeader("Retry-After", "1").setBody("{}"))
    server.enqueue(MockResponse().setBody("{}"))
    val start = System.currentTimeMillis()
    get("/limited")
    get("/limited")
    assertTrue(System.currentTimeMillis() - start >= 900)
  }

  @Test
  fun notModifiedAnswersTheKeptBody() {
    server.enqueue(MockResponse().setHeader("ETag", "\"v1\"").setBody("""{"a":"1"}"""))
    server.enqueue(MockResponse().setResponseCode(304))
    get("/cached")
    // The 304 has no body, so the decoded map can only come from the body kept from the first 200
    // with ETag "v1".
    assertEquals(mapOf("a" to "1"), get("/cached"))
    server.takeRequest()
    assertEquals("\"v1\"", server.takeRequest().getHeader("If-None-Match"))
  }

  @Test
  fun deleteSendsMethodPathAndParams() {
    server.enqueue(MockResponse().setResponseCode(204))
    val request = HTTPRequest(server.url("/items/1").toUrl(), HTTPMethod.DELETE, params = mapOf("q" to "a b"))
    val response = runBlocking { HTTPClient.deleteRequest(request) } as HTTPResponse<*>
    assertEquals(204, response.statusCode)
    val recorded = server.takeRequest()
    // URLEncoder turns the space into "+", so the query reaches the server as q=a+b.
    assertEquals("DELETE /items/1?q=a+b", "${recorded.method} ${recorded.path}")
  }
}
