/*
 * One device record, sent in a one-item list by DeviceService.upsertToken.
 */
package so.clix.models

import kotlinx.serialization.Serializable

@Serializable
data class ClixDevice(
    val id: String,
    val pushToken: String,
    val platform: String,
    val model: String,
    val osVersion: String,
    val sdkVersion: String,
)
