/*
 * Models the Clix part of a push message and decodes it from the message data map. It answers null
 * instead of throwing when the payload is absent or malformed.
 */
package so.clix.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

@Serializable
data class ClixPushNotificationPayload(
    val messageId: String,
    val title: String,
    val body: String,
    val landingUrl: String? = null,
) {
  companion object {
    /**
     * Unknown keys are skipped, so extra fields in the payload do not fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** The JSON string under the data key "clix"; null when it is missing or doesn't decode. */
    fun decode(data: Map<String, String>): ClixPushNotificationPayload? {
      val payload = data["clix"] ?: return null
      return try {
        json.decodeFromString<ClixPushNotificationPayload>(payload)
      } catch (e: SerializationException) {
        null
      }
    }
  }
}
