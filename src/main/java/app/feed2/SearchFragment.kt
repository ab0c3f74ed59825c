/*
 * Search page that loads video results by keyword from APIManager one page at a time into a
 * RecyclerView, and keeps past keywords in preferences. performSearch resets the paging state
 * (hasMore, page, records, keyword), stores the keyword in the history and calls loadVideos.
 * Pull-to-refresh and load-more enter through the companion functions and share the same state.
 * loadVideos advances page when it sends a request, so a success with page 2 means the first page
 * arrived. A Timer started in onCreateView changes the search hint every five seconds until
 * onDestroyView cancels it.
 */
package app.feed2

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.DefaultItemAnimator
import app.callback.CallbackDispatcher
import app.click.AboutClickHandler
import app.click.FeedClickHandler
import app.collection.App
import app.feed.SearchClickListener
import app.feed.SearchHistoryAdapter
import app.prefs.PrefsUtils
import com.google.gson.Gson
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.dralarel.qwq.video.v.sdk.R
import com.dralarel.qwq.video.v.sdk.CustomLinearLayoutManager
import com.dralarel.qwq.video.v.sdk.api.APIManager
import com.dralarel.qwq.video.v.sdk.api.Video
import java.util.Timer
import java.util.TimerTask

class SearchFragment : BaseFragment() {

    companion object {
        /**
         * The page argument for adapters built over an empty list.
         */
        private const val UNSET_VALUE = 0

        // Pull to refresh: start over from the first page
        @JvmStatic
        fun onRefresh(fragment: SearchFragment, layout: RefreshLayout) {
            fragment.hasMore = true
            fragment.page = 1
            fragment.records.clear()
            // With refresh true, loadVideos ends the refresh animation on success or error; page
            // is 1, so a success builds a new adapter.
            fragment.loadVideos(true, false, fragment.keyword)
        }

        @JvmStatic
        fun onLoadMore(fragment: SearchFragment, layout: RefreshLayout) {
            fragment.loadVideos(false, true, fragment.keyword)
        }
    }

    /**
     * Shown in turn as the field's hint; submitting an empty field searches the hint showing at
     * that moment.
     */
    private val hotKeywords = listOf(
        "小姐姐",
        "超模",
        "美女",
        "时尚潮流",
        "车模",
        "写真",
        "删减片段",
        "主播",
        "搞笑",
        "综艺",
        "奇闻异事"
    )

    /**
     * Passed unchanged to every SearchHistoryAdapter; it may stay null.
     */
    var helper: FeedFragment? = null
    /**
     * Handler() binds to the looper of the thread that makes the fragment, so posted hint updates
     * run on that thread.
     */
    private val handler = Handler()
    private var inputMethodManager: InputMethodManager? = null
    private var searchTimer: Timer? = null
    /**
     * Counts hint changes; each tick shows index pageOffset % hotKeywords.size, so offset 12 with
     * 11 keywords shows index 1.
     */
    private var pageOffset = 0

    private lateinit var adapter: SearchHistoryAdapter
    /**
     * The next page to request, not the last one shown.
     */
    private var page = 1
    private var pageSize = 10

    /**
     * Copied from each response's sustain flag; once false, only a reset to true allows another
     * request.
     */
    internal var hasMore = true
    private var records: MutableList<Video.Record> = mutableListOf()
    private var keyword = ""

    /**
     * Always true, so the back press is left to the caller.
     */
    override fun handleBackPressed(): Boolean {
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // Placeholder over a throwaway EditText and an empty list, so the lateinit field holds a
        // value before the first result; it is not attached to the list here.
        adapter = SearchHistoryAdapter(
            requireContext(),
            this,
            helper,
            EditText(requireContext()),
            mutableListOf(),
            false,
            UNSET_VALUE,
            "",
            false
        )

        // Cancels any timer left from an earlier view, so only one timer changes the hint.
        searchTimer?.cancel()

        val timer = Timer()
        searchTimer = timer

        // Each new view starts the hint rotation again from the first keyword.
        pageOffset = 0

        // Posts the periodic update to the main thread every five seconds
        timer.schedule(object : TimerTask() {
            override fun run() {
                // The timer runs on its own thread, so the update is posted to the handler. The
                // safe calls skip ticks that come while no view exists.
                handler.post { view?.findViewById<EditText>(R.id.search_text)?.hint = hotKeywords[pageOffset++ % hotKeywords.size] }
            }
        }, 0, 5000)

        return inflater.inflate(R.layout.fragment_search, container, false)
    }
    /**
     * Cancelling here stops hint updates aimed at a view that is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // The timer is made again with the next view.
        searchTimer?.cancel()
    }

    /**
     * Hides the keyboard, resets paging and saves the keyword before the first page is asked for.
     * Searching "b" with stored history ["a","b"] saves ["b","a"], so each keyword is kept once,
     * newest first.
     */
    fun performSearch(key: String) {
        inputMethodManager?.hideSoftInputFromWindow(requireView().findViewById<EditText>(R.id.search_text).windowToken, 0)
        hasMore = true
        page = 1
        records.clear()
        keyword = key

        val searchStorageKey = "searchHistory"

        // A missing entry defaults to "[]", which parses to an empty list.
        val historyList = Gson().fromJson<MutableList<String>>(PrefsUtils.getString(requireActivity(), searchStorageKey, "[]"), SearchHistoryToken().type)

        // Move the keyword to the front of the stored history
        (historyList as MutableList<String>).remove(key)

        historyList.add(0, key)

        PrefsUtils.putString(requireContext(), searchStorageKey, Gson().toJson(historyList))

        // Both flags false: no animation is ended, and a failure swaps in an empty adapter.
        loadVideos(false, false, keyword)
    }
    

    /**
     * Asks for page number page with pageSize 10 and adds one to page at once. The two flags only
     * choose which SmartRefreshLayout animation to end. A success adds the new records to records.
     */
    fun loadVideos(refresh: Boolean, loadMore: Boolean, keyword: String) {
        // Nothing more to fetch: no request is sent, but a load-more animation must still be
        // ended.
        if (!hasMore) {
            if (loadMore)requireView().findViewById<SmartRefreshLayout>(R.id.refresh).finishLoadMore()
            return
        }

        APIManager(requireContext()).video(page++, pageSize, keyword, "", object : APIManager.Result<Video> {
            override fun success(data: Video) {
                // An answer that arrives after the view is gone has nothing to show.
                if (view == null) return
                // The row count before the append, used as the start of the inserted range.
                val size = records.size
                data as Video
                hasMore = data.sustain!!


                for (i in 0 until data.records!!.size) {
                    records.add(data.records!![i])
                }

                // First page: build a fresh adapter, later pages only append
                if (page == 2) {
                    // Gets the real search field, the records list, the sustain flag, the page
                    // after the increment and a final true; the empty adapters before any results
                    // pass false there.
                    adapter = SearchHistoryAdapter(
                        requireContext(),
                        this@SearchFragment,
                        helper,
                        requireView().findViewById(R.id.search_text),
                        records,
                        data.sustain!!,
                        page,
                        "",
                        true
                    )

                    adapter.setRefreshLayout(requireView().findViewById(R.id.refresh))

                    requireView().findViewById<RecyclerView>(R.id.recycler_view)?.adapter = adapter
                } else {
                    // Gets the old size and the number added. 10 records plus 10 more gives (10,
                    // 10).
                    adapter.notifyItemRangeInserted(size, records.size - size)
                }

                // Both flags false (from performSearch) leave the layout as it is.
                if (refresh)requireView().findViewById<SmartRefreshLayout>(R.id.refresh).finishRefresh()

                if (loadMore)requireView().findViewById<SmartRefreshLayout>(R.id.refresh).finishLoadMore()
            }

            // A failure steps page back, so the page is asked for again. A failed further page
            // keeps the rows shown; any other failure replaces the list with an empty adapter.
            // hasMore keeps its last value.
            override fun error() {
                if (view == null) return
                page--
                if (refresh)requireView().findViewById<SmartRefreshLayout>(R.id.refresh).finishRefresh()
                if (loadMore) {
                    requireView().findViewById<SmartRefreshLayout>(R.id.refresh).finishLoadMore()
                    return
                }
                val errorAdapter = SearchHistoryAdapter(
                    requireContext(),
                    this@SearchFragment,
                    helper,
                    requireView().findViewById(R.id.search_text),
                    mutableListOf(),
                    false,
                    UNSET_VALUE,
                    "",
                    true
                )

                errorAdapter.setRefreshLayout(requireView().findViewById(R.id.refresh))

                requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = errorAdapter
            }
        })
    }

    /**
     * Sets up the page once its view exists: the back icon from the app theme, the click handlers,
     * the list layout, an empty adapter linked to the refresh layout, and the listeners on the
     * search field.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.btn_backward).setImageResource(App.getInstance().theme.backIcon)

        requireView().findViewById<ImageView>(R.id.btn_backward).setOnClickListener(SearchClickListener(this, 1))

        requireView().findViewById<TextView>(R.id.btn_search).setOnClickListener(AboutClickHandler(this, 2))

        // Vertical and not reversed; the list is not fixed-size, since rows are added as pages
        // arrive.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = CustomLinearLayoutManager(activity, LinearLayout.VERTICAL, false)

        requireView().findViewById<RecyclerView>(R.id.recycler_view).setItemAnimator(DefaultItemAnimator())

        requireView().findViewById<RecyclerView>(R.id.recycler_view).setHasFixedSize(false)

        requireView().findViewById<RecyclerView>(R.id.recycler_view).overScrollMode = View.OVER_SCROLL_NEVER

        // Starts with an empty list and a final false, the same state a cleared field returns to.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter =

            SearchHistoryAdapter(
                requireContext(),
                this@SearchFragment,
                helper,
                requireView().findViewById(R.id.search_text),
                mutableListOf(),
                false,
                UNSET_VALUE,
                "",
                false
            ).apply { setRefreshLayout(requireView().findViewById(R.id.refresh)) }

        // Enter and IME actions go through SearchEditorActionListener, which calls performSearch.
        requireView().findViewById<EditText>(R.id.search_text).setOnEditorActionListener(SearchEditorActionListener(this))

        // Only the text after a change is used; the other two callbacks do nothing.
        requireView().findViewById<TextView>(R.id.search_text).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Cleared input goes back to the empty list and hides the clear button
                if (s?.isEmpty() == true) {
                    // Same reset as performSearch but with no request, so the next search starts
                    // at page 1.
                    hasMore = true
                    page = 1
                    records.clear()

                    requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter =

                        SearchHistoryAdapter(
                            requireContext(),
                            this@SearchFragment,
                            helper,
                            requireView().findViewById(R.id.search_text),
                            mutableListOf(),
                            false,
                            UNSET_VALUE,
                            "",
                            false
                        ).apply { setRefreshLayout(requireView().findViewById(R.id.refresh)) }

                    requireView().findViewById<ImageView>(R.id.btn_clear).visibility = View.GONE
                } else {
                    requireView().findViewById<ImageView>(R.id.btn_clear).visibility = View.VISIBLE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        // Hides the soft keyboard whenever the field loses focus.
        requireView().findViewById<EditText>(R.id.search_text).setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                inputMethodManager?.hideSoftInputFromWindow(requireView().findViewById<EditText>(R.id.search_text).windowToken, 0)
            }
        }

        requireView().findViewById<ImageView>(R.id.btn_clear).setOnClickListener(FeedClickHandler(this, 3))

        requireView().findViewById<SmartRefreshLayout>(R.id.refresh).setOnRefreshListener(CallbackDispatcher(this, 3))

        requireView().findViewById<SmartRefreshLayout>(R.id.refresh).setOnLoadMoreListener(CallbackDispatcher(this, 2))
    }
}
