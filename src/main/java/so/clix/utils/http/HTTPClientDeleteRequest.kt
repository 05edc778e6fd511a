/*
 * Sends a DELETE after waiting out any back-off stored for the same method, host and path, then
 * runs one attempt under a 20-second timeout. The shared delayUntilMap ties this wait to the
 * attempts that store retry times. Each failure is logged by its kind and rethrown unchanged, so
 * callers still get the original exception.
 */
package so.clix.utils.http

import so.clix.utils.logging.ClixLogger

/**
 * Performs the actual DELETE request
 */
internal suspend fun HTTPClient.deleteRequest(httpRequest: HTTPRequest): Any? {
    val method = httpRequest.method
    val host = httpRequest.url.host
    val path = httpRequest.url.path
    // The key is built only from the method, host and path. For example, a DELETE to host h with
    // path /x gives "DELETE:h/x".
    val delayKey = "${method.name}:$host$path"

    val now = System.currentTimeMillis()
    val delayUntil = delayUntilMap[delayKey] ?: 0L
    val delay = delayUntil - now

    if (delay > 0) {
        kotlinx.coroutines.delay(delay)
    }

    return try {
        kotlinx.coroutines.withTimeout(20000L) {
            deleteRequestAttempt(httpRequest, delayKey)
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
