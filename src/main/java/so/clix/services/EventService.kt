/*
 * Posts one named event per call to /events, tagged with this device's id and the push message id.
 */
package so.clix.services

import so.clix.core.ClixConfig

internal class EventService(private val config: ClixConfig, private val deviceService: DeviceService) {
  suspend fun trackEvent(name: String, messageId: String): CreateEventsResponse {
    val event = EventForRequest(deviceService.deviceId, name, EventProperties(messageId))
    return config.post("/events", CreateEventsRequest(listOf(event)))
  }
}
