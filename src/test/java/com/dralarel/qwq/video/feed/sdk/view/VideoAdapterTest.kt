/*
 * Tests VideoAdapter's holder rebinding and player cleanup with real ExoPlayer playback of a file
 * from StandIn.playable. show adds the fragment, whose root view is the RecyclerView, and sets one
 * record before attaching the adapter. It then lays the list out at 720x1280 so that position 0
 * gets a bound holder. The first test rebinds that same holder to an ad; the second removes the
 * fragment and watches the holder's player go idle.
 */
package com.dralarel.qwq.video.feed.sdk.view

import android.view.View.MeasureSpec
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.feed2.RecordListType
import app.storage.CollectionStore
import com.dralarel.qwq.video.v.sdk.R
import com.dralarel.qwq.video.v.sdk.api.Video
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import support.StandIn

/** The feed adapter of tab 0 on a list in a plain fragment, with a video the player can read. */
@RunWith(RobolectricTestRunner::class)
class VideoAdapterTest {
    /**
     * A fresh activity and fragment for each test, because JUnit makes a new instance per test
     * method.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val fragment = Fragment(R.layout.fragment_small_video)
    private lateinit var list: RecyclerView
    private lateinit var adapter: VideoAdapter

    /**
     * Both kinds get the same fields, so only isAd decides how the row is bound.
     */
    private fun record(ad: Boolean) = Video.Record().apply {
        videoUri = StandIn.playable(activity.cacheDir)
        author = "Author"
        title = "Title"
        views = 1200
        praiseNum = 300
        isAd = ad
    }

    private fun layOut() {
        // EXACTLY specs give the list a fixed size; without measure and layout, RecyclerView
        // creates no holders.
        list.measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1280, MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 1280)
    }

    /** Shows [record] as the fragment's only row and returns its holder. */
    private fun show(record: Video.Record): VideoAdapter.VideoViewHolder {
        // commitNow makes the fragment's view exist before requireView below.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        list = fragment.requireView() as RecyclerView
        adapter = VideoAdapter(activity, fragment, DefaultMediaSourceFactory(activity))
        // The list is set before the adapter is attached, so the first layout already has the row.
        adapter.videos = arrayListOf(record)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        layOut()
        return list.findViewHolderForAdapterPosition(0) as VideoAdapter.VideoViewHolder
    }

    @Test
    fun anAdBoundToAHolderThatShowedAVideoKeepsNothingOfIt() {
        val holder = show(record(false))
        // Replacing the record at the same position and laying out again lets RecyclerView rebind
        // the existing holder, which the assertSame below requires; otherwise the checks would
        // look at a fresh holder.
        adapter.videos[0] = record(true)
        adapter.notifyDataSetChanged()
        layOut()
        assertSame(holder, list.findViewHolderForAdapterPosition(0))
        // Bound as an ad, the holder must have no player and must clear the four texts left over
        // from the video.
        assertNull(holder.playerView.player)
        assertEquals(listOf("", "", "", ""),
            listOf(holder.authorText, holder.titleText, holder.likeCheckBox, holder.collectCheckBox).map { it.text.toString() })
        // The box is set pressed before the click, as during a tap; liking an ad must still leave
        // the stored "videoLike" list empty.
        holder.likeCheckBox.isPressed = true
        holder.likeCheckBox.performClick()
        assertTrue(CollectionStore.load<List<Video.Record>>(activity, "videoLike", RecordListType().type).isEmpty())
    }

    @Test
    fun destroyingTheFragmentsViewReleasesThePlayersOfItsHolders() {
        val player = show(record(false)).playerView.player!!
        // Waiting for STATE_READY means the drop to STATE_IDLE below can only come from the
        // fragment's view being destroyed.
        StandIn.waitUntil { player.playbackState == Player.STATE_READY }
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        assertEquals(Player.STATE_IDLE, player.playbackState)
    }
}
