/*
 * Mirrors the request's shape: one devices list, but of ClixServerDevice entries.
 */
package so.clix.services

import kotlinx.serialization.Serializable
import so.clix.models.ClixServerDevice

@Serializable
data class CreateOrUpdateDevicesResponse(val devices: List<ClixServerDevice>)
