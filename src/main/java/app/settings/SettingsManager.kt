/*
 * One shared instance holds the feed's constant settings.
 */
package app.settings

import android.content.Context

/**
 * The feed's fixed settings. checkIntervalSeconds is how long VideoFeedAdapter waits before it
 * checks again whether a row is fully visible on a focused, current page.
 */
class SettingsManager private constructor() {
    val checkIntervalSeconds: Int = 1

    companion object {
        private val settings = SettingsManager()

        /**
         * context is not read; every call returns the same instance.
         */
        @JvmStatic
        fun get(context: Context?): SettingsManager {
            return settings
        }
    }
}
