/*
 * Wraps one POST attempt with backoff and a time limit. It first waits out any Retry-After
 * deadline stored for the same method, host and path. It then runs postRequestAttempt under a
 * 20-second timeout, and every failure is logged by kind and rethrown unchanged.
 */
package so.clix.utils.http

import so.clix.utils.logging.ClixLogger

/**
 * Performs the actual POST request
 */
internal suspend inline fun <reified Req, reified Res> HTTPClient.postRequest(httpRequest: HTTPRequest): HTTPResponse<Res> {
    val method = httpRequest.method
    val host = httpRequest.url.host
    val path = httpRequest.url.path
    val delayKey = "${method.name}:$host$path"

    val now = System.currentTimeMillis()
    val delayUntil = delayUntilMap[delayKey] ?: 0L
    // For example, a deadline 800 ms ahead waits 800 ms. No entry gives 0, which makes the delay
    // negative, so there is no wait.
    val delay = delayUntil - now

    if (delay > 0) {
        kotlinx.coroutines.delay(delay)
    }

    return try {
        kotlinx.coroutines.withTimeout(20000L) {
            postRequestAttempt<Req, Res>(httpRequest, delayKey)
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
