/*
 * Handles three unrelated buttons, picking the action by kind and casting target to the fragment
 * that action needs.
 */
package app.feed

import android.view.View
import app.feed2.FeedFragment
import app.feed2.HistoryFragment2
import app.feed2.SearchFragment
import app.feed2.VideoPagerFragment
import app.feed2.VideoWallpaperPickerFragment
import com.dralarel.qwq.video.v.sdk.R
import com.dralarel.qwq.video.v.sdk.widget.AutoHeightViewPager

/**
 * Click handler dispatching by kind: 1 the search page's back icon (FeedFragment.onBackPressed),
 * 2 the Mine home's wallpaper button (reloads page 4 and shows it), 3 the wallpaper list's delete button.
 */
class SearchClickListener(private val target: Any, private val kind: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (kind) {
            // The search fragment must sit inside a FeedFragment, or the cast throws.
            1 -> ((target as SearchFragment).parentFragment as FeedFragment).onBackPressed()
            2 -> {
                // Same as the other Mine home buttons: page 4 is reloaded, then shown without animation.
                val pagerFragment = (target as HistoryFragment2).parentFragment as VideoPagerFragment
                (pagerFragment.getFragments()[4] as VideoWallpaperPickerFragment).resetEditMode()
                // Index 4 must name the same page in getFragments() and in the pager; false
                // switches without the scroll animation.
                pagerFragment.requireView().findViewById<AutoHeightViewPager>(R.id.view_pager).setCurrentItem(4, false)
            }
            // The clicked view is passed on to onDeleteClick.
            3 -> (target as VideoWallpaperPickerFragment).onDeleteClick(v)
        }
    }
}
