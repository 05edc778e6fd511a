/*
 * Serializable token with its epoch-millisecond timestamp, which defaults to the current time when
 * not given.
 */
package so.clix.services

import kotlinx.serialization.Serializable

@Serializable
data class Token(
    val token: String,
    val timestamp: Long = System.currentTimeMillis(),
)
