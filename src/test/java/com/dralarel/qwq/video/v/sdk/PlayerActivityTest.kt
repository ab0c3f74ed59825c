/*
 * Tests PlayerActivity's paged video list: pages of ten rows, load-more appending to the same
 * adapter, a tapped row filling the detail views and starting the Jzvd player, collecting, and
 * recovery after a failed page. Requests are followed through the app's OkHttp log lines tagged
 * APP, and pagesAskedFor reads the args.page of each GET from them. The failure test breaks the
 * network by pointing http.proxyPort at a free port, then calls StandIn.start() again so later
 * loads succeed.
 */
package com.dralarel.qwq.video.v.sdk

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.storage.CollectionStore
import cn.jzvd.Jzvd
import com.dralarel.qwq.video.v.sdk.api.Video
import com.dralarel.qwq.video.v.sdk.widget.CustomVideo
import com.google.gson.reflect.TypeToken
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import support.StandIn
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    @Test
    fun loadsPagesOfTenFromTheStoredPageAndPlaysATappedRow() {
        StandIn.start()
        val app = RuntimeEnvironment.getApplication()
        // Committed before the activity is built, so its first load already starts from the stored
        // page 2.
        app.getSharedPreferences("cf", 0).edit().putInt("player_page", 2).commit()
        val controller = Robolectric.buildActivity(PlayerActivity::class.java).setup()
        val activity = controller.get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_video)
        // Each page adds ten rows, so 10 and then 20 show one page loaded and one more appended.
        StandIn.waitUntil { list.adapter?.itemCount == 10 }
        activity.findViewById<SmartRefreshLayout>(R.id.srl_video).autoLoadMore()
        StandIn.waitUntil { list.adapter?.itemCount == 20 }
        // measure(0, 0) passes UNSPECIFIED specs; the 4000-pixel-tall layout creates rows, so that
        // getChildAt(0) exists.
        list.measure(0, 0); list.layout(0, 0, 720, 4000)
        list.getChildAt(0).performClick()
        assertEquals(listOf("古镇漫游 第1期", "大刘", "61.2万次观看"),
            listOf(R.id.tv_title, R.id.tv_author, R.id.tv_views).map { activity.findViewById<TextView>(it).text.toString() })
        val player = activity.findViewById<CustomVideo>(R.id.cv_video)
        // The tapped record's video is now the Jzvd player's source, and that player is the
        // current Jzvd.
        assertEquals("http://media.example/media/video/1011.mp4", player.jzDataSource.currentUrl.toString())
        assertSame(player, Jzvd.CURRENT_JZVD)
        // Collecting the shown record stores it under "collection" in CollectionStore.
        activity.findViewById<View>(R.id.iv_collect).performClick()
        val collection: List<Video.Record> = CollectionStore.load(app, "collection", object : TypeToken<MutableList<Video.Record>>() {}.type)
        assertEquals(listOf("古镇漫游 第1期"), collection.map { it.title })
        // Pausing the activity must clear Jzvd.CURRENT_JZVD, so no player stays current once the
        // screen is paused.
        controller.pause()
        assertNull(Jzvd.CURRENT_JZVD)
    }

    /** Opens PlayerActivity on page 1 and waits for its first ten rows. */
    private fun open(): PlayerActivity {
        StandIn.start()
        val activity = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        StandIn.waitUntil { activity.findViewById<RecyclerView>(R.id.rv_video).adapter?.itemCount == 10 }
        return activity
    }

    @Test
    fun loadingMoreAddsRowsToTheSameAdapter() {
        val activity = open()
        val list = activity.findViewById<RecyclerView>(R.id.rv_video)
        val first = list.adapter!!
        activity.findViewById<SmartRefreshLayout>(R.id.srl_video).autoLoadMore()
        StandIn.waitUntil { first.itemCount == 20 }
        // Same instance: later pages are appended to the existing adapter instead of a new adapter
        // being set.
        assertSame(first, list.adapter)
    }

    @Test
    fun aFailedLaterPageKeepsTheShownRowsAndEndsTheLoad() {
        val activity = open()
        val refresh = activity.findViewById<SmartRefreshLayout>(R.id.srl_video)
        // ServerSocket(0) takes a free port and use closes it at once, so nothing listens there,
        // and requests sent through that proxy port fail to connect.
        System.setProperty("http.proxyPort", ServerSocket(0).use { it.localPort }.toString())
        refresh.autoLoadMore()
        // the request can fail and end the load within one step of the wait, so wait for it being sent
        StandIn.waitUntil { pagesAskedFor().lastOrNull() == "2" }
        // RefreshState.None means this load-more has ended, here with a failure.
        StandIn.waitUntil { refresh.state == RefreshState.None }
        val list = activity.findViewById<RecyclerView>(R.id.rv_video)
        // The ten rows of page 1 stay shown.
        assertEquals(10, list.adapter?.itemCount)
        // loading more once the network is back asks for the page that failed
        StandIn.start()
        // StandIn.start() above lets requests through again.
        refresh.autoLoadMore()
        StandIn.waitUntil { list.adapter?.itemCount == 20 }
        // The later request still asks for page 2, so the failed page was never counted as loaded.
        assertEquals("2", pagesAskedFor().last())
    }

    /** The pages that the app's requests asked for, in order, as its HTTP log shows them. */
    private fun pagesAskedFor() = ShadowLog.getLogsForTag("APP").map { it.msg }.filter { it.startsWith("[OkHttp------] --> GET ") }
        .map { it.substringAfter("--> GET ").substringBefore(' ').toHttpUrl().queryParameter("args.page") }
}
