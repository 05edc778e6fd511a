/*
 * Runs one HTTP exchange that serializes the request body as Req, decodes the response body as
 * Res, and returns the status, data and headers together. The steps run in order: build the URL,
 * set up the connection, optionally log and write the JSON body, read the response, handle
 * caching, record any retry delay, then decode.
 */
package so.clix.utils.http

import android.net.TrafficStats

import kotlinx.serialization.encodeToString

import so.clix.services.HeaderWriter
import so.clix.services.RequestLineWriter
import so.clix.utils.logging.ClixLogger

/**
 * Performs the actual request with a single request
 */
internal suspend inline fun <reified Req, reified Res> HTTPClient.postRequestAttempt(
    httpRequest: HTTPRequest,
    delayKey: String
): HTTPResponse<Res> {
    TrafficStats.setThreadStatsTag(10001)

    val finalUrl = buildRequestURL(httpRequest.url.toString(), httpRequest.params)
    val connection = setupConnection(finalUrl, httpRequest)

    // Perform request
    if (httpRequest.data != null && HTTPClient.METHODS_WITH_BODY.contains(httpRequest.method)) {
        // The payload is cast to Req so that the reified serializer for that type encodes it.
        val data = httpRequest.data as Req
        val jsonString = json.encodeToString(data)

        val logSb = StringBuilder("HTTP Request: ")
        val requestSb = RequestLineWriter.appendRequestLine(httpRequest, logSb, ' ', finalUrl, ", body=")
            .append(jsonString)
            .append(", headers=")
        ClixLogger.debug(HeaderWriter.appendHeaders(httpRequest, requestSb))

        writeRequestBody(connection, jsonString)
    } else {
        val logSb = StringBuilder("HTTP Request: ")
        val requestSb = RequestLineWriter.appendRequestLine(httpRequest, logSb, ' ', finalUrl, ", headers=")
        ClixLogger.debug(HeaderWriter.appendHeaders(httpRequest, requestSb))
    }

    val statusCode = connection.responseCode
    val responseBody = readResponse(connection)

    ClixLogger.debug("HTTP Response: status=$statusCode, body=$responseBody")

    handleCaching(connection, responseBody, httpRequest.headers)

    val retryAfter = calculateRetryAfter(connection, statusCode)
    if (retryAfter != null) {
        // Storing this time makes later sends to the same key wait; a retryAfter of 2 gives now +
        // 2000 ms.
        delayUntilMap[delayKey] = System.currentTimeMillis() + (retryAfter * 1000L)
    }

    // Decoding runs whatever the status code, so an error body that doesn't match Res throws here.
    val responseData = json.decodeFromString<Res>(responseBody)

    val responseHeaders = LinkedHashMap<String, List<String>>()
    for ((key, values) in connection.headerFields) {
        responseHeaders[key] = values
    }

    return HTTPResponse(responseData, statusCode, responseHeaders)
}
