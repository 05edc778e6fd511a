/*
 * Sends debug, warning and error lines to Android's Log under the tag "Clix", which HostExample
 * reads back.
 */
package so.clix.utils.logging

import android.util.Log

/**
 * Public since StorageService's public inline functions call it.
 */
object ClixLogger {
  private const val TAG = "Clix"

  fun debug(message: String) {
    Log.d(TAG, message)
  }

  fun warn(message: String) {
    Log.w(TAG, message)
  }

  fun error(message: String, throwable: Throwable? = null) {
    Log.e(TAG, message, throwable)
  }
}
