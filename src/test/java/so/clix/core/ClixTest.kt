/*
 * Tests Clix through the messaging service under Robolectric, with a MockWebServer as the
 * endpoint. Each test re-runs initialize against its own server. Clix stays one object across
 * tests, so values set on it, such as the error handler, carry over. A test drives the service and
 * calls awaitWork so launched coroutines finish. It then checks the recorded requests, stored
 * values and the notifications the shadow NotificationManager holds.
 */
package so.clix.core

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import so.clix.notification.ClixMessagingService
import so.clix.services.StorageService
import so.clix.services.Token

/** Waits for the work launched on Clix.coroutineScope. */
internal fun awaitWork() = runBlocking { Clix.coroutineScope.coroutineContext.job.children.toList().joinAll() }

@RunWith(RobolectricTestRunner::class)
class ClixTest {
  private val app = RuntimeEnvironment.getApplication()
  private val server = MockWebServer()
  /**
   * The dispatcher reads this on every request, so a test sets it before acting to choose the
   * endpoint's status.
   */
  private var status = 200
  private val service = Robolectric.buildService(ClixMessagingService::class.java).create().get()
  private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

  @Before
  fun setUp() {
    server.dispatcher = object : Dispatcher() {
      // One 200 body carries the fields of every response type the tests call for; any other
      // status answers an empty object.
      override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(status).setBody(
          if (status == 200) """{"devices":[],"deviceId":"d","projectUserId":"u1","properties":[],"events":[]}""" else "{}")
    }
    // server.url("/api") adds a base path, so requests arrive as /api/devices and similar paths.
    Clix.initialize(app, ClixConfig("p1", "k1", server.url("/api").toString()))
  }

  @After fun stop() = server.shutdown()

  private fun receive(clix: String?) {
    service.onMessageReceived(RemoteMessage(Bundle().apply { clix?.let { putString("clix", it) } }))
    awaitWork()
  }

  private fun payload(id: String, url: String) =
      """{"messageId":"$id","title":"Title $id","body":"Body $id","landingUrl":"$url"}"""

  @Test
  fun newTokenIsStoredAndUpsertedForThisDevice() {
    service.onNewToken("t1")
    awaitWork()
    service.onNewToken("t2")
    awaitWork()
    // Each token change is expected to make its own POST with this device's id, and the stored
    // token is expected to be the last one sent.
    val first = server.takeRequest()
    val second = server.takeRequest().body.readUtf8()
    assertEquals("/api/devices k1", "${first.path} ${first.getHeader("X-Clix-API-Key")}")
    val id = Clix.deviceService.deviceId
    assertTrue(first.body.readUtf8().contains(""""id":"$id","pushToken":"t1","platform":"android""""))
    assertTrue(second.contains(""""id":"$id","pushToken":"t2""""))
    assertEquals("t2", StorageService(app).get<Token>("clix_current_push_token")!!.token)
  }

  @Test
  fun refusedUpsertReachesTheAppsHandler() {
    var error: Exception? = null
    Clix.Notification.onFcmTokenError = { error = it }
    status = 401
    service.onNewToken("t1")
    awaitWork()
    // With status 401 the upsert is refused, and the test expects the failure to reach
    // onFcmTokenError.
    assertNotNull(error)
  }

  @Test
  fun initializeSetsUpFromTheStoredConfigOrAnswersFalse() {
    // Clearing config makes initialize(app) rebuild from the clix_config that setUp stored. Once
    // that is removed, it answers false and a new token sends nothing.
    Clix.config = null
    assertTrue(Clix.initialize(app))
    assertEquals("p1", Clix.config!!.projectId)
    Clix.config = null
    StorageService(app).remove("clix_config")
    assertFalse(Clix.initialize(app))
    service.onNewToken("t1")
    awaitWork()
    assertEquals(0, server.requestCount)
  }

  @Test
  fun userIdAndPropertyArePostedForThisDevice() {
    val id = Clix.deviceService.deviceId
    assertEquals("u1", runBlocking { Clix.setUserId("u1") }.projectUserId)
    runBlocking { Clix.setUserProperty("plan", "pro") }
    val userId = server.takeRequest()
    assertEquals("/api/devices/$id/user/project-user-id {\"projectUserId\":\"u1\"}", "${userId.path} ${userId.body.readUtf8()}")
    val property = server.takeRequest()
    assertEquals("/api/devices/$id/user/properties {\"properties\":[{\"name\":\"plan\",\"value\":\"pro\"}]}",
        "${property.path} ${property.body.readUtf8()}")
  }

  @Test
  fun messageIsTrackedAndShownWithItsLandingUrlWhenValid() {
    receive(payload("m1", "https://example.com/a"))
    // m2's landing URL does not parse. It is still tracked, which makes two requests in all, and
    // it is shown without a content intent.
    receive(payload("m2", "not a url"))
    val event = server.takeRequest()
    assertEquals("/api/events", event.path)
    assertTrue(event.body.readUtf8().contains(""""name":"PUSH_NOTIFICATION_RECEIVED","properties":{"messageId":"m1"}"""))
    assertEquals(2, server.requestCount)
    val shown = notifications.allNotifications.associateBy { it.extras.getString(Notification.EXTRA_TITLE) }
    assertEquals("Body m1", shown["Title m1"]!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertNotNull(shown["Title m1"]!!.contentIntent)
    assertNull(shown["Title m2"]!!.contentIntent)
    assertNotNull(notifications.getNotification(HashUtils.combineHash("m1", 17, 31)))
  }

  @Test
  fun messageWithoutAValidPayloadIsDropped() {
    // Neither a missing key nor broken JSON decodes, so nothing is tracked or shown.
    receive(null)
    receive("{broken")
    assertEquals(0, server.requestCount)
    assertTrue(notifications.allNotifications.isEmpty())
  }

  @Test
  fun notificationsTurnedOffShowNoneButTrackTheEvent() {
    notifications.setNotificationsEnabled(false)
    // With notifications turned off, the received event is still sent as one request, but nothing
    // is posted.
    receive(payload("m1", "https://example.com"))
    assertEquals(1, server.requestCount)
    assertTrue(notifications.allNotifications.isEmpty())
  }
}
