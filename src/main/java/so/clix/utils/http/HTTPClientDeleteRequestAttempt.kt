/*
 * Runs one DELETE. It appends the params to the URL, opens the connection, and logs the request
 * line and headers. It then reads the status and body and records any Retry-After backoff under
 * the caller's delayKey. Finally it returns the raw body with the status and headers.
 */
package so.clix.utils.http

import android.net.TrafficStats

import so.clix.services.HeaderWriter
import so.clix.services.RequestLineWriter
import so.clix.utils.logging.ClixLogger

/**
 * Performs the actual DELETE with a single request; answers the response body undecoded
 */
internal fun HTTPClient.deleteRequestAttempt(httpRequest: HTTPRequest, delayKey: String): HTTPResponse<String> {
    TrafficStats.setThreadStatsTag(10001)

    val finalUrl = buildRequestURL(httpRequest.url.toString(), httpRequest.params)
    val connection = setupConnection(finalUrl, httpRequest)

    val logSb = StringBuilder("HTTP Request: ")
    val requestSb = RequestLineWriter.appendRequestLine(httpRequest, logSb, ' ', finalUrl, ", headers=")
    ClixLogger.debug(HeaderWriter.appendHeaders(httpRequest, requestSb))

    val statusCode = connection.responseCode
    val responseBody = readResponse(connection)

    ClixLogger.debug("HTTP Response: status=$statusCode, body=$responseBody")

    val retryAfter = calculateRetryAfter(connection, statusCode)
    if (retryAfter != null) {
        // For example, Retry-After: 1 stores now + 1000 ms as the deadline for requests under this
        // key.
        delayUntilMap[delayKey] = System.currentTimeMillis() + (retryAfter * 1000L)
    }

    return HTTPResponse(responseBody, statusCode, connection.headerFields)
}
