/*
 * Runnable that clears every pending callback and message on the shared MainHandler, then has
 * VideoFeedAdapter recheck this holder.
 */
package app.feed

import androidx.recyclerview.widget.RecyclerView
import app.util.MainHandler

class DelayedHolderUpdate(
    val adapter: VideoFeedAdapter,
    val holder: RecyclerView.ViewHolder
) : Runnable {
    override fun run() {
        MainHandler.handler.removeCallbacksAndMessages(null)
        VideoFeedAdapter.recheckVisibility(adapter, holder)
    }
}
