/*
 * Lets one listener class answer pull-to-refresh and load-more for both the channel list and the
 * search list. It picks the call by the kind fixed at construction and casts target to the
 * fragment that call needs.
 */
package app.callback

import app.feed2.HomeFragment
import app.feed2.SearchFragment
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

/**
 * Refresh and load-more listener of the channel and search lists. The kind picks the target's
 * function; kinds are counted per listener method.
 */
class CallbackDispatcher(val target: Any, val kind: Int) : OnRefreshListener, OnLoadMoreListener {

    /**
     * Kinds are compared only inside one method, so 2 means channel refresh in onRefresh but
     * search load-more in onLoadMore. A kind that matches nothing makes that method do nothing.
     */
    companion object {
        private const val K_LOAD_MORE_CHANNEL = 1
        private const val K_REFRESH_CHANNEL = 2
        private const val K_LOAD_MORE_SEARCH = 2
        private const val K_REFRESH_SEARCH = 3
    }

    override fun onRefresh(layout: RefreshLayout) {
        when (kind) {
            K_REFRESH_CHANNEL -> (target as HomeFragment.ChannelFragment).refresh()
            K_REFRESH_SEARCH -> SearchFragment.onRefresh(target as SearchFragment, layout)
        }
    }

    override fun onLoadMore(layout: RefreshLayout) {
        when (kind) {
            K_LOAD_MORE_CHANNEL -> (target as HomeFragment.ChannelFragment).loadVideos(false, true)
            K_LOAD_MORE_SEARCH -> SearchFragment.onLoadMore(target as SearchFragment, layout)
        }
    }
}
