/*
 * Drives MainActivity's first-start agreement, with StandIn.start() called before each test. Until
 * the ConfirmDialog's OK is clicked, the feed list stays empty. OK stores agree=true in the "cf"
 * preferences and lets tab 0 load, cancel finishes the activity, and a stored agreement skips the
 * dialog on the next start.
 */
package com.cn.oblenex.qqq.other.vip.activity

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cn.oblenex.qqq.other.vip.R
import com.dralarel.qwq.video.v.sdk.widget.ConfirmDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import support.StandIn

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun server() {
        StandIn.start()
    }

    @Test
    fun firstStartAsksAgreementThenTabZeroLoadsTheFeed() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as ConfirmDialog
        assertTrue(dialog.isShowing)
        // Nothing loads before the agreement, however long the dialog stays.
        runCatching { StandIn.waitUntil(3000) { false } }
        // The wait above never succeeds, so runCatching swallows its failure; it only gives any
        // loading time to show up before the list is checked.
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.rv_tiktok).adapter!!.itemCount)

        dialog.findViewById<TextView>(R.id.button_ok).performClick()

        assertFalse(dialog.isShowing)
        assertTrue(activity.getSharedPreferences("cf", 0).getBoolean("agree", false))
        val feed = activity.findViewById<RecyclerView>(R.id.rv_tiktok)
        // The feed loads asynchronously, so poll until the adapter has rows.
        StandIn.waitUntil { (feed.adapter?.itemCount ?: 0) > 0 }
    }

    @Test
    fun disagreeFinishesAndALaterStartSkipsTheDialog() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (ShadowDialog.getLatestDialog() as ConfirmDialog).findViewById<TextView>(R.id.button_cancel).performClick()
        assertTrue(first.isFinishing)

        // commit writes synchronously, so the next activity already reads agree=true.
        first.getSharedPreferences("cf", 0).edit().putBoolean("agree", true).commit()
        // After the reset, getLatestDialog can only return a dialog shown by the later start.
        ShadowDialog.reset()
        val later = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(ShadowDialog.getLatestDialog() == null)
        StandIn.waitUntil { (later.findViewById<RecyclerView>(R.id.rv_tiktok).adapter?.itemCount ?: 0) > 0 }
    }
}
