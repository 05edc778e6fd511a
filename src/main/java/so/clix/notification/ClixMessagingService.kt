/*
 * Receives Firebase Cloud Messaging callbacks and passes them to the Clix SDK. Both callbacks
 * first call Clix.initialize with the application context and drop the event if it returns false.
 * Messages are decoded into a Clix payload and handled on Clix.coroutineScope, while new tokens
 * are saved and then upserted.
 */
package so.clix.notification

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.launch
import so.clix.core.Clix
import so.clix.models.ClixPushNotificationPayload
import so.clix.utils.logging.ClixLogger

class ClixMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(message: RemoteMessage) {
    super.onMessageReceived(message)
    ClixLogger.debug("Message received $message, from: ${message.from}")

    val data = message.data
    ClixLogger.debug("Message data payload: ${message.data}")

    if (message.notification != null) {
      ClixLogger.debug("Message notification body: ${message.notification!!.body}")
    }

    if (!Clix.initialize(applicationContext)) {
      ClixLogger.error("SDK not initialized and cannot auto-initialize. Push notification will be ignored.")
      return
    }

    // When decode returns null, the message is not treated as a Clix push and is dropped after
    // logging.
    val payload = ClixPushNotificationPayload.decode(data)
    
    if (payload == null) {
      ClixLogger.error("No valid clix payload found in message data")
      return
    }

    // Handling runs asynchronously, so onMessageReceived returns before processing; both the raw
    // data map and the decoded payload are passed.
    Clix.coroutineScope.launch {
      Clix.Notification.handleIncomingPayload(data, payload)
    }
  }

  override fun onNewToken(token: String) {
    super.onNewToken(token)
    ClixLogger.debug("New token received $token")

    if (!Clix.initialize(applicationContext)) {
      ClixLogger.warn("SDK not initialized and cannot auto-initialize. New FCM token will not be processed.")
      return
    }

    Clix.coroutineScope.launch {
      try {
        // saveToken runs before upsertToken, so if saving throws, the upsert is skipped and the
        // exception goes to handleFcmTokenError.
        Clix.tokenService.saveToken(token)
        Clix.deviceService.upsertToken(token)
      } catch (exception: Exception) {
        ClixLogger.error("upsertToken failure:", exception)
        Clix.Notification.handleFcmTokenError(exception)
      }
    }
  }
}
