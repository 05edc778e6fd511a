package so.clix.core

import kotlinx.serialization.Serializable

/**
 * endpoint is the API server's base URL, such as "https://api.example.com".
 */
@Serializable
data class ClixConfig(
    val projectId: String,
    val apiKey: String,
    val endpoint: String,
)
