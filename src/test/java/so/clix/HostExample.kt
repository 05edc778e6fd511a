/*
 * Runs the SDK end to end under Robolectric against a live endpoint given by system properties. It
 * sets up Clix, feeds a token to the messaging service, sets a user id and property, and delivers
 * a push message. It then prints the notifications shown and every Clix log line. awaitWork after
 * each service call lets the launched background work finish before the next step.
 */
package so.clix

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import so.clix.core.Clix
import so.clix.core.ClixConfig
import so.clix.core.awaitWork
import so.clix.notification.ClixMessagingService

/** Plays the app and Android against the endpoint; settings: endpoint, token, userId, property, message. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    Clix.initialize(app, ClixConfig("example-project", "example-key", System.getProperty("endpoint")))
    val service = Robolectric.buildService(ClixMessagingService::class.java).create().get()
    service.onNewToken(System.getProperty("token"))
    awaitWork()
    // property must contain "=". For example, "plan=pro=x" gives name "plan" and value "pro=x";
    // with no "=", the destructuring throws.
    val (name, value) = System.getProperty("property").split("=", limit = 2)
    runBlocking {
      Clix.setUserId(System.getProperty("userId"))
      Clix.setUserProperty(name, value)
    }
    service.onMessageReceived(RemoteMessage(Bundle().apply { putString("clix", System.getProperty("message")) }))
    awaitWork()
    for (shown in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
      println("Notification: ${shown.extras.getString(Notification.EXTRA_TITLE)} | ${shown.extras.getCharSequence(Notification.EXTRA_TEXT)}")
    }
    ShadowLog.getLogsForTag("Clix").forEach { println("Log: ${it.msg}") }
  }
}
