/*
 * Serializable body holding a list of user properties, the same shape as the request.
 */
package so.clix.services

import kotlinx.serialization.Serializable
import so.clix.models.ClixUserProperty

@Serializable
data class CreateOrUpdateUsersPropertiesByDeviceIdResponse(
    val properties: List<ClixUserProperty>,
)
