/*
 * Serializable body that wraps a list of user properties under one field.
 */
package so.clix.services

import kotlinx.serialization.Serializable
import so.clix.models.ClixUserProperty

@Serializable
data class CreateOrUpdateUsersPropertiesByDeviceIdRequest(
    val properties: List<ClixUserProperty>,
)
