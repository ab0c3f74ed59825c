/*
 * Routes a collect-icon click to the handler its kind selects, passing the row's state along
 * unchanged.
 */
package app.collection

import android.view.View
import app.feed.VideoFeedAdapter
import com.dralarel.qwq.video.v.sdk.api.Video
import kotlin.jvm.internal.Ref

/**
 * Click handler of a collect icon, dispatching by kind: 1 is the channel feed row's collect toggle
 * (VideoFeedAdapter.toggleCollect) for the record it plays.
 */
class CollectionClickListener(
    private val isCollected: Ref.BooleanRef,
    private val videoCollection: MutableList<Video.Record>,
    private val record: Video.Record,
    private val itemView: View,
    private val kind: Int
) : View.OnClickListener {

    /**
     * isCollected is a mutable box that the code creating this listener also holds, so a toggle
     * made here is visible there; kinds other than 1 do nothing.
     */
    override fun onClick(v: View?) {
        when (kind) {
            1 -> VideoFeedAdapter.toggleCollect(isCollected, videoCollection, record, itemView)
        }
    }
}
