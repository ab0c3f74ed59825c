/*
 * Dispatches a click by kind to one of eight actions on target: opening a link held in a string
 * resource, forwarding a dialog's positive button, toggling edit mode on the collection, download
 * or history lists, switching the pager to the history tab, or back handling for the wallpaper
 * picker and the play fragment. Each branch casts target to the type it needs, so the caller must
 * pair kind and target. The three edit toggles share one pattern: flip the adapter flag, redraw
 * the list, then set the button label and the action bar visibility from the new flag.
 */
package app.click

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.dialog.AlertBuilder
import app.feed2.CollectionFragment
import app.feed2.DownloadFragment
import app.feed2.FeedFragment
import app.feed2.HistoryFragment
import app.feed2.HistoryFragment2
import app.feed2.VideoPagerFragment
import app.feed2.VideoPlayFragment
import app.feed2.VideoWallpaperPickerFragment
import com.cn.oblenex.qqq.other.vip.activity.AboutActivity
import com.dralarel.qwq.video.v.sdk.R
import com.dralarel.qwq.video.v.sdk.widget.AutoHeightViewPager

/**
 * 按 kind 分发点击事件的 OnClickListener。
 */
class EditModeClickHandler(val target: Any, val kind: Int) : View.OnClickListener {

    /**
     * Kinds outside 0 to 6 reach the else branch, which casts target to VideoPlayFragment.
     */
    companion object {
        private const val K_OPEN_LINK = 0
        private const val K_DIALOG_POSITIVE = 1
        private const val K_TOGGLE_EDIT_COLLECTION = 2
        private const val K_TOGGLE_EDIT_DOWNLOAD = 3
        private const val K_TOGGLE_EDIT_HISTORY = 4
        private const val K_OPEN_HISTORY_TAB = 5
        private const val K_PICKER_BACK = 6
    }

    override fun onClick(v: View?) {
        when (kind) {
            K_OPEN_LINK -> {
                val activity = target as AboutActivity
                // Any exception from parsing or starting the VIEW intent, such as no app able to
                // handle it, is swallowed, so the click does nothing instead of crashing.
                try {
                    val intent = Intent("android.intent.action.VIEW")
                    intent.data = Uri.parse(activity.getString(2131755207))
                    activity.startActivity(intent)
                } catch (e: Exception) {
                }
            }
            K_DIALOG_POSITIVE -> {
                AlertBuilder.onPositiveClick(target as AlertBuilder, v)
            }
            K_TOGGLE_EDIT_COLLECTION -> {
                val fragment = target as CollectionFragment
                // The flag is read again after being set, so the label and bar follow the new
                // state: turning editing on shows 取消 and makes the action bar VISIBLE, and turning
                // it off shows 编辑 and hides the bar with GONE.
                fragment.adapter.setEditMode(!fragment.adapter.isEditMode())
                // notifyDataSetChanged redraws every row so each item can change its look for the
                // new edit state.
                fragment.adapter.notifyDataSetChanged()
                fragment.requireView().findViewById<TextView>(R.id.edit).text = if (!fragment.adapter.isEditMode()) "编辑" else "取消"
                fragment.requireView().findViewById<LinearLayout>(R.id.action).visibility = if (!fragment.adapter.isEditMode()) View.GONE else View.VISIBLE
            }
            K_TOGGLE_EDIT_DOWNLOAD -> {
                val fragment = target as DownloadFragment
                fragment.adapter.isEditable = !fragment.adapter.isEditable
                fragment.adapter.notifyDataSetChanged()
                fragment.requireView().findViewById<TextView>(R.id.edit).text = if (!fragment.adapter.isEditable) "编辑" else "取消"
                fragment.requireView().findViewById<LinearLayout>(R.id.action).visibility = if (!fragment.adapter.isEditable) View.GONE else View.VISIBLE
            }
            K_TOGGLE_EDIT_HISTORY -> {
                val fragment = target as HistoryFragment
                fragment.adapter.editable = !fragment.adapter.editable
                fragment.adapter.notifyDataSetChanged()
                fragment.requireView().findViewById<TextView>(R.id.edit).text = if (!fragment.adapter.editable) "编辑" else "取消"
                fragment.requireView().findViewById<LinearLayout>(R.id.action).visibility = if (!fragment.adapter.editable) View.GONE else View.VISIBLE
            }
            K_OPEN_HISTORY_TAB -> {
                val fragment = target as HistoryFragment2
                val pagerFragment = fragment.parentFragment as VideoPagerFragment
                (pagerFragment.getFragments()[1] as HistoryFragment).setupList()
                // Passing false moves to page 1 at once, without the scroll animation.
                pagerFragment.requireView().findViewById<AutoHeightViewPager>(R.id.view_pager).setCurrentItem(1, false)
            }
            K_PICKER_BACK -> {
                val fragment = target as VideoWallpaperPickerFragment
                (fragment.parentFragment as VideoPagerFragment).handleBackPress()
            }
            else -> {
                val fragment = target as VideoPlayFragment
                val parent = fragment.parentFragment
                // Under FeedFragment the player is paused and the feed pager returns to page 1;
                // under VideoPagerFragment the pager handles back itself; with any other parent
                // the click does nothing.
                if (parent is FeedFragment) {
                    fragment.pausePlayer()
                    parent.requireView().findViewById<AutoHeightViewPager>(R.id.view_pager).currentItem = 1
                } else if (parent is VideoPagerFragment) {
                    parent.handleBackPress()
                }
            }
        }
    }
}
