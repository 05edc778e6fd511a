/*
 * A name and value pair posted by DeviceService.upsertUserProperties.
 */
package so.clix.models

import kotlinx.serialization.Serializable

@Serializable
data class ClixUserProperty(
    val name: String,
    val value: String,
)
