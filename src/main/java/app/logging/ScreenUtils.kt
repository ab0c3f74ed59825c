/*
 * Returns the current display width in pixels from the context's resources.
 */
package app.logging

import android.content.Context

object ScreenUtils {
    @JvmStatic
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels
}
