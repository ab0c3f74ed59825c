/*
 * Maps each kind to one click action on target: forwarding an agree click to MainActivity, adapter
 * back handling, opening search with a one-time report, clearing the search box, select-all on
 * three lists, switching to the collection tab, toggling edit mode in the wallpaper picker, and
 * confirming a ConfirmDialog. Whoever builds the listener pairs kind with target, and each branch
 * casts target, so a wrong pairing throws on click.
 */
package app.click

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.collection.App
import app.feed.VideoFeedAdapter
import app.feed2.CollectionFragment
import app.feed2.DownloadFragment
import app.feed2.FeedFragment
import app.feed2.HistoryFragment
import app.feed2.HistoryFragment2
import app.feed2.HomeFragment
import app.feed2.SearchFragment
import app.feed2.VideoPagerFragment
import app.feed2.VideoWallpaperPickerFragment
import app.logging.AppLog
import app.prefs.PrefsUtils
import com.cn.oblenex.qqq.other.vip.activity.MainActivity
import com.dralarel.qwq.video.v.sdk.R
import com.dralarel.qwq.video.v.sdk.widget.AutoHeightViewPager
import com.dralarel.qwq.video.v.sdk.widget.ConfirmDialog

/**
 * Kinds outside 0 to 8 reach the else branch and must come with a ConfirmDialog target.
 */
class FeedClickHandler(val target: Any, val kind: Int) : View.OnClickListener {

    companion object {
        private const val K_AGREE = 0
        private const val K_ADAPTER_CLICK = 1
        private const val K_OPEN_SEARCH = 2
        private const val K_CLEAR_QUERY = 3
        private const val K_SELECT_ALL_COLLECTION = 4
        private const val K_SELECT_ALL_DOWNLOAD = 5
        private const val K_SELECT_ALL_HISTORY = 6
        private const val K_OPEN_COLLECTION_TAB = 7
        private const val K_TOGGLE_EDIT_PICKER = 8
    }

    override fun onClick(v: android.view.View?) {
        when (kind) {
            K_AGREE -> {
                // v!! throws on a null view, unlike the other branches, which pass v on as
                // nullable.
                MainActivity.onAgreeClicked(target as MainActivity, v!!)
            }
            K_ADAPTER_CLICK -> {
                (target as VideoFeedAdapter).handleBackPressed()
            }
            K_OPEN_SEARCH -> {
                val fragment = target as HomeFragment
                // 首次点击输入框时上报一次
                val isFirstClick = PrefsUtils.get(App.getInstance().mContext, "video_inputbox_click", true)
                if (isFirstClick as Boolean) {
                    AppLog.info("xhReport", "video_inputbox_click")
                    PrefsUtils.put(App.getInstance().mContext, "video_inputbox_click", false)
                }
                (fragment.parentFragment as FeedFragment).requireView().findViewById<AutoHeightViewPager>(R.id.view_pager).currentItem = 1
            }
            K_CLEAR_QUERY -> {
                val fragment = target as SearchFragment
                // Clearing the Editable in place leaves the same text object attached to the
                // EditText instead of setting a new one.
                fragment.requireView().findViewById<EditText>(R.id.search_text).text.clear()
            }
            K_SELECT_ALL_COLLECTION -> {
                CollectionFragment.toggleSelectAll(target as CollectionFragment, v)
            }
            K_SELECT_ALL_DOWNLOAD -> {
                DownloadFragment.toggleSelectAll(target as DownloadFragment, v)
            }
            K_SELECT_ALL_HISTORY -> {
                HistoryFragment.toggleSelectAll(target as HistoryFragment, v)
            }
            K_OPEN_COLLECTION_TAB -> {
                val fragment = target as HistoryFragment2
                val pagerFragment = fragment.parentFragment as VideoPagerFragment
                (pagerFragment.getFragments()[2] as CollectionFragment).exitEditMode()
                // false switches the page without animation.
                pagerFragment.requireView().findViewById<AutoHeightViewPager>(R.id.view_pager).setCurrentItem(2, false)
            }
            K_TOGGLE_EDIT_PICKER -> {
                val fragment = target as VideoWallpaperPickerFragment
                fragment.adapter.editable = !fragment.adapter.editable
                fragment.adapter.notifyDataSetChanged()
                // The condition here is written without negation, but the result matches the
                // sibling toggles: 取消 while editable, 编辑 otherwise.
                fragment.requireView().findViewById<TextView>(R.id.edit).text = if (fragment.adapter.editable) "取消" else "编辑"
                fragment.requireView().findViewById<LinearLayout>(R.id.action).visibility = if (!fragment.adapter.editable) View.GONE else View.VISIBLE
            }
            else -> {
                ConfirmDialog.okClick(target as ConfirmDialog, v)
            }
        }
    }
}
