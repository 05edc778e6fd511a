/*
 * Sends this device's push token, project user id and user properties to the endpoint, each keyed
 * by a device id that is made once and kept in storage. Every call goes through the
 * ClixConfig.post extension, which builds the URL and project headers and hands the request to
 * HTTPClient.postRequest.
 */
package so.clix.services

import android.os.Build
import java.net.URL
import java.util.UUID
import so.clix.BuildConfig
import so.clix.core.ClixConfig
import so.clix.models.ClixDevice
import so.clix.models.ClixUserProperty
import so.clix.utils.http.HTTPClient
import so.clix.utils.http.HTTPMethod
import so.clix.utils.http.HTTPRequest
import so.clix.utils.http.postRequest

internal class DeviceService(storageService: StorageService, private val config: ClixConfig) {
  /** A random UUID, made once and kept. */
  val deviceId: String =
      storageService.get<String>(DEVICE_ID_KEY)
          ?: UUID.randomUUID().toString().also { storageService.set(DEVICE_ID_KEY, it) }

  suspend fun upsertToken(token: String): CreateOrUpdateDevicesResponse {
    val device =
        ClixDevice(deviceId, token, "android", Build.MODEL, Build.VERSION.RELEASE, BuildConfig.VERSION)
    return config.post("/devices", CreateOrUpdateDevicesRequest(listOf(device)))
  }

  suspend fun setProjectUserId(userId: String): SetProjectUserIdForDeviceResponse =
      config.post("/devices/$deviceId/user/project-user-id", mapOf("projectUserId" to userId))

  suspend fun upsertUserProperties(
      properties: List<ClixUserProperty>
  ): CreateOrUpdateUsersPropertiesByDeviceIdResponse =
      config.post(
          "/devices/$deviceId/user/properties",
          CreateOrUpdateUsersPropertiesByDeviceIdRequest(properties))

  private companion object {
    const val DEVICE_ID_KEY = "clix_device_id"
  }
}

/** POSTs body as JSON to the path under the endpoint, with the project's headers. */
internal suspend inline fun <reified Req, reified Res> ClixConfig.post(path: String, body: Req): Res {
  val headers =
      mapOf("X-Clix-Project-ID" to projectId, "X-Clix-API-Key" to apiKey, "Content-Type" to "application/json")
  val request = HTTPRequest(URL(endpoint.trimEnd('/') + path), HTTPMethod.POST, data = body, headers = headers)
  // Req and Res must be reified here because postRequest needs both types at run time to encode
  // the body and decode the answer.
  return HTTPClient.postRequest<Req, Res>(request).data
}
