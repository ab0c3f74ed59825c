/*
 * Dispatches clicks by kind to open a link held in a string resource, forward an AlertBuilder
 * negative button, or run back navigation for record, collection, download, history and
 * HistoryFragment2 pages. Back handling is passed upward: the fragment's parent decides what back
 * means, and in the else branch the Boolean returned by handleBackPress decides whether the
 * hosting activity closes.
 */
package app.click

import android.content.Intent
import android.net.Uri
import android.view.View
import app.dialog.AlertBuilder
import app.feed2.CollectionFragment
import app.feed2.DownloadFragment
import app.feed2.FeedFragment
import app.feed2.HistoryFragment
import app.feed2.HistoryFragment2
import app.feed2.RecordListFragment
import app.feed2.VideoPagerFragment
import cn.jzvd.Jzvd
import com.cn.oblenex.qqq.other.vip.activity.AboutActivity
import com.dralarel.qwq.video.v.sdk.R
import com.dralarel.qwq.video.v.sdk.widget.AutoHeightViewPager

/**
 * 按 kind 分发点击事件的 OnClickListener。
 */
class SettingsClickHandler(val target: Any, val kind: Int) : View.OnClickListener {

    /**
     * Kind values not listed here take the else branch with a HistoryFragment2 target.
     */
    companion object {
        private const val K_OPEN_LINK = 0
        private const val K_DIALOG_NEGATIVE = 1
        private const val K_PAGER_BACK = 2
        private const val K_COLLECTION_BACK = 3
        private const val K_DOWNLOAD_BACK = 4
        private const val K_HISTORY_BACK = 5
    }

    override fun onClick(v: View?) {
        when (kind) {
            K_OPEN_LINK -> {
                val activity = target as AboutActivity
                // Exceptions from parsing or starting the VIEW intent are swallowed, so when no
                // app can open the link the click has no effect.
                try {
                    val intent = Intent("android.intent.action.VIEW")
                    intent.data = Uri.parse(activity.getString(2131755183))
                    activity.startActivity(intent)
                } catch (e: Exception) {
                }
            }
            K_DIALOG_NEGATIVE -> {
                AlertBuilder.onNegativeClick(target as AlertBuilder, v)
            }
            K_PAGER_BACK -> {
                val fragment = target as RecordListFragment
                val parent = fragment.parentFragment
                if (parent is FeedFragment) {
                    // Under FeedFragment every Jzvd player is released before the feed pager
                    // returns to page 1; any parent other than the two checked leaves the click
                    // without effect.
                    Jzvd.releaseAllVideos()
                    parent.requireView().findViewById<AutoHeightViewPager>(R.id.view_pager).currentItem = 1
                } else if (parent is VideoPagerFragment) {
                    parent.handleBackPress()
                }
            }
            // The parent must be a VideoPagerFragment, or the cast throws.
            K_COLLECTION_BACK -> {
                val fragment = target as CollectionFragment
                (fragment.parentFragment as VideoPagerFragment).handleBackPress()
            }
            K_DOWNLOAD_BACK -> {
                val fragment = target as DownloadFragment
                (fragment.parentFragment as VideoPagerFragment).handleBackPress()
            }
            K_HISTORY_BACK -> {
                val fragment = target as HistoryFragment
                (fragment.parentFragment as VideoPagerFragment).handleBackPress()
            }
            else -> {
                val fragment = target as HistoryFragment2
                // 设置页已在首层时关闭所在 Activity
                if ((fragment.parentFragment as VideoPagerFragment).handleBackPress()) {
                    // The ?. call skips finish when the fragment no longer has an activity.
                    fragment.activity?.finish()
                }
            }
        }
    }
}
