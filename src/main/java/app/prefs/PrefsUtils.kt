/*
 * Reads and writes single values of the "cf" SharedPreferences file. The typed getter or setter is
 * chosen from the runtime type of the default or value, and any other type is stored and read as
 * its toString() text.
 */
package app.prefs

import android.content.Context

/** Single values in the app's "cf" preferences, typed by the default or the value given. */
object PrefsUtils {
    private fun prefs(context: Context) = context.getSharedPreferences("cf", Context.MODE_PRIVATE)

    @JvmStatic
    fun get(context: Context, key: String, default: Any): Any {
        val prefs = prefs(context)
        // The default's type must match what was stored, or SharedPreferences throws
        // ClassCastException, e.g. when an Int key is read with default 0L.
        return when (default) {
            is Int -> prefs.getInt(key, default)
            is Long -> prefs.getLong(key, default)
            is Boolean -> prefs.getBoolean(key, default)
            is Float -> prefs.getFloat(key, default)
            else -> prefs.getString(key, default.toString())!!
        }
    }

    @JvmStatic
    fun put(context: Context, key: String, value: Any) {
        val editor = prefs(context).edit()
        // A Double falls to the string branch, so 1.5 is stored as "1.5".
        when (value) {
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        // apply updates memory at once and writes the file in the background.
        editor.apply()
    }

    @JvmStatic
    fun getString(context: Context, key: String, default: String): String = get(context, key, default) as String

    @JvmStatic
    fun putString(context: Context, key: String, value: String) = put(context, key, value)
}
