/*
 * Serializable response body pairing a device id with its project user id.
 */
package so.clix.services

import kotlinx.serialization.Serializable

@Serializable
data class SetProjectUserIdForDeviceResponse(
    val deviceId: String,
    val projectUserId: String,
)
