/*
 * Sends an edit-mode check click for one row, with its holder and position, to the list its kind
 * selects.
 */
package app.feed

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.feed2.HistoryFragment
import app.feed2.VideoWallpaperPickerFragment

/**
 * Check icon of a record row in edit mode, dispatching by kind: 1 the wallpaper list
 * (VideoWallpaperPickerFragment.onItemToggle), 2 the history list (HistoryFragment.HistoryAdapter.toggleSelection).
 */
class ItemToggleClickListener(
    private val adapter: Any,
    private val position: Int,
    private val holder: RecyclerView.ViewHolder,
    private val fragment: Any,
    private val kind: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (kind) {
            1 -> VideoWallpaperPickerFragment.onItemToggle(
                adapter as VideoWallpaperPickerFragment.RecordAdapter, position, holder, fragment as VideoWallpaperPickerFragment, v
            )
            // Kind 2 calls the method on the adapter and also passes that adapter as its first
            // argument; wrongly typed arguments throw ClassCastException at the cast.
            2 -> (adapter as HistoryFragment.HistoryAdapter).toggleSelection(adapter, position, holder, fragment as HistoryFragment, v)
        }
    }
}
