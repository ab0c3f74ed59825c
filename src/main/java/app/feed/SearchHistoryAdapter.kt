/*
 * Runs one RecyclerView in one of two modes fixed by isResult. In keyword mode the rows come from
 * the "searchHistory" preference, and a tap fills the EditText and calls
 * SearchFragment.performSearch. In result mode the rows are the shared records list plus one
 * footer. A record tap hands the record and the construction-time paging values to
 * FeedFragment.openRecord. A footer tap makes the same SearchFragment.onLoadMore call that the
 * search list's pull-up load-more makes.
 */
package app.feed

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.feed2.FeedFragment
import app.feed2.SearchFragment
import app.feed2.SearchHistoryToken
import app.prefs.PrefsUtils
import com.dralarel.qwq.video.v.sdk.R
import com.dralarel.qwq.video.v.sdk.api.Video
import com.dralarel.qwq.video.v.sdk.widget.AutoHeightViewPager
import com.google.gson.Gson
import com.scwang.smart.refresh.layout.SmartRefreshLayout

/**
 * The search page's list. Before a search (isResult false) it shows the stored keywords, newest
 * first, and tapping one searches it again. After a search it shows the result records, which open
 * on FeedFragment's record page, and a footer that loads the next page.
 */
class SearchHistoryAdapter(
    private val context: Context,
    private val fragment: SearchFragment,
    private val feedFragment: FeedFragment?,
    private val editText: EditText,
    private val records: MutableList<Video.Record>,
    private val hasMore: Boolean,
    private val page: Int,
    private val channelId: String,
    private val isResult: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_HISTORY = 0
        private const val TYPE_RECORD = 1
        private const val TYPE_FOOTER = 2
    }

    /**
     * Replaced as a whole by loadSearchHistory; stays empty in result mode.
     */
    private var history: MutableList<String> = mutableListOf()
    /**
     * Null until setRefreshLayout runs; until then a footer tap does nothing.
     */
    private var refreshLayout: SmartRefreshLayout? = null
    /**
     * Used here only to fill record rows. It reads the same records list, so a position means the
     * same record to both adapters.
     */
    private val rowBinder = VideoAdapter(context, null, null, records)

    init {
        loadSearchHistory()
        // SearchFragment appends the next pages to records; the footer is bound again so that it
        // shows whether more pages remain.
        registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                // After an insert the footer sits at index records.size, e.g. 10 records plus 10
                // appended puts it at 20. Rebinding it refreshes its text from fragment.hasMore.
                notifyItemChanged(records.size)
            }
        })
    }

    /** Reads the stored keywords again ("searchHistory", a JSON string list, newest first). */
    fun loadSearchHistory() {
        if (!isResult) {
            // The token supplies the generic list type that Gson needs; a missing key reads as
            // "[]", an empty list.
            history = Gson().fromJson(PrefsUtils.getString(context, "searchHistory", "[]"), SearchHistoryToken().type)
            notifyDataSetChanged()
        }
    }

    /** Results page through this layout; the keyword history has nothing to refresh or load. */
    fun setRefreshLayout(layout: SmartRefreshLayout) {
        refreshLayout = layout
        layout.setEnableRefresh(isResult)
        layout.setEnableLoadMore(isResult)
    }

    override fun getItemViewType(position: Int): Int {
        // With 3 records, positions 0 to 2 are records and position 3 is the footer.
        return if (!isResult) TYPE_HISTORY else if (position < records.size) TYPE_RECORD else TYPE_FOOTER
    }

    override fun getItemCount(): Int {
        // No results means no footer either, so an empty search shows an empty list.
        return if (!isResult) history.size else if (records.isEmpty()) 0 else records.size + 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Only record rows inflate item_video. Keyword and footer rows are plain TextViews with 12
        // dp padding, e.g. 24 px at density 2.
        val itemView = if (viewType == TYPE_RECORD) {
            LayoutInflater.from(context).inflate(R.layout.item_video, parent, false)
        } else {
            TextView(context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                val padding = (12 * resources.displayMetrics.density).toInt()
                setPadding(padding, padding, padding, padding)
                gravity = if (viewType == TYPE_FOOTER) Gravity.CENTER else Gravity.START
            }
        }
        return object : RecyclerView.ViewHolder(itemView) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            TYPE_HISTORY -> {
                val keyword = history[position]
                (holder.itemView as TextView).text = keyword
                holder.itemView.setOnClickListener {
                    editText.setText(keyword)
                    fragment.performSearch(keyword)
                }
            }
            TYPE_RECORD -> {
                val record = records[position]
                // The row's views are filled as the record lists fill item_video; the click is this page's own.
                rowBinder.onBindViewHolder(holder, position)
                holder.itemView.setOnClickListener {
                    // FeedFragment's page 2 plays the record; back returns to these results.
                    feedFragment?.openRecord(record, hasMore, page, channelId)
                    feedFragment?.view?.findViewById<AutoHeightViewPager>(R.id.view_pager)?.currentItem = 2
                }
            }
            else -> {
                (holder.itemView as TextView).text = if (fragment.hasMore) "加载更多" else "没有更多了"
                // The text reads fragment.hasMore at bind time, which is why the insert observer
                // rebinds this row.
                holder.itemView.setOnClickListener {
                    refreshLayout?.let { SearchFragment.onLoadMore(fragment, it) }
                }
            }
        }
    }
}
