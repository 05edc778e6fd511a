/*
 * Holds the message id sent with each tracked push event.
 */
package so.clix.services

import kotlinx.serialization.Serializable

@Serializable
internal data class EventProperties(
    val messageId: String,
)
