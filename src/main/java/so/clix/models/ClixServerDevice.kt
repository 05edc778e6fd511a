package so.clix.models

import kotlinx.serialization.Serializable

/**
 * A device as the server keeps it; other keys of its answer are skipped.
 */
@Serializable
data class ClixServerDevice(
    val id: String,
    val pushToken: String,
)
