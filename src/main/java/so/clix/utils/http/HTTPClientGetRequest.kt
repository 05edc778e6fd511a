/*
 * Sends a GET and returns its decoded response. It first suspends until any retry time stored
 * under this method, host and path has passed.
 */
package so.clix.utils.http

import so.clix.utils.logging.ClixLogger

/**
 * Performs the actual GET request
 */
internal suspend inline fun <reified T> HTTPClient.getRequest(httpRequest: HTTPRequest): HTTPResponse<T> {
    val method = httpRequest.method
    val host = httpRequest.url.host
    val path = httpRequest.url.path
    val delayKey = "${method.name}:$host$path"

    val now = System.currentTimeMillis()
    val delayUntil = delayUntilMap[delayKey] ?: 0L
    // A missing entry counts as 0, so the delay is negative and there is no wait. An entry 5000 ms
    // ahead suspends the coroutine for 5000 ms.
    val delay = delayUntil - now

    if (delay > 0) {
        kotlinx.coroutines.delay(delay)
    }

    return try {
        // The 20000 ms limit covers only the attempt, not the back-off wait above, and hitting it
        // raises TimeoutCancellationException, which the first catch handles.
        kotlinx.coroutines.withTimeout(20000L) {
            getRequestAttempt<T>(httpRequest, delayKey)
        }
    } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
        ClixLogger.error("HTTPClient: Request timed out for ${httpRequest.url}: ${e.message}", e)
        throw e
    } catch (e: java.net.ConnectException) {
        ClixLogger.error("HTTPClient: Network offline: ${e.message}", e)
        throw e
    } catch (e: java.net.UnknownHostException) {
        ClixLogger.error("HTTPClient: Unknown host: ${e.message}", e)
        throw e
    } catch (e: Throwable) {
        ClixLogger.error("HTTPClient: Error during request: ${e.message}", e)
        throw e
    }
}
