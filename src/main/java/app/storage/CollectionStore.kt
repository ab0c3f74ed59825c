/*
 * Saves and loads whole lists as one Gson JSON string per key, in the same "cf" file that
 * PrefsUtils uses.
 */
package app.storage

import android.content.Context
import com.google.gson.Gson
import java.lang.reflect.Type

/**
 * Lists of records ("videoLike", "collection", "download", "videoHistory", "videoWallpaper") kept as
 * Gson JSON in the app's "cf" preferences.
 */
object CollectionStore {
    private val gson = Gson()

    /** A key never saved (or saved as null) loads as an empty mutable list. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> load(context: Context, key: String, type: Type): T {
        val json = context.getSharedPreferences("cf", Context.MODE_PRIVATE).getString(key, null)
        // type must describe a list, since a missing key returns an ArrayList under the unchecked
        // cast to T.
        return json?.let { gson.fromJson<T>(it, type) } ?: ArrayList<Any?>() as T
    }

    @JvmStatic
    fun save(context: Context, key: String, value: Any?) {
        context.getSharedPreferences("cf", Context.MODE_PRIVATE).edit().putString(key, gson.toJson(value)).apply()
    }
}
