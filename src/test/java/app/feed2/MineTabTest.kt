/*
 * Drives the Mine tab of MainActivity under Robolectric as a user would, going through the
 * VideoPagerFragment's pages. Page 0 is the home page; pages 1 to 4 are the history, collection,
 * download and wallpaper lists described by Page. Page 5 plays regular records and page 6 plays
 * records whose isSmall is true. open() saves the given lists through CollectionStore before the
 * activity starts, clicks rb_mine and waits until every child fragment has a view. rows() forces a
 * layout so RecyclerView children can be read. stored() returns titles so order can be compared.
 */
package app.feed2

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.storage.CollectionStore
import com.cn.oblenex.qqq.other.vip.activity.AboutActivity
import com.cn.oblenex.qqq.other.vip.activity.MainActivity
import com.dralarel.qwq.video.v.sdk.R
import com.dralarel.qwq.video.v.sdk.api.Video
import com.dralarel.qwq.video.v.sdk.widget.AutoHeightViewPager
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import support.StandIn
import java.io.File
import java.time.Duration

/** Tab 2 (Mine): MainActivity → rb_mine → VideoPagerFragment pages 0–6, as a user runs them. */
@RunWith(RobolectricTestRunner::class)
class MineTabTest {
    /**
     * i is the pager index; key is the CollectionStore key; home is page 0's button that opens the
     * page; list, check, title and duration are the row views; all, delete and back are the page's
     * own controls.
     */
    private class Page(val i: Int, val key: String, val home: Int, val list: Int, val check: Int, val title: Int,
                       val duration: Int, val all: Int, val delete: Int, val back: Int)

    /**
     * Each list page names its views differently, so tests loop over these entries instead of
     * repeating ids.
     */
    private val pages = listOf(
        Page(1, "videoHistory", R.id.b_editBtn, R.id.history_list, R.id.check_icon, R.id.title_text, R.id.duration_text,
            R.id.select_all_button, R.id.delete_button, R.id.header_icon),
        Page(2, "collection", R.id.b_hotBtn, R.id.recyclerView, R.id.iv_selector, R.id.tv_title, R.id.tv_duration,
            R.id.tv_select_all, R.id.btn_select_all, R.id.back),
        Page(3, "download", R.id.b_menuBtn, R.id.list, R.id.checkbox, R.id.title, R.id.duration, R.id.select_all, R.id.delete, R.id.back),
        Page(4, "videoWallpaper", R.id.b_titleBtn, R.id.list, R.id.checkbox, R.id.title, R.id.duration, R.id.select_all, R.id.delete, R.id.back)
    )
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var mine: VideoPagerFragment
    /**
     * Reads the pager's current index, so it needs mine set by open().
     */
    private val current get() = mine.requireView().findViewById<AutoHeightViewPager>(R.id.view_pager).currentItem

    @Before
    fun server() {
        StandIn.start()
    }

    /** A record as the stand-in serves it. */
    private fun rec(id: Int, duration: Int = 15, small: Boolean? = null) = Video.Record().apply {
        this.id = id.toLong(); title = "猫咪睡觉 第${id}期"; author = "米粒"; views = 1018; praiseNum = 14640
        this.duration = duration; isSmall = small
        coverUri = "http://media.example/media/cover/$id.png"; authorHeadUri = "http://media.example/media/avatar/$id.png"
        videoUri = "http://media.example/media/video/$id.mp4"
    }

    /**
     * Keeps only titles, in stored order, so assertions compare readable lists.
     */
    private fun stored(key: String): List<String?> = CollectionStore.load<List<Video.Record>>(app, key,
        object : TypeToken<MutableList<Video.Record>>() {}.type).map { it.title }

    private fun open(vararg lists: Pair<String, List<Video.Record>>) {
        app.getSharedPreferences("cf", 0).edit().putBoolean("agree", true).commit()
        for ((k, v) in lists) CollectionStore.save(app, k, v)
        // The controller is kept so a test can pause, stop and destroy the activity.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        activity.findViewById<RadioButton>(R.id.rb_mine).performClick()
        StandIn.waitUntil {
            val f = activity.supportFragmentManager.fragments.firstOrNull { it is VideoPagerFragment } as VideoPagerFragment?
            f?.also { mine = it }?.getFragments()?.all { (it as Fragment).view != null } == true
        }
    }

    private fun page(i: Int) = (mine.getFragments()[i] as Fragment).requireView()
    private fun click(i: Int, id: Int) = page(i).findViewById<View>(id).performClick()
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun rows(i: Int, list: Int) = page(i).findViewById<RecyclerView>(list).run {
        // Under Robolectric the list is not laid out on its own; measuring and laying it out at
        // 720 × 4000 px creates the rows, so childCount holds only rows that fit.
        measure(0, 0); layout(0, 0, 720, 4000); (0 until childCount).map { getChildAt(it) }
    }
    private fun titles(p: Page) = rows(p.i, p.list).map { text(it, p.title) }

    @Test
    fun mineHomeShowsRecentHistoryAndItsButtonsOpenThePagesReloaded() {
        open("videoHistory" to listOf(rec(1), rec(2)))
        assertEquals(listOf("猫咪睡觉 第1期", "猫咪睡觉 第2期"), rows(0, R.id.b_recordList).map { text(it, R.id.r_recordTitle) })
        // Saved after open(), so each page shows rec(3) only if it reloads when entered.
        for (p in pages) CollectionStore.save(app, p.key, listOf(rec(3)))
        for (p in pages) {
            click(0, p.home)
            assertEquals(p.i, current)
            assertEquals(listOf("猫咪睡觉 第3期"), titles(p))
            click(p.i, p.back)
            assertEquals(0, current)
        }
        // The history list now holds only rec(3), so page 0 also reloads on return.
        rows(0, R.id.b_recordList).single().performClick()
        // A record with isSmall unset opens page 5.
        assertEquals(5, current)
        assertEquals("猫咪睡觉 第3期", text(page(5), R.id.tv_title))
        page(5).findViewById<View>(R.id.player_back).performClick()
        assertEquals(0, current)
        click(0, R.id.b_descBtn)
        assertEquals(AboutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        click(0, R.id.b_settingBtn)
        // The settings button finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun mineHomeHidesAnEmptyHistory() {
        open()
        assertEquals(View.GONE, page(0).findViewById<View>(R.id.b_recordList).visibility)
    }

    /** A list page: shown, edit mode, select one, delete (persisted, edit mode left), open a record, back. */
    private fun checkListPage(p: Page, first: Video.Record = rec(1)) {
        open(p.key to listOf(first, rec(2)))
        click(0, p.home)
        assertEquals(listOf("猫咪睡觉 第1期", "猫咪睡觉 第2期"), titles(p))
        click(p.i, R.id.edit)
        assertEquals("取消", text(page(p.i), R.id.edit))
        assertEquals(View.VISIBLE, page(p.i).findViewById<View>(R.id.action).visibility)
        // Delete stays disabled until a row is selected.
        assertFalse(page(p.i).findViewById<View>(p.delete).isEnabled)
        rows(p.i, p.list)[0].findViewById<View>(p.check).performClick()
        assertTrue(page(p.i).findViewById<View>(p.delete).isEnabled)
        click(p.i, p.delete)
        assertEquals(listOf("猫咪睡觉 第2期"), stored(p.key))
        assertEquals(listOf("猫咪睡觉 第2期"), titles(p))
        // Deleting leaves edit mode, restoring the edit label and hiding the action bar.
        assertEquals("编辑", text(page(p.i), R.id.edit))
        assertEquals(View.GONE, page(p.i).findViewById<View>(R.id.action).visibility)
        rows(p.i, p.list)[0].performClick()
        assertEquals(5, current)
        assertEquals("猫咪睡觉 第2期", text(page(5), R.id.tv_title))
        page(5).findViewById<View>(R.id.player_back).performClick()
        // Back from the player returns to the list it was opened from, not to page 0.
        assertEquals(p.i, current)
    }

    @Test
    fun historyList() = checkListPage(pages[0])

    @Test
    fun collectionList() = checkListPage(pages[1])

    @Test
    fun downloadListDeletesTheLocalFile() {
        val file = File(app.getExternalFilesDir(null), "1.mp4").apply { writeText("video") }
        checkListPage(pages[2], rec(1).apply { localUri = file.absolutePath })
        // Deleting a download record also deletes the file its localUri names.
        assertFalse(file.exists())
    }

    @Test
    fun wallpaperList() = checkListPage(pages[3])

    @Test
    fun selectAllLabelAndDeleteEnablingOnEveryListEmptyIncluded() {
        open(*pages.map { it.key to listOf(rec(1), rec(2)) }.toTypedArray())
        for (p in pages) {
            // The page view is taken once and reused; it exists before the page is opened.
            val v = page(p.i)
            click(0, p.home)
            click(p.i, R.id.edit)
            assertEquals("全选", text(v, p.all))
            click(p.i, p.all)
            assertEquals("取消全选", text(v, p.all))
            assertTrue(v.findViewById<View>(p.delete).isEnabled)
            click(p.i, p.all)
            assertEquals("全选", text(v, p.all))
            assertFalse(v.findViewById<View>(p.delete).isEnabled)
            click(p.i, p.all)
            click(p.i, p.delete)
            assertEquals(emptyList<String>(), stored(p.key))
            assertEquals(View.GONE, v.findViewById<View>(R.id.action).visibility)
            // With every record deleted the list shows one row that has no title view.
            assertEquals(null, rows(p.i, p.list).single().findViewById<View>(p.title))
            click(p.i, R.id.edit)
            click(p.i, p.all)
            // Select-all on an empty list must leave delete disabled.
            assertFalse(v.findViewById<View>(p.delete).isEnabled)
            click(p.i, p.back)
            assertEquals(0, current)
        }
    }

    @Test
    fun smallRecordsOpenThePlayerPageAndItsBackReturnsToTheirList() {
        // Each list holds a small rec(i) for its page index; history holds rec(1), which is why i
        // == 0 expects 1.
        open(*pages.map { it.key to listOf(rec(it.i, small = true)) }.toTypedArray())
        for ((i, list) in listOf(0 to R.id.b_recordList) + pages.map { it.i to it.list }) {
            if (i > 0) click(0, pages[i - 1].home)
            rows(i, list)[0].performClick()
            assertEquals(6, current)
            assertEquals(if (i == 0) "猫咪睡觉 第1期" else "猫咪睡觉 第${i}期", text(page(6), R.id.tvComment))
            click(6, R.id.iv_more)
            assertEquals(i, current)
            if (i > 0) click(i, pages[i - 1].back)
        }
    }

    @Test
    fun durationsShowAsMinutesOrHoursCappedAt99Hours() {
        // Durations 0, 59, 3600 and 360000 seconds; the last is 100 hours and is capped to
        // 99:59:59.
        val records = listOf(0, 59, 3600, 360000).mapIndexed { n, d -> rec(n + 1, d) }
        open(*pages.map { it.key to records }.toTypedArray())
        val shown = listOf("00:00", "00:59", "01:00:00", "99:59:59")
        assertEquals(shown, rows(0, R.id.b_recordList).map { text(it, R.id.r_recordTime) })
        for (p in pages) assertEquals(shown, rows(p.i, p.list).map { text(it, p.duration) })
    }

    private fun tap(v: View, at: Long) {
        v.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // The up event comes 50 ms after the down event, at 10,10 inside the view.
        v.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
    }

    @Test
    fun playerPagePlaysLikesCollectsPausesAndReleasesThePreviousPlayer() {
        val playable = StandIn.playable(app.cacheDir)
        open("videoHistory" to listOf(rec(1, small = true).apply { videoUri = playable }, rec(2, small = true)))
        // A like stored elsewhere (tab 0) after this page was made.
        CollectionStore.save(app, "videoLike", listOf(rec(9)))
        rows(0, R.id.b_recordList)[0].performClick()
        val v = page(6)
        val player = v.findViewById<PlayerView>(R.id.playerView).player as ExoPlayer
        assertEquals(playable, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.iv_cover).visibility)
        // Playing hides the cover.
        StandIn.waitUntil { v.findViewById<View>(R.id.iv_cover).visibility == View.GONE }
        // views 1018 shows as 1.0k and praiseNum 14640 as 14.6k.
        assertEquals(listOf("米粒", "猫咪睡觉 第1期", "1.0k", "14.6k"),
            listOf(R.id.tvShare, R.id.tvComment, R.id.btnLike, R.id.btnPlay).map { text(v, it) })
        val heart = v.findViewById<View>(R.id.doubleClickLayout)
        val now = SystemClock.uptimeMillis()
        tap(heart, now)
        // Two taps 150 ms apart form a double tap, which likes record 1.
        tap(heart, now + 150)
        // The new like goes first and the later-stored rec(9) is kept.
        assertEquals(listOf("猫咪睡觉 第1期", "猫咪睡觉 第9期"), stored("videoLike"))
        assertTrue(v.findViewById<CheckBox>(R.id.btnLike).isChecked)
        // isPressed is set first so the clicks count as a user's, since changes made by code store
        // nothing; like is undone and collect stores record 1.
        for (box in listOf(R.id.btnLike, R.id.btnPlay)) v.findViewById<CheckBox>(box).apply { isPressed = true; performClick() }
        assertEquals(listOf("猫咪睡觉 第9期"), stored("videoLike"))
        assertEquals(listOf("猫咪睡觉 第1期"), stored("collection"))
        // Idling 500 ms between taps keeps single taps from pairing into a double tap; each one
        // toggles playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        tap(heart, SystemClock.uptimeMillis())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertFalse(player.playWhenReady)
        tap(heart, SystemClock.uptimeMillis())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(player.playWhenReady)
        click(6, R.id.iv_more)
        assertEquals(0, current)
        // Leaving the player page pauses it.
        assertFalse(player.playWhenReady)
        rows(0, R.id.b_recordList)[1].performClick()
        assertNotSame(player, v.findViewById<PlayerView>(R.id.playerView).player)
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.iv_cover).visibility)
        // Opening another record gives the page a new player and shows the cover again, and the
        // old player's playback thread ends.
        StandIn.waitUntil { !player.playbackLooper.thread.isAlive }
    }

    @Test
    fun downloadAndSetAsWallpaperPutTheRecordFirst() {
        open("videoHistory" to listOf(rec(1, small = true)), "download" to listOf(rec(9)))
        rows(0, R.id.b_recordList)[0].performClick()
        click(6, R.id.tvOrder)
        // The new download goes ahead of the already stored rec(9).
        StandIn.waitUntil { stored("download").size == 2 }
        assertEquals(listOf("猫咪睡觉 第1期", "猫咪睡觉 第9期"), stored("download"))
        click(6, R.id.tvSetAll)
        StandIn.waitUntil { stored("videoWallpaper").isNotEmpty() }
        // Setting a wallpaper reuses the download without adding it again.
        assertEquals(listOf("猫咪睡觉 第1期", "猫咪睡觉 第9期"), stored("download"))
        assertEquals(listOf("猫咪睡觉 第1期"), stored("videoWallpaper"))
        assertTrue(File(app.getExternalFilesDir(null), "1.mp4").length() > 0)
    }

    @Test
    fun downloadsEndingAfterTheAppIsLeftAreStillListedAndThePlayerIsReleased() {
        open("videoHistory" to listOf(rec(1, small = true), rec(2, small = true)))
        rows(0, R.id.b_recordList)[0].performClick()
        click(6, R.id.tvOrder)
        click(6, R.id.iv_more)
        rows(0, R.id.b_recordList)[1].performClick()
        val player = page(6).findViewById<PlayerView>(R.id.playerView).player as ExoPlayer
        click(6, R.id.tvSetAll)
        // Both jobs were started before the activity is destroyed; they must still finish and
        // store their records.
        controller.pause().stop().destroy()
        StandIn.waitUntil { stored("videoWallpaper").isNotEmpty() && stored("download").size == 2 }
        assertEquals(listOf("猫咪睡觉 第2期"), stored("videoWallpaper"))
        // Compared as a set, since the two downloads may finish in either order.
        assertEquals(setOf("猫咪睡觉 第1期", "猫咪睡觉 第2期"), stored("download").toSet())
        StandIn.waitUntil { !player.playbackLooper.thread.isAlive }
    }

    @Test
    fun visibilityHintsWaitForTheViewAndThenShowTheStoredListAgain() {
        for (f in listOf(VideoFeedFragment(), HistoryFragment(), CollectionFragment(), DownloadFragment(), VideoPlayFragment())) {
            // These fragments are never attached; hint changes before a view exists must not fail.
            f.setUserVisibleHint(false)
            f.setUserVisibleHint(true)
        }
        open(*pages.map { it.key to listOf(rec(1)) }.toTypedArray())
        for (p in pages) CollectionStore.save(app, p.key, listOf(rec(2)))
        for (p in pages) {
            val f = mine.getFragments()[p.i] as Fragment
            // The wallpaper picker reloads on onHiddenChanged; the other pages reload on a visible
            // hint, each showing the newly stored rec(2).
            if (f is VideoWallpaperPickerFragment) f.onHiddenChanged(false) else f.setUserVisibleHint(true)
            assertEquals(listOf("猫咪睡觉 第2期"), titles(p))
        }
    }
}
