/*
 * Hosts seven child pages in a pager built on fixed instances, and routes back presses, visibility
 * changes and resume calls to whichever page is current. The list order is the page index, and
 * handleBackPress depends on it. Page 0 is the home history page, pages 1 to 4 return to it, and
 * pages 5 and 6 jump to a position their own fragment reports. Page changes are slowed by swapping
 * the pager's private scroller through reflection.
 */
package app.feed2

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import cn.jzvd.Jzvd
import com.dralarel.qwq.video.v.sdk.R
import com.dralarel.qwq.video.v.sdk.api.IResume
import com.dralarel.qwq.video.v.sdk.widget.AutoHeightViewPager
import java.lang.reflect.Field

class VideoPagerFragment : Fragment(), IResume {

    /**
     * Built once per host instance; the adapter hands out these same objects, so each cast by
     * index below matches the class listed here.
     */
    private val fragments = listOf(
        HistoryFragment2().apply { setLayoutVisible(true) },
        HistoryFragment(),
        CollectionFragment(),
        DownloadFragment(),
        VideoWallpaperPickerFragment(),
        RecordListFragment(),
        VideoPlayFragment()
    )

    /**
     * Only the current page is told of the change; the others are not notified.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        val viewPager = view?.findViewById<AutoHeightViewPager>(R.id.view_pager)
        if (viewPager != null) {
            val current = fragments[viewPager.currentItem] as Fragment?
            current?.onHiddenChanged(hidden)
        }
        // 显示时释放 Jzvd
        if (!hidden) {
            val recordListFragment = fragments[5] as RecordListFragment
            // Stops every Jzvd player whenever this host becomes visible again.
            Jzvd.releaseAllVideos()
        }

    }

    fun getFragments(): List<Any> {
        return fragments
    }

    /**
     * 收藏、历史记录、下载  
     */
    fun handleBackPress(): Boolean {
        // Returns true only on page 0. Every other page is navigated away from here and the method
        // returns false, as does an index with no branch.
        val viewPager = requireView().findViewById<AutoHeightViewPager>(R.id.view_pager)
        viewPager.currentItem.also {
            when (it) {
                0 -> {
                    return true
                }

                1 -> {
                    val historyFragment = fragments[1] as HistoryFragment
                    // Pages 1 to 4 each reset their own state first, then jump to page 0 without
                    // animation and reload its history.
                    historyFragment.setupList()
                    viewPager.setCurrentItem(0, false)
                    val historyFragment2 = fragments[0] as HistoryFragment2
                    historyFragment2.loadHistory()

                }

                2 -> {

                    val collectionFragment = fragments[2] as CollectionFragment
                    collectionFragment.exitEditMode()
                    viewPager.setCurrentItem(0, false)
                    val historyFragment2 = fragments[0] as HistoryFragment2
                    historyFragment2.loadHistory()
                }

                3 -> {

                    val downloadFragment = fragments[3] as DownloadFragment
                    downloadFragment.exitEditMode()
                    viewPager.setCurrentItem(0, false)
                    val historyFragment2 = fragments[0] as HistoryFragment2
                    historyFragment2.loadHistory()
                }

                4 -> {

                    val videoWallpaperPickerFragment = fragments[4] as VideoWallpaperPickerFragment
                    videoWallpaperPickerFragment.resetEditMode()
                    viewPager.setCurrentItem(0, false)
                    val historyFragment2 = fragments[0] as HistoryFragment2
                    historyFragment2.loadHistory()
                }

                5 -> {

                    val recordListFragment = fragments[5] as RecordListFragment
                    Jzvd.releaseAllVideos()
                    // The value from getPosition is taken as a page index of this pager.
                    viewPager.setCurrentItem(recordListFragment.getPosition(), false)
                }

                6 -> {

                    val videoPlayFragment = fragments[6] as VideoPlayFragment
                    videoPlayFragment.pausePlayer()
                    viewPager.setCurrentItem(videoPlayFragment.currentPosition, false)
                }

            }
            return false
        }
    }

    fun setHomeVisible(isVisible: Boolean) {
        val historyFragment2 = fragments[0] as HistoryFragment2
        historyFragment2.setLayoutVisible(isVisible)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_video_pager, container, false)

    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onDestroy() {
        super.onDestroy()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The swap below replaces ViewPager's private mScroller field, so every page change runs
        // for a fixed 1000 ms. If the field lookup or set fails, the error is printed and the
        // default scroller stays.
        val scroller: FixedSpeedScroller = FixedSpeedScroller(context)

        val mField: Field
        val viewPager = requireView().findViewById<AutoHeightViewPager>(R.id.view_pager)

        try {
            mField = ViewPager::class.java.getDeclaredField("mScroller")
            mField.isAccessible = true
            mField.set(viewPager, scroller)
        } catch (e: Exception) {
            e.printStackTrace()
        }


        // A limit of 7 on each side covers all seven pages, so no page is torn down when it leaves
        // the screen.
        viewPager.offscreenPageLimit = 7
        viewPager.setSlide(false)

        try {
            // getDeclaredField looks only at fields AutoHeightViewPager itself declares, not
            // inherited ones; any exception here is printed and skipped.
            val e = AutoHeightViewPager::class.java.getDeclaredField("mScroller")
            e.isAccessible = true
            val animator = DurationScroller(
                viewPager.context,
                AccelerateInterpolator()
            )
            e.set(view, animator)
            // Order against the set call does not matter, because startScroll reads the duration
            // field on each call, here 5000 ms.
            animator.setDuration(5000)

        } catch (e: Exception) {
            e.printStackTrace()
        }
        // getItem returns the prebuilt instances rather than creating new ones. With
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the shown page reaches the resumed state.
        viewPager.adapter = object : FragmentPagerAdapter(
            childFragmentManager,
            FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        ) {
            override fun getItem(position: Int): Fragment {
                return fragments[position] as Fragment
            }

            override fun getCount(): Int = fragments.size
        }
    }

    /**
     * Scroller whose length comes from its own duration field, 1200 ms until setDuration is
     * called; both startScroll overloads ignore any duration passed in.
     */
    inner class DurationScroller(context: Context, interpolator: Interpolator?) :
        Scroller(context, interpolator) {
        private var duration: Int = 1200
        fun setDuration(duration: Int) {
            this.duration = duration
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            super.startScroll(startX, startY, dx, dy, duration)
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, this.duration)
        }
    }

    // 定义固定速度的滚动器  
    class FixedSpeedScroller(context: Context?) : Scroller(context) {
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // 当调用页面切换等方法时，mDuration会被固定滚动时间
            super.startScroll(startX, startY, dx, dy, 1000)
        }

        /**
         * The four-argument overload is pinned to the same 1000 ms.
         */
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            super.startScroll(startX, startY, dx, dy, 1000)
        }
    }


    override fun resume() {
        val viewPager = requireView().findViewById<AutoHeightViewPager>(R.id.view_pager)
        // Requires the view to exist and the current page to implement IResume; a non-null page
        // that does not implement it makes this cast throw.
        val currentFragment = fragments[viewPager.currentItem] as IResume?
        currentFragment?.resume()
    }
}
