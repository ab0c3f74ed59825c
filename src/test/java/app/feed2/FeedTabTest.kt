package app.feed2

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.cn.oblenex.qqq.other.vip.activity.MainActivity
import com.dralarel.qwq.video.v.sdk.R
import com.dralarel.qwq.video.v.sdk.widget.AutoHeightViewPager
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import support.StandIn

@RunWith(RobolectricTestRunner::class)
class FeedTabTest {
    private lateinit var activity: MainActivity
    private lateinit var feed: FeedFragment

    @Before
    fun openTab1() {
        StandIn.start()
        RuntimeEnvironment.getApplication().getSharedPreferences("cf", 0).edit().putBoolean("agree", true).commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<RadioButton>(R.id.rb_video).performClick()
        StandIn.waitUntil { activity.supportFragmentManager.fragments.any { it is FeedFragment && it.view != null } }
        feed = activity.supportFragmentManager.fragments.first { it is FeedFragment } as FeedFragment
    }

    private fun page(i: Int) = feed.childFragmentManager.fragments.first {
        it.javaClass == listOf(HomeFragment::class.java, SearchFragment::class.java, RecordListFragment::class.java)[i]
    }
    private fun <T : View> home(id: Int) = page(0).requireView().findViewById<T>(id)
    private fun feedPager() = feed.requireView().findViewById<AutoHeightViewPager>(R.id.view_pager)

    private fun title(tab: TabLayout.Tab) = ((tab.customView as RelativeLayout).getChildAt(0) as LinearLayout)

    @Test
    fun channelsShowAsTabsAndPagesInStep() {
        val tabs = home<TabLayout>(R.id.tab_layout)
        StandIn.waitUntil { tabs.tabCount > 0 }
        assertEquals(listOf("搞笑", "美食", "旅行", "萌宠"), (0 until tabs.tabCount).map { (title(tabs.getTabAt(it)!!).getChildAt(0) as TextView).text.toString() })
        val pager = home<AutoHeightViewPager>(R.id.viewPager)
        assertEquals(4, pager.adapter!!.count)
        tabs.getTabAt(2)!!.select()
        assertEquals(2, pager.currentItem)
        assertEquals(View.VISIBLE, title(tabs.getTabAt(2)!!).getChildAt(1).visibility)
        assertEquals(View.INVISIBLE, title(tabs.getTabAt(0)!!).getChildAt(1).visibility)
        assertEquals(Color.parseColor("#de000000"), (title(tabs.getTabAt(0)!!).getChildAt(0) as TextView).currentTextColor)
        pager.currentItem = 3
        assertEquals(3, tabs.selectedTabPosition)
        val hint = home<TextView>(R.id.tv_search_hint)
        assertEquals("小姐姐", hint.text.toString())
        home<View>(R.id.ul_search).performClick()
        assertEquals(1, feedPager().currentItem)
        assertEquals(false, activity.getSharedPreferences("cf", 0).getBoolean("video_inputbox_click", true))
        StandIn.waitUntil { hint.text.toString() == "超模" }
    }
}
