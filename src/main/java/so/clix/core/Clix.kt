/*
 * Holds the SDK's process-wide state and is its entry point. initialize saves the config and
 * builds the storage-backed token, device and event services. setUserId and setUserProperty hand
 * straight to DeviceService, which posts to the endpoint. Notification turns a decoded push
 * payload into a tracked event and a shown system notification. The lateinit members must be set
 * by initialize before anything else is used, and a non-null config marks that this has happened.
 */
package so.clix.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.MalformedURLException
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import so.clix.models.ClixPushNotificationPayload
import so.clix.models.ClixUserProperty
import so.clix.services.CreateOrUpdateUsersPropertiesByDeviceIdResponse
import so.clix.services.DeviceService
import so.clix.services.EventService
import so.clix.services.SetProjectUserIdForDeviceResponse
import so.clix.services.StorageService
import so.clix.services.TokenService
import so.clix.utils.exceptions.AppException
import so.clix.utils.exceptions.InvalidUrlException
import so.clix.utils.exceptions.NotificationDeniedException
import so.clix.utils.logging.ClixLogger

object Clix {
  private const val CONFIG_KEY = "clix_config"

  /**
   * A SupervisorJob keeps one failed child coroutine from cancelling the scope or its other
   * children, and Dispatchers.IO suits blocking HTTP calls.
   */
  val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /** Null until the SDK is set up in this process. */
  internal var config: ClixConfig? = null
  internal lateinit var context: Context
  internal lateinit var tokenService: TokenService
  internal lateinit var deviceService: DeviceService
  internal lateinit var eventService: EventService

  /** Stores the config and creates the services. */
  fun initialize(context: Context, config: ClixConfig) {
    val storageService = StorageService(context)
    // The config is saved first so that initialize(context) can rebuild everything from storage
    // alone in a later process.
    storageService.set(CONFIG_KEY, config)
    this.context = context.applicationContext
    tokenService = TokenService(storageService)
    deviceService = DeviceService(storageService, config)
    eventService = EventService(config, deviceService)
    // config is assigned last because initialize(context) treats a non-null config as proof that
    // the lateinit members above are already set.
    this.config = config
  }

  /** True when set up, or set up again from the stored config; false when none is stored. */
  fun initialize(context: Context): Boolean {
    if (config != null) return true
    // The elvis return exits with false before any service is built, so nothing changes when no
    // config is stored. For example, after clix_config is removed, a cold start answers false.
    initialize(context, StorageService(context).get<ClixConfig>(CONFIG_KEY) ?: return false)
    return true
  }

  suspend fun setUserId(userId: String): SetProjectUserIdForDeviceResponse =
      deviceService.setProjectUserId(userId)

  suspend fun setUserProperty(name: String, value: String): CreateOrUpdateUsersPropertiesByDeviceIdResponse =
      deviceService.upsertUserProperties(listOf(ClixUserProperty(name, value)))

  object Notification {
    private const val CHANNEL_ID = "clix_notifications"

    /** Set by the app to hear of a push token that could not be saved or sent. */
    var onFcmTokenError: ((Exception) -> Unit)? = null

    // The error is logged, then passed to onFcmTokenError when the app has set one; with no
    // handler it is only logged.
    fun handleFcmTokenError(exception: Exception) {
      ClixLogger.error("FCM token error: $exception", exception)
      onFcmTokenError?.invoke(exception)
    }

    /** Tracks the received event, then shows the notification; a failure of either is logged. */
    suspend fun handleIncomingPayload(messageData: Map<String, String>, payload: ClixPushNotificationPayload) {
      // Tracking comes first and any Exception from it is swallowed, so a failed event post never
      // stops the notification from being shown.
      try {
        eventService.trackEvent("PUSH_NOTIFICATION_RECEIVED", payload.messageId)
      } catch (e: Exception) {
        ClixLogger.error("Failed to track the received push notification", e)
      }
      // Only AppException is caught here; any other exception from showing the notification
      // reaches the caller.
      try {
        showNotification(payload)
      } catch (e: AppException) {
        ClixLogger.error(e.toString(), e)
      }
    }

    private fun showNotification(payload: ClixPushNotificationPayload) {
      val manager = context.getSystemService(NotificationManager::class.java)!!
      // When the app's notifications are turned off, this throws before anything is built or
      // posted.
      if (!manager.areNotificationsEnabled()) throw NotificationDeniedException.INSTANCE
      manager.createNotificationChannel(
          NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT))
      // The same id serves as the notification's id and as the landing PendingIntent's request
      // code.
      val id = HashUtils.combineHash(payload.messageId, 17, 31)
      val builder =
          android.app.Notification.Builder(context, CHANNEL_ID)
              .setSmallIcon(android.R.drawable.ic_dialog_info)
              .setContentTitle(payload.title)
              .setContentText(payload.body)
              .setAutoCancel(true)
      // A bad landingUrl is only logged, and the notification is still posted without a tap
      // action. With no landingUrl, no content intent is set at all.
      payload.landingUrl?.let { url ->
        try {
          builder.setContentIntent(landingIntent(url, id))
        } catch (e: InvalidUrlException) {
          ClixLogger.error("$e $url", e)
        }
      }
      manager.notify(id, builder.build())
    }

    /** Opens url in a browser; throws InvalidUrlException unless it is an http(s) URL. */
    private fun landingIntent(url: String, requestCode: Int): PendingIntent {
      val protocol =
          try {
            URL(url).protocol
          } catch (e: MalformedURLException) {
            null
          }
      if (protocol != "http" && protocol != "https") throw InvalidUrlException.INSTANCE
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE)
    }
  }
}
