/*
 * Opens AboutActivity, clicks each link row and then the back control, and checks the started
 * intents and that the activity finishes.
 */
package com.cn.oblenex.qqq.other.vip.activity

import android.content.Intent
import android.view.View
import com.cn.oblenex.qqq.other.vip.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutTest {
    @Test
    fun rowsOpenTheirLinksInABrowserAndBackFinishes() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // Each row is paired with the string resource whose text its ACTION_VIEW intent must carry
        // as data.
        for ((row, link) in listOf(R.id.about_agreement to 0x7f1000c7, R.id.about_privacy to 0x7f1000af)) {
            about.findViewById<View>(row).performClick()
            // nextStartedActivity consumes the intent, so each pass sees only the one its own
            // click started.
            val intent = shadowOf(about).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(about.getString(link), intent.dataString)
        }
        about.findViewById<View>(R.id.about_back).performClick()
        assertTrue(about.isFinishing)
    }
}
