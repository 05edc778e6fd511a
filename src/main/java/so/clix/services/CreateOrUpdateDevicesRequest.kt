/*
 * Serializable wrapper carrying ClixDevice values in one list named devices.
 */
package so.clix.services

import kotlinx.serialization.Serializable
import so.clix.models.ClixDevice

@Serializable
data class CreateOrUpdateDevicesRequest(val devices: List<ClixDevice>)
