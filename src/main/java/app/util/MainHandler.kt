/*
 * Runs posted work on the main thread; callers clear it through handler.
 */
package app.util

import android.os.Handler
import android.os.Looper

/** The one main-thread Handler the app posts to and clears. */
object MainHandler {
    @JvmField
    val handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun postDelayed(r: Runnable, delayMillis: Long) {
        handler.postDelayed(r, delayMillis)
    }
}
