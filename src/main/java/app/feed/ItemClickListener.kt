/*
 * Passes a record-row click, with its position and the clicked view, to the screen its kind
 * selects.
 */
package app.feed

import android.view.View
import app.feed2.HistoryFragment
import app.feed2.HistoryFragment2
import app.feed2.VideoWallpaperPickerFragment

/**
 * Row click of a record list, dispatching by kind: 1 the Mine home's history strip
 * (HistoryFragment2.handleItemClick), 2 the wallpaper list (VideoWallpaperPickerFragment.openRecord),
 * 3 the history list (HistoryFragment.HistoryAdapter.openRecord). Each opens the record on page 5 or 6.
 */
class ItemClickListener(
    private val first: Any,
    private val position: Int,
    private val second: Any,
    private val kind: Int
) : View.OnClickListener {

    /**
     * first and second swap roles by kind. For 1, first is the adapter and second the fragment;
     * for 2 and 3, first is the fragment and second the adapter. A mismatched pair throws
     * ClassCastException.
     */
    override fun onClick(v: View?) {
        when (kind) {
            1 -> HistoryFragment2.handleItemClick(first as HistoryFragment2.VideoAdapter, position, second as HistoryFragment2, v)
            2 -> VideoWallpaperPickerFragment.openRecord(
                first as VideoWallpaperPickerFragment, position, second as VideoWallpaperPickerFragment.RecordAdapter, v
            )
            3 -> (second as HistoryFragment.HistoryAdapter).openRecord(first as HistoryFragment, position, second, v)
        }
    }
}
