/*
 * Compares a vendor name with the running device, using a case-insensitive match and one
 * device-specific test for each known name.
 */
package app.utils

import android.os.Build

/**
 * Tells which vendor system (ROM) the device runs, by the system property or build display
 * string that the vendor sets.
 */
object RomUtils {
    @JvmStatic
    fun isRom(name: String): Boolean = when (name.uppercase()) {
        "MIUI" -> getProp("ro.miui.ui.version.name").isNotEmpty()
        "FLYME" -> (Build.DISPLAY ?: "").uppercase().contains("FLYME")
        else -> (Build.MANUFACTURER ?: "").equals(name, ignoreCase = true)
    }

    /**
     * Reads a hidden system property by reflection; any failure or null result gives an empty
     * string, which reads as not that system.
     */
    private fun getProp(key: String): String = try {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, key) as String? ?: ""
    } catch (e: Exception) {
        ""
    }
}
