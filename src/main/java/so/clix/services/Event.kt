/*
 * Carries one named event tied to a user and device, with its properties, serializable through
 * kotlinx.serialization.
 */
package so.clix.services

import kotlinx.serialization.Serializable

@Serializable
internal data class Event(
        val userId: String,
        val deviceId: String,
        val name: String,
        val properties: EventProperties,
)
