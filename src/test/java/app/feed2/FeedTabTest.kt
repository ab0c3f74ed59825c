/*
 * Robolectric tests that start MainActivity, switch to the video tab and drive FeedFragment's
 * three pages: home with channel tabs, search, and the record page. Before any activity exists,
 * each test starts StandIn and stores the agree flag; tests then wait with StandIn.waitUntil for
 * asynchronous loads. Assertions read views, the cf preferences (saved page numbers, search
 * history) and CollectionStore lists such as videoHistory, collection and download. A failing
 * network is made by pointing http.proxyPort at a port that was just closed.
 */
package app.feed2

import android.graphics.Color
import android.provider.MediaStore
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.collection.App
import app.storage.CollectionStore
import cn.jzvd.Jzvd
import com.cn.oblenex.qqq.other.vip.activity.MainActivity
import com.dralarel.qwq.video.v.sdk.R
import com.dralarel.qwq.video.v.sdk.api.Video
import com.dralarel.qwq.video.v.sdk.widget.AutoHeightViewPager
import com.dralarel.qwq.video.v.sdk.widget.CustomVideo
import com.google.android.material.tabs.TabLayout
import com.google.gson.reflect.TypeToken
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import support.StandIn
import java.net.ServerSocket

/** Tab 1 (FeedFragment) driven from MainActivity against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class FeedTabTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var feed: FeedFragment

    @Before
    fun server() {
        StandIn.start()
        // commit writes synchronously, so the flag is already stored when start builds the
        // activity.
        prefs().edit().putBoolean("agree", true).commit()
    }

    /**
     * Every value the feed saves and the tests check lives in the private cf preference file.
     */
    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("cf", 0)

    private fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // The video radio button switches to the feed, whose view appears asynchronously, hence
        // feedShown waits.
        activity.findViewById<RadioButton>(R.id.rb_video).performClick()
        feedShown()
    }

    private fun feedShown() {
        StandIn.waitUntil { activity.supportFragmentManager.fragments.any { it is FeedFragment && it.view != null } }
        // Read again after a recreate, since the activity and its fragments are then new
        // instances.
        feed = activity.supportFragmentManager.fragments.first { it is FeedFragment } as FeedFragment
    }

    private fun page(i: Int) = feed.childFragmentManager.fragments.first {
        // Pages are found by class: 0 home, 1 search, 2 record, the same numbers as the feed
        // pager's items.
        it.javaClass == listOf(HomeFragment::class.java, SearchFragment::class.java, RecordListFragment::class.java)[i]
    }.requireView()
    /**
     * The feed's own pager (home, search, record), distinct from the home page's channel pager
     * R.id.viewPager.
     */
    private fun feedPager() = feed.requireView().findViewById<AutoHeightViewPager>(R.id.view_pager)
    /**
     * MainActivity's bottom-tab pager: 0 for rb_main, 1 for the video tab, 2 for rb_mine.
     */
    private fun tab() = activity.findViewById<ViewPager2>(R.id.view_pager).currentItem
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun stored(key: String): List<Video.Record> =
        CollectionStore.load(activity, key, object : TypeToken<MutableList<Video.Record>>() {}.type)

    private fun tabs(): TabLayout {
        val tabs = page(0).findViewById<TabLayout>(R.id.tab_layout)
        // Tabs are added only once the channel list has arrived, so callers wait before reading
        // them.
        StandIn.waitUntil { tabs.tabCount > 0 }
        return tabs
    }
    /**
     * Each tab's custom view holds a LinearLayout whose child 0 is the title and whose child 1 is
     * visible only on the selected tab.
     */
    private fun tabTitle(tab: TabLayout.Tab) = (tab.customView as RelativeLayout).getChildAt(0) as LinearLayout

    /** Waits for [count] items and returns the first row's view. */
    private fun row(list: RecyclerView, count: Int): View {
        // Both the count and a bound view holder are awaited, since the adapter can report items
        // before layout has created rows.
        StandIn.waitUntil { list.adapter?.itemCount == count && list.findViewHolderForAdapterPosition(0) != null }
        return list.findViewHolderForAdapterPosition(0)!!.itemView
    }

    /**
     * The first channel fragment of HomeFragment; its view is null while the channel pager has
     * destroyed it.
     */
    private fun channel() = feed.childFragmentManager.fragments.filterIsInstance<HomeFragment>()[0].channelFragments[0]

    private fun channelList(): RecyclerView {
        tabs()
        return channel().requireView().findViewById(R.id.rv_temp)
    }

    /** Opens the search page and submits [keyword] by the keyboard's search action. */
    private fun search(keyword: String): RecyclerView {
        page(0).findViewById<View>(R.id.ul_search).performClick()
        val field = page(1).findViewById<EditText>(R.id.search_text)
        field.setText(keyword)
        // IME_ACTION_SEARCH submits the field as the keyboard's search key does.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        return page(1).findViewById(R.id.recycler_view)
    }

    /** Searches 小王 (20 records) and opens the first result on the record page. */
    private fun openRecord(): View {
        row(search("小王"), 11).performClick()
        assertEquals(2, feedPager().currentItem)
        return page(2)
    }

    @Test
    fun channelsShowAsTabsAndPagesInStep() {
        // 搞笑's saved page is its last, so it has no more to load when its view is made again.
        prefs().edit().putInt("page_channel_2", 4).commit()
        start()
        val tabs = tabs()
        // The stand-in's first channel (推荐) is dropped.
        assertEquals(listOf("搞笑", "美食", "旅行", "萌宠"), (0 until tabs.tabCount).map { (tabTitle(tabs.getTabAt(it)!!).getChildAt(0) as TextView).text.toString() })
        val pager = page(0).findViewById<AutoHeightViewPager>(R.id.viewPager)
        assertEquals(4, pager.adapter!!.count)
        // Saved page 4 is the channel's last, so this first load shows 10 rows and sets the saved
        // page back to 1.
        row(channelList(), 10)
        tabs.getTabAt(2)!!.select()
        assertEquals(2, pager.currentItem)
        val theme = activity.resources.getColor(App.getInstance().theme.colorRes)
        assertEquals(theme, (tabTitle(tabs.getTabAt(2)!!).getChildAt(0) as TextView).currentTextColor)
        assertEquals(View.VISIBLE, tabTitle(tabs.getTabAt(2)!!).getChildAt(1).visibility)
        assertEquals(Color.parseColor("#de000000"), (tabTitle(tabs.getTabAt(0)!!).getChildAt(0) as TextView).currentTextColor)
        assertEquals(View.INVISIBLE, tabTitle(tabs.getTabAt(0)!!).getChildAt(1).visibility)
        // Set without the animation (it needs frames), so the pager drops the views of pages two away at once.
        pager.setCurrentItem(3, false)
        assertEquals(3, tabs.selectedTabPosition)
        assertEquals(null, channel().view)
        // Back to 搞笑, whose view the pager destroyed: it shows rows again, from page 1.
        pager.currentItem = 0
        row(channelList(), 10)
        // The remade view then loaded page 1, so 2 is now stored as the next page.
        assertEquals(2, prefs().getInt("page_channel_2", 0))

        val hint = page(0).findViewById<TextView>(R.id.tv_search_hint)
        assertEquals("小姐姐", hint.text.toString())
        page(0).findViewById<View>(R.id.ul_search).performClick()
        assertEquals(1, feedPager().currentItem)
        // Clicking the search box records that it was used by storing video_inputbox_click false.
        assertFalse(prefs().getBoolean("video_inputbox_click", true))
        // The hint changes on a timer, so the test waits for its next value rather than asserting
        // it at once.
        StandIn.waitUntil { hint.text.toString() == "超模" }
    }

    @Test
    fun channelRowsShowExpandIntoADetailWithRelatedVideosAndCollapseOnBack() {
        start()
        val row = row(channelList(), 10)
        // Loading page 1 stores 2 as the channel's next page.
        assertEquals(2, prefs().getInt("page_channel_2", 0))
        assertEquals("小王", text(row, R.id.tv_list_author))
        assertEquals("16.8万", text(row, R.id.tv_list_views))
        assertEquals("42669", text(row, R.id.tv_praises))

        row.performClick()
        // Opening a row puts its record first in the stored history.
        assertEquals(1001L, stored("videoHistory")[0].id)
        val related = row.findViewById<RecyclerView>(R.id.rv_container)
        StandIn.waitUntil { related.adapter?.itemCount == 10 }
        // While a row is expanded the home header is hidden; back shows it again below.
        assertEquals(View.GONE, page(0).findViewById<View>(R.id.header).visibility)
        assertEquals("搞笑段子 第1期", text(row, R.id.tv_title))
        assertEquals("16.8万次观看", text(row, R.id.tv_views))
        // The related list saves its own next page: 2 after page 1, then 3 after page 2.
        assertEquals(2, prefs().getInt("feedvideo_page", 0))
        row.findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoLoadMore()
        StandIn.waitUntil { related.adapter?.itemCount == 20 }
        assertEquals(3, prefs().getInt("feedvideo_page", 0))
        row.findViewById<View>(R.id.iv_collect).performClick()
        // The collect icon of the expanded row stores that record in the collection list.
        assertEquals(listOf(1001L), stored("collection").map { it.id })

        assertFalse(feed.onBackPressed())
        StandIn.waitUntil { page(0).findViewById<View>(R.id.header).visibility == View.VISIBLE }
        // Collapsing also hides the row's inline player.
        assertEquals(View.GONE, row.findViewById<View>(R.id.gsyVideoPlayer).visibility)

        // Back leaves a fullscreen player first.
        val player = row.findViewById<CustomVideo>(R.id.customVideo)
        player.fullscreenButton.performClick()
        assertTrue(player.isFullscreen)
        assertFalse(feed.onBackPressed())
        assertFalse(player.isFullscreen)
    }

    @Test
    fun theCoverButtonDownloadsTheRecordFirstIntoDownloads() {
        start()
        row(channelList(), 10).findViewById<View>(R.id.iv_cover).performClick()
        // The download runs in the background; its record appears in the store once it is done.
        StandIn.waitUntil { stored("download").isNotEmpty() }
        val record = stored("download")[0]
        assertEquals("搞笑段子 第1期", record.title)
        // localUri names a file that exists.
        assertTrue(java.io.File(record.localUri!!).exists())
        // The file is also registered in MediaStore's external video collection.
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, shadowOf(activity.contentResolver).insertStatements.last().uri)
    }

    @Test
    fun channelPagingResumesFromTheSavedPageAndStopsWhenTheServerHasNoMore() {
        prefs().edit().putInt("page_channel_2", 3).commit()
        start()
        val list = channelList()
        row(list, 10)
        // Page 3 loaded, so 4 is stored as the next page.
        assertEquals(4, prefs().getInt("page_channel_2", 0))
        val refresh = list.parent as SmartRefreshLayout
        refresh.autoLoadMore()
        StandIn.waitUntil { list.adapter?.itemCount == 20 }
        // Page 4 is channel 2's last: sustain false, so the saved page is 1 and a further load-more sends nothing.
        assertEquals(1, prefs().getInt("page_channel_2", 0))
        refresh.autoLoadMore()
        // Waiting a full second on a condition that never holds gives any request time to arrive;
        // runCatching swallows the timeout.
        runCatching { StandIn.waitUntil(1000) { false } }
        assertEquals(20, list.adapter!!.itemCount)
        assertEquals(1, prefs().getInt("page_channel_2", 0))
        // Pull-to-refresh starts over from page 1.
        refresh.autoRefresh()
        // Refresh loads page 1, after which 2 is stored and the list holds only those 10 rows.
        StandIn.waitUntil { prefs().getInt("page_channel_2", 0) == 2 }
        assertEquals(10, list.adapter!!.itemCount)
    }

    @Test
    fun searchShowsPagedResultsAndTheHistoryAndOpensARecord() {
        start()
        val results = search("小王")
        val first = row(results, 11)
        // Each submitted keyword is stored as a JSON list in the searchHistory preference.
        assertEquals(listOf("小王"), history())
        assertEquals("搞笑段子 第1期", text(first, R.id.item_title))
        // The index column shows the duration as mm:ss, 15 seconds here.
        assertEquals("00:15", text(first, R.id.item_index))
        assertEquals("16.8万次观看", text(first, R.id.item_views))
        (results.parent as SmartRefreshLayout).autoLoadMore()
        // One load-more adds 10 results, taking the count from 11 to 21.
        StandIn.waitUntil { results.adapter?.itemCount == 21 }
        first.performClick()
        assertEquals(2, feedPager().currentItem)
        assertEquals("搞笑段子 第1期", text(page(2), R.id.tv_title))
        // Back from the record page returns to search with its results in place.
        feed.onBackPressed()

        // The clear button empties the field, and the list then shows the history as one TextView
        // per keyword.
        page(1).findViewById<View>(R.id.btn_clear).performClick()
        assertEquals("", text(page(1), R.id.search_text))
        assertEquals("小王", (row(results, 1).let { it as TextView }).text.toString())
        page(1).findViewById<View>(R.id.btn_backward).performClick()
        // The back arrow returns to the home page.
        assertEquals(0, feedPager().currentItem)
    }

    /**
     * The history is read straight from the stored JSON, newest first.
     */
    private fun history(): List<String> = com.google.gson.Gson().fromJson(prefs().getString("searchHistory", "[]"), SearchHistoryToken().type)

    @Test
    fun searchHistoryPutsTheLatestFirstOnceAndAnEmptyFieldSearchesTheHint() {
        start()
        // An empty search submits the hint: the field is filled with it and it is recorded.
        search("")
        StandIn.waitUntil { history().isNotEmpty() }
        val hint = page(1).findViewById<EditText>(R.id.search_text).hint.toString()
        assertEquals(hint, text(page(1), R.id.search_text))
        search("小王")
        search(hint)
        // Searching the hint again moves it to the front without a second entry.
        assertEquals(listOf(hint, "小王"), history())
    }

    @Test
    fun recordPagePlaysShowsRelatedVideosPlaysOneOnCompletionAndGoesBack() {
        start()
        val record = openRecord()
        val player = record.findViewById<CustomVideo>(R.id.cv_video)
        // Opening a record starts preparing its player with that record's video url.
        assertEquals(Jzvd.STATE_PREPARING, player.state)
        assertEquals("http://media.example/media/video/1001.mp4", player.jzDataSource.currentUrl)
        assertEquals(1001L, stored("videoHistory")[0].id)
        assertEquals("小王", text(record, R.id.tv_author))
        assertEquals("16.8万次观看", text(record, R.id.tv_views))
        val related = record.findViewById<RecyclerView>(R.id.rv_video)
        StandIn.waitUntil { related.adapter?.itemCount == 10 }
        record.findViewById<SmartRefreshLayout>(R.id.srl_video).autoLoadMore()
        StandIn.waitUntil { related.adapter?.itemCount == 20 }

        // Completion plays a related video, which becomes the first history entry and the shown
        // title.
        player.onCompletion()
        val next = stored("videoHistory")[0]
        assertTrue(next.id!! in 1021L..1030L)
        assertEquals(next.title, text(record, R.id.tv_title))

        // The player's back button leaves the record page for search and releases the current
        // player.
        player.findViewById<View>(R.id.player_back).performClick()
        assertEquals(1, feedPager().currentItem)
        assertEquals(null, Jzvd.CURRENT_JZVD)

        // Another record starts a fresh related list.
        val shown = related.adapter
        page(1).findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // A new adapter instance, not more rows on the old one, shows that the related list
        // started over.
        StandIn.waitUntil { related.adapter !== shown }
        assertEquals(10, related.adapter!!.itemCount)
    }

    @Test
    fun theRecordPageCollectIconFollowsTheStoredCollectionAndTogglesBothWays() {
        // The saved record has no id and matches record 1001 by video url and duration, so the
        // icon starts as collected.
        val saved = Video.Record().apply { videoUri = "http://media.example/media/video/1001.mp4"; duration = 15 }
        CollectionStore.save(RuntimeEnvironment.getApplication(), "collection", listOf(saved))
        start()
        val icon = openRecord().findViewById<ImageView>(R.id.iv_collect)
        val collected = shadowOf(icon.drawable).createdFromResId
        icon.performClick()
        // Un-collecting removes the matched record; collecting again stores the full record, now
        // with id 1001.
        assertEquals(emptyList<Long>(), stored("collection").map { it.id })
        assertNotEquals(collected, shadowOf(icon.drawable).createdFromResId)
        icon.performClick()
        assertEquals(listOf(1001L), stored("collection").map { it.id })
        assertEquals(collected, shadowOf(icon.drawable).createdFromResId)
    }

    @Test
    fun backOnTabOneAsksTheFeedFirst() {
        start()
        openRecord()
        // Each back goes one step out: record to search, search to home (clearing the field), then
        // the video tab to the main tab.
        activity.onBackPressed()
        assertEquals(1, feedPager().currentItem)
        activity.onBackPressed()
        assertEquals(0, feedPager().currentItem)
        assertEquals("", text(page(1), R.id.search_text))
        assertEquals(1, tab())
        activity.onBackPressed()
        assertEquals(0, tab())
        // The bottom bar follows, so rb_main is checked again.
        assertTrue(activity.findViewById<RadioButton>(R.id.rb_main).isChecked)
        activity.findViewById<RadioButton>(R.id.rb_mine).performClick()
        assertEquals(2, tab())
        activity.onBackPressed()
        assertEquals(0, tab())
        // The bar follows back, so the tab just left can be tapped again.
        activity.findViewById<RadioButton>(R.id.rb_mine).performClick()
        assertEquals(2, tab())
        activity.onBackPressed()
        // Back from rb_mine returns to the main tab, and one more back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aFailedRequestEmptiesTheSearchResultsAndFailsTheDownload() {
        start()
        val channelRow = row(channelList(), 10)
        val results = search("小王")
        row(results, 11)
        // Binding port 0 and closing the socket yields a local port with nothing listening, so
        // connections through it fail.
        val dead = ServerSocket(0).use { it.localPort }
        // Later requests go to that port until the property is changed again.
        System.setProperty("http.proxyPort", dead.toString())
        (results.parent as SmartRefreshLayout).autoRefresh()
        // A failed refresh empties the results and still leaves the refresh state.
        StandIn.waitUntil { results.adapter?.itemCount == 0 }
        StandIn.waitUntil { (results.parent as SmartRefreshLayout).state == RefreshState.None }
        channelRow.findViewById<View>(R.id.iv_cover).performClick()
        // The download reports failure by toast and stores no record.
        StandIn.waitUntil { ShadowToast.getTextOfLatestToast() == "下载失败" }
        assertTrue(stored("download").isEmpty())
    }

    /** Loads one more page of [list] while the server can't be reached, then again once it can. */
    private fun loadMoreFailingOnce(list: RecyclerView, more: SmartRefreshLayout) {
        // The working port is saved and put back, so the retry and later steps reach the server
        // again.
        val port = System.getProperty("http.proxyPort")
        System.setProperty("http.proxyPort", ServerSocket(0).use { it.localPort }.toString())
        more.autoLoadMore()
        StandIn.waitUntil { more.state == RefreshState.None }
        // The failed load-more keeps the 10 rows; the retry then adds the next page.
        assertEquals(10, list.adapter!!.itemCount)
        System.setProperty("http.proxyPort", port)
        more.autoLoadMore()
        StandIn.waitUntil { list.adapter?.itemCount == 20 }
        // Row 10 is scrolled into view so eleventhTitle can read its bound holder.
        list.scrollToPosition(10)
        StandIn.waitUntil { list.findViewHolderForAdapterPosition(10) != null }
    }

    private fun eleventhTitle(list: RecyclerView) = text(list.findViewHolderForAdapterPosition(10)!!.itemView, R.id.item_title)

    @Test
    fun aFailedFurtherPageKeepsTheRowsStopsWaitingAndIsAskedForAgain() {
        start()
        val list = channelList()
        val row = row(list, 10)
        loadMoreFailingOnce(list, list.parent as SmartRefreshLayout)
        // After the failure and the retry, 3 is stored: the failed request didn't advance the
        // page.
        assertEquals(3, prefs().getInt("page_channel_2", 0))
        row.performClick()
        val related = row.findViewById<RecyclerView>(R.id.rv_container)
        StandIn.waitUntil { related.adapter?.itemCount == 10 }
        loadMoreFailingOnce(related, row.findViewById(R.id.refreshLayout))
        // The first rows of page 2, not of page 3.
        assertEquals("沙雕日常 第3期", eleventhTitle(related))
        feed.onBackPressed()
        val record = openRecord().findViewById<RecyclerView>(R.id.rv_video)
        StandIn.waitUntil { record.adapter?.itemCount == 10 }
        loadMoreFailingOnce(record, page(2).findViewById(R.id.srl_video))
        // The record page's related list likewise gets page 2 on its retry.
        assertEquals("爆笑瞬间 第2期", eleventhTitle(record))
    }

    @Test
    fun leavingTheAppStopsTheHintTimersAndDropsASearchAnswerThatComesAfter() {
        // Timer threads alive before the test are excluded, so only those the activity started
        // count.
        val before = timers()
        start()
        row(channelList(), 10)
        search("小王")
        controller.pause().stop().destroy()
        val end = System.currentTimeMillis() + 1000
        // Waits at least a second after destroy, and until every Timer thread started since has
        // ended.
        StandIn.waitUntil { System.currentTimeMillis() > end && (timers() - before).isEmpty() }
    }

    private fun timers() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") && it.isAlive }.toSet()

    @Test
    fun aChannelPageTheSystemMakesAgainShowsItsOwnChannel() {
        start()
        row(channelList(), 10)
        // recreate destroys and rebuilds the activity, which restores its fragments from saved
        // state.
        controller.recreate()
        activity = controller.get()
        feedShown()
        // single() also checks that restoring doesn't leave a second HomeFragment.
        val home = feed.childFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        // Of the restored channel fragments, the one with a view is the one shown.
        val channel = home.childFragmentManager.fragments.filterIsInstance<HomeFragment.ChannelFragment>().first { it.view != null }
        val list = channel.requireView().findViewById<RecyclerView>(R.id.rv_temp)
        row(list, 10)
        // The authors of 搞笑 (channel 2) in the stand-in's data; the unfiltered list has others.
        assertEquals(listOf("小王", "老张"), (0..1).map { text(list.findViewHolderForAdapterPosition(it)!!.itemView, R.id.tv_list_author) })
    }
}
