/*
 * Stores typed values as JSON strings in the private SharedPreferences file "clix_preferences",
 * one string per key; set encodes and get decodes with the shared Json instance, so a read should
 * ask for the type that was written.
 */
package so.clix.services

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import so.clix.utils.logging.ClixLogger

class StorageService(context: Context) {
    /**
     * Public because the public inline set and get use it directly, and such functions cannot
     * reach private members.
     */
    @JvmField
    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("clix_preferences", Context.MODE_PRIVATE)
    @JvmField
    val json = Json { ignoreUnknownKeys = true }

    // A null value removes the stored entry instead of writing "null".
    inline fun <reified T> set(key: String, value: T?) {
        if (value == null) {
            remove(key)
            return
        }
        val jsonString = json.encodeToString(value)
        sharedPreferences.edit { putString(key, jsonString) }
    }

    inline fun <reified T> get(key: String): T? {
        val jsonString = sharedPreferences.getString(key, null) ?: return null
        return try {
            json.decodeFromString<T>(jsonString)
        } catch (e: SerializationException) {
            // Malformed or mismatched JSON is logged and read as absent instead of throwing.
            ClixLogger.error("Failed to deserialize stored value for key $key", e)
            null
        }
    }

    fun remove(key: String) {
        sharedPreferences.edit { remove(key) }
    }
}
