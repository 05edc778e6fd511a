package so.clix.services

import kotlinx.serialization.Serializable

/**
 * The server adds the device's user id when it stores the event.
 */
@Serializable
internal data class EventForRequest(
    val deviceId: String,
    val name: String,
    val properties: EventProperties,
)
