package app.feed2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import app.feed.SearchHistoryAdapter
import app.logging.AppLog
import app.stats.VisitTask
import cn.jzvd.Jzvd
import com.dralarel.qwq.video.v.sdk.R
import com.dralarel.qwq.video.v.sdk.api.Video
import com.dralarel.qwq.video.v.sdk.widget.AutoHeightViewPager

/**
 * Main feed container fragment that hosts multiple pages.
 *
 * Provides:
 * - ViewPager container for different feed pages
 * - Back button handling with page navigation
 * - Page switching logic
 */
class FeedFragment : Fragment() {

    /** Pages shown in the ViewPager. */
    private val pages: List<BaseFragment> = listOf(HomeFragment(), SearchFragment().also { it.helper = this }, RecordListFragment())

    private var startTime = 0

    /**
     * Handle back button press based on current page.
     *
     * @return false if it moved back to an earlier page; otherwise the first page's answer, or true
     */
    fun onBackPressed() = when (requireView().findViewById<AutoHeightViewPager>(R.id.view_pager).currentItem) {
        // Indexes follow the order of pages: 0 home, 1 search, 2 record list. The casts below
        // depend on that order.
        0 -> pages[0].handleBackPressed()
        1 -> {
            // Search: clear input and reload history
            (pages[1] as SearchFragment).view?.findViewById<EditText>(R.id.search_text)?.setText("")
            ((pages[1] as SearchFragment).view?.findViewById<RecyclerView>(R.id.recycler_view)?.adapter as SearchHistoryAdapter?)?.loadSearchHistory()
            requireView().findViewById<AutoHeightViewPager>(R.id.view_pager).setCurrentItem(0)
            false
        }
        // All Jzvd players are released before leaving the record list, so playback does not
        // continue off screen.
        2 -> {
            // Stop video playback before switching
            (pages[2] as RecordListFragment)
            Jzvd.releaseAllVideos()
            requireView().findViewById<AutoHeightViewPager>(R.id.view_pager).setCurrentItem(1)
            false
        }
        else -> true
    }

    /** Pass a record to the record list page. */
    fun openRecord(record: Video.Record, jump: Boolean, position: Int, channelId: String) {
        ((pages[2] as RecordListFragment).bindRecord(0, record, jump, position, channelId))
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.layout_feed_page, container, false)
    }

    override fun setUserVisibleHint(z: Boolean) {
        super.setUserVisibleHint(z)
        AppLog.debug("FeedVideoFragment", z.toString())
        if (z) {
            // Seconds since the epoch, truncated to Int.
            startTime = (System.currentTimeMillis() / 1000).toInt()
            // Each call with z true starts a new thread.
            Thread(VisitTask.INSTANCE).start()
        } else {
            // Whole seconds since the last setUserVisibleHint(true). If false comes first, startTime is still 0
            // and the result is seconds since the epoch.
            val duration = (System.currentTimeMillis() / 1000).toInt() - startTime
            mapOf("time" to duration)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        with(requireView().findViewById<AutoHeightViewPager>(R.id.view_pager)) {
            // With three pages, a limit of 3 keeps every page alive, so switching back does not
            // recreate them.
            offscreenPageLimit = 3
            setSlide(false)
            adapter = object : FragmentPagerAdapter(this@FeedFragment.childFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                // Returns the pre-built instances, the same ones onBackPressed and openRecord cast
                // by index.
                override fun getItem(position: Int) = pages[position]
                override fun getCount() = pages.size
            }
            setCurrentItem(0)
        }
    }
}
