/*
 * Drives MainActivity's first tab under Robolectric against the StandIn server, checking paging,
 * playback, likes and collections, downloads, wallpapers and the pre-download cache. Each test
 * commits prefs under "cf" before open() builds the activity, so the feed reads the agree flag and
 * the saved page during setup. Helpers reach the VideoFeedFragment and its RecyclerView view
 * holders. swipeTo, tap and the checks use StandIn.waitUntil so background loads and posted
 * callbacks can finish before asserting. Results are read back through CollectionStore under the
 * keys "videoLike", "collection", "download" and "videoWallpaper".
 */
package app.feed2

import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import app.storage.CollectionStore
import com.cn.oblenex.qqq.other.vip.activity.MainActivity
import com.dralarel.qwq.video.feed.sdk.view.VideoAdapter
import com.dralarel.qwq.video.feed.sdk.view.ViewPagerLayoutManager
import com.dralarel.qwq.video.v.sdk.R
import com.dralarel.qwq.video.v.sdk.api.Video
import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import support.StandIn
import java.io.File
import java.io.RandomAccessFile
import java.net.ServerSocket

/** Tab 0 (VideoFeedFragment): the vertical short-video feed, driven from MainActivity against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class FeedVideoTabTest {
    /**
     * Set only by open(), so every test must call open() before using a helper that touches the
     * activity, the list, a holder or a player.
     */
    private lateinit var activity: MainActivity
    private lateinit var list: RecyclerView

    @Before
    fun agreed() {
        // The agree flag is committed here, before any test starts an activity, so every open()
        // finds it already set.
        StandIn.start()
        prefs().edit().putBoolean("agree", true).commit()
    }

    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("cf", 0)
    /**
     * Reads 0 when no page has been saved.
     */
    private fun savedPage() = prefs().getInt("small_video_page", 0)
    /**
     * Throws if the activity holds no VideoFeedFragment, so call this only after open().
     */
    private fun feed() = activity.supportFragmentManager.fragments.first { it is VideoFeedFragment } as VideoFeedFragment
    private fun ids() = feed().records.map { it.id }
    private fun stored(key: String): List<Video.Record> =
        CollectionStore.load(activity, key, object : TypeToken<MutableList<Video.Record>>() {}.type)
    /**
     * The cast fails on a position that is not laid out, because the lookup then returns null.
     */
    private fun holder(i: Int) = list.findViewHolderForAdapterPosition(i) as VideoAdapter.VideoViewHolder
    private fun player(i: Int) = holder(i).playerView.player!!

    /** Starts MainActivity (it opens on tab 0) and waits for [count] records with the first page on screen. */
    private fun open(count: Int = 3): VideoAdapter.VideoViewHolder {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        list = activity.findViewById(R.id.rv_tiktok)
        // Requires both the item count and a bound first holder, since records can arrive before
        // the first page is laid out.
        StandIn.waitUntil { list.adapter?.itemCount == count && list.findViewHolderForAdapterPosition(0) != null }
        return holder(0)
    }

    /** Swipes the feed to page [i] and waits until it settles there. */
    private fun swipeTo(i: Int) {
        list.smoothScrollToPosition(i)
        // Waiting on an idle scroll alone could pass before the fragment records its new page, so
        // both conditions must hold.
        StandIn.waitUntil { list.scrollState == RecyclerView.SCROLL_STATE_IDLE && feed().currentPosition == i }
    }

    /** A finger going down on [view] and up again [at] a time (taps in a row need their own times). */
    private fun touch(view: View, at: Long = SystemClock.uptimeMillis()) {
        // The point 5,5 lies inside the view, and the up event comes 10 ms after the down event on
        // the same timeline.
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, 5f, 5f, 0))
    }

    private fun tap(view: View) {
        touch(view)
        // The up event leaves callbacks posted on the main looper; waiting for the pressed state
        // to clear gives them time to run before the next assertion.
        StandIn.waitUntil { !view.isPressed }
    }

    private fun doubleTap(view: View) {
        val now = SystemClock.uptimeMillis()
        touch(view, now)
        // The second touch comes 100 ms after the first, well inside the platform's double-tap
        // window, so a gesture detector sees one double tap rather than two single taps.
        touch(view, now + 100)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tabZeroLoadsTheSavedPagePreDownloadsItAndPlaysEachPageInTurn() {
        // Saved page 5 gives the first id 1001 + (5 - 1) * 3 = 1013, and the saved page then moves
        // on to 6.
        prefs().edit().putInt("small_video_page", 5).commit()
        val first = open()
        assertEquals(listOf(1013L, 1014L, 1015L), ids())
        assertEquals(6, savedPage())
        assertTrue(list.layoutManager is ViewPagerLayoutManager)
        assertEquals("http://media.example/media/video/1013.mp4", player(0).currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(player(0).playWhenReady)
        assertTrue(first.coverImage.isShown)
        val loader = File(activity.getExternalFilesDir(null), "loader")
        // localUri stays null until a record's pre-download finishes, so the wait covers all three
        // files.
        StandIn.waitUntil { feed().records.all { it.localUri != null } }
        assertEquals(listOf("1013.mp4", "1014.mp4", "1015.mp4").map { File(loader, it).path }, feed().records.map { it.localUri })
        assertTrue(File(loader, "1015.mp4").length() > 0)

        // The stand-in's video is a placeholder: the second page gets a file the player can play.
        assertEquals(null, list.findViewHolderForAdapterPosition(1))
        // Position 1 is not bound yet, so changing its URI now makes the later bind load the
        // playable file.
        feed().records[1].videoUri = StandIn.playable(activity.cacheDir)
        val firstPlayer = player(0)
        swipeTo(1)
        // Leaving page 0 must stop its player from playing when ready.
        assertFalse(firstPlayer.playWhenReady)
        StandIn.waitUntil { player(1).isPlaying }
        assertEquals(View.GONE, holder(1).coverImage.visibility)

        // Switching to another tab pauses the current page's player.
        activity.findViewById<RadioButton>(R.id.rb_video).performClick()
        StandIn.waitUntil { !player(1).playWhenReady }
        // Coming back to tab 0 plays its current page again, whatever the first record is.
        feed().records[0].isAd = true
        activity.findViewById<RadioButton>(R.id.rb_main).performClick()
        StandIn.waitUntil { player(1).isPlaying }
    }

    @Test
    fun pressingLikeAndCollectOrDoubleTappingStoresTheRecordNewestFirstAndTapsPauseAndResume() {
        val first = open()
        val records = feed().records.toList()
        tap(first.likeCheckBox)
        tap(first.collectCheckBox)
        assertTrue(first.likeCheckBox.isChecked)
        // Tapping both boxes on page 0 stores record 0 under each key.
        assertEquals(listOf(records[0]), stored("videoLike"))
        assertEquals(listOf(records[0]), stored("collection"))

        swipeTo(1)
        val second = holder(1)
        doubleTap(second.heartLayout)
        assertTrue(second.likeCheckBox.isChecked)
        // The newly liked record 1 goes in front of record 0.
        assertEquals(listOf(records[1], records[0]), stored("videoLike"))
        doubleTap(second.heartLayout)
        // A second double tap on a liked record neither unlikes it nor stores a duplicate.
        assertEquals(2, stored("videoLike").size)

        assertTrue(player(1).playWhenReady)
        // A single touch on the heart layout toggles playback: first pause, then resume.
        touch(second.heartLayout)
        StandIn.waitUntil { !player(1).playWhenReady }
        touch(second.heartLayout)
        StandIn.waitUntil { player(1).playWhenReady }

        // Tapping a checked like box unchecks it and removes only that record.
        tap(second.likeCheckBox)
        assertFalse(second.likeCheckBox.isChecked)
        assertEquals(listOf(records[0]), stored("videoLike"))
    }

    @Test
    fun downloadAndWallpaperButtonsFetchTheVideoIntoTheFilesDirAndListIt() {
        val first = open()
        val record = feed().records[0]
        // The saved file takes the last segment of the video URI as its name, for example
        // 1013.mp4.
        val file = File(activity.getExternalFilesDir(null), record.videoUri!!.substringAfterLast('/'))
        first.downloadButton.performClick()
        StandIn.waitUntil { stored("download").isNotEmpty() }
        assertEquals(listOf(record), stored("download"))
        assertEquals(file.path, stored("download")[0].localUri)
        assertTrue(file.length() > 0)
        assertEquals("视频下载完成,已储存至 ${file.path}", ShadowToast.getTextOfLatestToast())
        // Besides the files dir, the download is inserted into MediaStore's external video table.
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, shadowOf(activity.contentResolver).insertStatements.last().uri)

        first.shareButton.performClick()
        // The wallpaper flow shows its preparing toast at once, before any download finishes.
        assertEquals("正在准备壁纸", ShadowToast.getTextOfLatestToast())
        StandIn.waitUntil { stored("videoWallpaper").isNotEmpty() }
        assertEquals(listOf(file.path), stored("videoWallpaper").map { it.localUri })
        assertEquals(listOf(record), stored("download"))
        // The wallpaper entry reuses the downloaded file; the download list stays at one record
        // and only one more MediaStore insert is made.
        assertEquals(2, shadowOf(activity.contentResolver).insertStatements.size)
    }

    @Test
    fun theSavedPageAdvancesWhileTheServerHasMoreAndStartsOverAfterTheLast() {
        // Page 53 holds ids 1157 to 1159, and the saved page becomes 54.
        prefs().edit().putInt("small_video_page", 53).commit()
        val first = open()
        assertEquals(54, savedPage())
        val firstPlayer = first.playerView.player!!
        swipeTo(1)
        // A fourth item shows the next page was fetched and held a single record.
        StandIn.waitUntil { list.adapter!!.itemCount == 4 }
        // Two pages from the end the next (last) page is appended, and the page after it is 1 again.
        assertEquals(1160L, ids()[3])
        assertEquals(1, savedPage())
        // Appended, not reset: the first page, off screen but kept, is not recycled (which empties its player).
        assertEquals(1, firstPlayer.mediaItemCount)
    }

    @Test
    fun pagesSettlingTwiceBeforeTheAnswerAskForTheNextPageOnce() {
        // Page 54 returns the single record 1160, hence open(1).
        prefs().edit().putInt("small_video_page", 54).commit()
        open(1)
        // Two idle signals sent straight to the layout manager before the server answers must lead
        // to a single request.
        repeat(2) { feed().layoutManager.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE) }
        StandIn.waitUntil { ids().size == 4 }
        val end = System.currentTimeMillis() + 500
        // 500 ms of wall time gives a second request room to append, which the exact list below
        // would then catch.
        StandIn.waitUntil { System.currentTimeMillis() > end }
        assertEquals(listOf(1160L, 1001L, 1002L, 1003L), ids())
    }

    @Test
    fun withoutASavedPageTheFeedStartsAtARandomPageBelowFifty() {
        open()
        // Inverts the paging rule: id 1013 gives (1013 - 1001) / 3 + 1 = 5.
        val page = ((ids()[0]!! - 1001) / 3 + 1).toInt()
        assertTrue(page in 1..49)
        assertEquals(page + 1, savedPage())
    }

    @Test
    fun checkboxesSetByCodeStoreNothing() {
        // The stored like carries only the video URI of page 5's first record, yet binding checks
        // the box, so the match goes by that URI.
        val liked = Video.Record().apply { videoUri = "http://media.example/media/video/1013.mp4" }
        CollectionStore.save(RuntimeEnvironment.getApplication(), "videoLike", listOf(liked))
        prefs().edit().putInt("small_video_page", 5).commit()
        val first = open()
        // Binding checks the stored like without storing anything.
        assertTrue(first.likeCheckBox.isChecked)
        // Changes made by code, with no touch, must leave both stored lists untouched.
        first.likeCheckBox.isChecked = false
        first.collectCheckBox.isChecked = true
        assertEquals(listOf(liked), stored("videoLike"))
        assertTrue(stored("collection").isEmpty())
    }

    @Test
    fun aLoaderFolderPastTheLimitIsClearedAndItsRecordsForgetTheirFiles() {
        open()
        StandIn.waitUntil { feed().records.all { it.localUri != null } }
        val big = File(activity.getExternalFilesDir(null), "loader/big.mp4")
        // setLength makes a 1101 << 20 = 1,154,482,176 byte file without writing its bytes; the
        // test expects this to pass the loader folder's limit.
        RandomAccessFile(big, "rw").use { it.setLength(1101L shl 20) }
        // Swiping to the next page is what brings on the clearing.
        swipeTo(1)
        // Clearing runs beside the next page's load, so only the records loaded before it are sure to lose their files.
        StandIn.waitUntil { !big.exists() && feed().records.take(3).all { it.localUri == null } }
    }

    @Test
    fun failedDownloadsToastAndStoreNothing() {
        val first = open()
        // Binding a ServerSocket to port 0 and closing it yields a free port with nothing
        // listening, so downloads sent through it fail.
        System.setProperty("http.proxyPort", ServerSocket(0).use { it.localPort }.toString())
        first.downloadButton.performClick()
        StandIn.waitUntil { ShadowToast.getTextOfLatestToast() == "下载失败" }
        first.shareButton.performClick()
        // Three toasts: the download failure, then the wallpaper flow's preparing toast and its
        // own failure.
        StandIn.waitUntil { ShadowToast.shownToastCount() == 3 }
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast())
        assertTrue(stored("download").isEmpty())
        assertTrue(stored("videoWallpaper").isEmpty())
    }
}
