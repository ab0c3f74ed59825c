/*
 * Dispatches clicks by kind to close MainActivity, delete selected items in the collection,
 * download or history lists through their static helpers, switch the pager to the download tab,
 * forward to the wallpaper picker's onSelectAllClick, or cancel a ConfirmDialog. The listener
 * holds no state except the target and kind it was built with, and each branch casts target to the
 * type its kind expects.
 */
package app.click

import android.view.View
import app.feed2.CollectionFragment
import app.feed2.DownloadFragment
import app.feed2.HistoryFragment
import app.feed2.HistoryFragment2
import app.feed2.VideoPagerFragment
import app.feed2.VideoWallpaperPickerFragment
import com.cn.oblenex.qqq.other.vip.activity.MainActivity
import com.dralarel.qwq.video.v.sdk.R
import com.dralarel.qwq.video.v.sdk.widget.AutoHeightViewPager
import com.dralarel.qwq.video.v.sdk.widget.ConfirmDialog

/**
 * 按 kind 分发点击事件的 OnClickListener。
 */
class MainClickHandler(val target: Any, val kind: Int) : View.OnClickListener {

    /**
     * Any kind outside 0 to 5 reaches the else branch, which needs a ConfirmDialog target.
     */
    companion object {
        private const val K_FINISH_MAIN = 0
        private const val K_DELETE_SELECTED = 1
        private const val K_DELETE_SELECTED2 = 2
        private const val K_DELETE_SELECTED3 = 3
        private const val K_OPEN_DOWNLOAD_TAB = 4
        private const val K_SHOW_CLEAR_CONFIRM = 5
    }

    override fun onClick(v: android.view.View?) {
        when (kind) {
            K_FINISH_MAIN -> {
                (target as MainActivity).finish()
            }
            K_DELETE_SELECTED -> {
                CollectionFragment.deleteSelected(target as CollectionFragment, v)
            }
            K_DELETE_SELECTED2 -> {
                DownloadFragment.deleteSelected(target as DownloadFragment, v)
            }
            K_DELETE_SELECTED3 -> {
                HistoryFragment.deleteSelected(target as HistoryFragment, v)
            }
            K_OPEN_DOWNLOAD_TAB -> {
                val fragment = target as HistoryFragment2
                val pagerFragment = fragment.parentFragment as VideoPagerFragment
                (pagerFragment.getFragments()[3] as DownloadFragment).exitEditMode()
                // false skips the page-change animation.
                pagerFragment.requireView().findViewById<AutoHeightViewPager>(R.id.view_pager).setCurrentItem(3, false)
            }
            K_SHOW_CLEAR_CONFIRM -> {
                (target as VideoWallpaperPickerFragment).onSelectAllClick(v)
            }
            else -> {
                ConfirmDialog.cancelClick(target as ConfirmDialog, v)
            }
        }
    }
}
