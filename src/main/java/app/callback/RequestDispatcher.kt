/*
 * Answers a load-more on the record page's related list by asking RecordListFragment.loadRecords
 * for more records of the channel fixed at construction.
 */
package app.callback

import app.feed2.RecordListFragment
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener

/**
 * Load-more listener of the record page's related list; the kind picks the target's function.
 */
class RequestDispatcher(val target: Any, val channelId: String, val kind: Int) : OnLoadMoreListener {

    companion object {
        /**
         * Only kind 5 is matched; with any other kind onLoadMore does nothing.
         */
        private const val K_LOAD_MORE_RECORDS = 5
    }

    override fun onLoadMore(layout: RefreshLayout) {
        when (kind) {
            // refresh = true makes the page callback finish the load-more.
            K_LOAD_MORE_RECORDS -> (target as RecordListFragment).loadRecords(true, channelId, null)
        }
    }
}
