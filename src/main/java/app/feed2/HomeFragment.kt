/*
 * Shows a search bar whose hint text cycles every five seconds, a scrollable tab strip, and a
 * pager with one ChannelFragment per channel. On view creation it sets up the tabs and pager and
 * links them both ways. It then asks APIManager for the channel list and, on success, builds a
 * custom tab view and a ChannelFragment for each channel before setting the pager adapter. Each
 * ChannelFragment loads its channel's videos ten at a time and stores the next page number in
 * prefs under a key made from the channel id, so a later load resumes from that page.
 */
package app.feed2

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.click.FeedClickHandler
import app.callback.CallbackDispatcher
import app.collection.App
import app.feed.VideoFeedAdapter
import app.logging.AppLog
import app.logging.ScreenUtils
import app.prefs.PrefsUtils
import cn.jzvd.Jzvd
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.dralarel.qwq.video.v.sdk.CustomLinearLayoutManager
import com.dralarel.qwq.video.v.sdk.R
import com.dralarel.qwq.video.v.sdk.api.APIManager
import com.dralarel.qwq.video.v.sdk.api.Channel
import com.dralarel.qwq.video.v.sdk.api.Video
import com.dralarel.qwq.video.v.sdk.widget.AutoHeightViewPager
import java.lang.reflect.Field
import java.util.Timer
import java.util.TimerTask

class HomeFragment : BaseFragment() {

    /**
     * Rebuilt in every onCreateView and cancelled in onDestroyView, so at most one ticking timer
     * belongs to the current view.
     */
    private var timer: Timer? = null
    /**
     * Index into tags that only ever grows and is wrapped by modulo. With the 11 tags, position 12
     * picks tags[1].
     */
    private var position = 0
    /**
     * The order matches tab and pager positions, because setupTabs adds one fragment per tab in
     * the same loop.
     */
    internal val channelFragments = mutableListOf<ChannelFragment>()
    /**
     * Timer ticks run on the timer's own thread. Posting through this handler runs the TextView
     * update on the thread whose looper the handler was created with.
     */
    private val handler = Handler()
    /**
     * Search hint texts shown one after another by the timer in onCreateView.
     */
    private val tags: List<String> = listOf(
        "\u5c0f\u59d0\u59d0", "\u8d85\u6a21", "\u7f8e\u5973",
        "\u65f6\u5c1a\u6f6e\u6d41", "\u8f66\u6a21", "\u5199\u771f", "\u5220\u51cf\u7247\u6bb5", "\u4e3b\u64ad",
        "\u641e\u7b11", "\u7efc\u827a", "\u5947\u95fb\u5f02\u4e8b"
    )

    /**
     * Each tab's custom view is a RelativeLayout holding a vertical LinearLayout whose child 0 is
     * the title and child 1 is the underline. The tab listeners in onViewCreated find them by
     * these indexes.
     */
    private fun setupTabs(channels : List<Channel>) {
        for (i in channels.indices) {
            // Checked on every pass because this runs from a network callback and the view may
            // already be gone. Returning here leaves channelFragments holding only the channels
            // handled so far.
            if (view?.findViewById<TabLayout>(R.id.tab_layout) == null) {
                return
            }
            val tab = requireView().findViewById<TabLayout>(R.id.tab_layout).newTab()
            val tabView = RelativeLayout(requireActivity())
            val linLayout2 = LinearLayout(tabView.getContext()).apply {
                this.setOrientation(LinearLayout.VERTICAL)
                // -2 is WRAP_CONTENT, so the text and underline group is only as large as its
                // content and sits centred in the tab.
                val lp1 = RelativeLayout.LayoutParams(-2, -2)
                lp1.addRule(RelativeLayout.CENTER_IN_PARENT)
                this.setLayoutParams(lp1)
            }
            linLayout2.addView(TextView(linLayout2.getContext()).apply {
                val lp2 = LinearLayout.LayoutParams(-2, -2)
                lp2.gravity = Gravity.CENTER
                this.setLayoutParams(lp2)
                this.setText(channels[i].name)
                // The dimension is already in pixels, so the size is set with COMPLEX_UNIT_PX to
                // avoid scaling it a second time.
                val dimenId = this.getContext().getResources().getDimensionPixelSize(R.dimen.title_text_size)
                this.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimenId.toFloat())
                // Only the first tab starts in the theme colour, matching the tab that is selected
                // first. The others use the same colour that onTabUnselected applies.
                if (i == 0)
                    this.setTextColor(resources.getColor(App.getInstance().theme.colorRes))
                else
                    this.setTextColor(Color.parseColor("#de000000"))
                this.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
            })
            linLayout2.addView(View(linLayout2.getContext()).apply {
                val width = this.getContext().getResources().getDimensionPixelSize(R.dimen.title_underline_width)
                val height = this.getContext().getResources().getDimensionPixelSize(R.dimen.title_underline_height)
                val lp2 = LinearLayout.LayoutParams(width, height)
                this.setBackgroundColor(resources.getColor(App.getInstance().theme.colorRes))
                lp2.gravity = Gravity.CENTER
                lp2.topMargin =
                    this.getContext().getResources().getDimensionPixelSize(R.dimen.title_underline_top_margin)
                // INVISIBLE rather than GONE keeps the underline's space, so a tab does not change
                // height when it is selected.
                this.setVisibility(if (i == 0) View.VISIBLE else View.INVISIBLE)
                this.setLayoutParams(lp2)
            })
            tabView.addView(linLayout2)
            tab.setCustomView(tabView)
            requireView().findViewById<TabLayout>(R.id.tab_layout).addTab(tab)
            // Each page gets the shared header and pager views plus the channel id as a string.
            channelFragments.add(
                ChannelFragment(
                    requireView().findViewById<LinearLayout>(R.id.header),
                    requireView().findViewById<AutoHeightViewPager>(R.id.viewPager),
                    channels[i].id.toString()
                )
            )
        }
        requireView().findViewById<AutoHeightViewPager>(R.id.viewPager).apply {
            // Keeps one page on each side of the current page alive.
            setOffscreenPageLimit(1)
        }
    }

    /**
     * The current page's feed adapter decides both the return value and whether all videos are
     * released. When no adapter is found, the result is true.
     */
    override fun handleBackPressed() : Boolean {
        var use = true
        // Guards the index while channels have not loaded yet or setupTabs stopped early.
        if (channelFragments.size > requireView().findViewById<AutoHeightViewPager>(R.id.viewPager).getCurrentItem()) {
            // The page's view is null until the pager has created it, and then the adapter is null
            // too.
            val adapter = (channelFragments[requireView().findViewById<AutoHeightViewPager>(R.id.viewPager).getCurrentItem()].view?.findViewById<RecyclerView>(R.id.rv_temp)?.getAdapter() as VideoFeedAdapter?)
            if (adapter != null)
                use = adapter.handleBackPressed()
        }
        if (use)
            Jzvd.releaseAllVideos()
        return use
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // onCreateView can run again on the same instance after onDestroyView, so any earlier
        // timer is stopped before a new one is made.
        if (timer != null) {
            timer?.cancel()
        }
        timer = Timer()
        position = 0
        // The first tick comes at once and later ticks every 5000 ms. While no view exists, the
        // posted update does nothing, but position still advances.
        timer?.schedule(object : TimerTask() {
            override fun run() {
                handler.post { view?.findViewById<TextView>(R.id.tv_search_hint)?.text = tags[position++ % tags.size] }
            }
        }, 0, 5000)
        return inflater.inflate(R.layout.fragment_video_list, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The timer is made again with the next view.
        timer?.cancel()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<LinearLayout>(R.id.ul_search).setOnClickListener(FeedClickHandler(this, 2))
        requireView().findViewById<TabLayout>(R.id.tab_layout).apply {
            // Zero matches TabLayout's fill gravity constant.
            setTabGravity(0)
            setSelectedTabIndicatorColor(this@HomeFragment.getResources().getColor(App.getInstance().theme.colorRes))
            // A height of zero hides the built-in indicator. The underline view built in setupTabs
            // shows the selection instead.
            setSelectedTabIndicatorHeight(0)
            setSelectedTabIndicatorGravity(0)
            setTabRippleColor(null)
            setTabIndicatorFullWidth(false)
            setTabMode(TabLayout.MODE_SCROLLABLE)
        }
        try {
            // Sets the private minimum tab width through reflection to a sixth-and-a-half of the
            // screen, so a 1080 px screen gives 166 px. If the field cannot be found, the stack
            // trace is printed and the default width stays.
            val field: Field = TabLayout::class.java.getDeclaredField("scrollableTabMinWidth")
            field.setAccessible(true)
            val width: Int = (ScreenUtils.getScreenWidth(App.getInstance().mContext) / 6.5).toInt()
            field[requireView().findViewById<TabLayout>(R.id.tab_layout)] = width
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Tab to pager: selecting a tab moves the pager. The page listener below moves the
        // selected tab when the pager changes, and reselecting the current tab reaches only the
        // empty onTabReselected.
        requireView().findViewById<TabLayout>(R.id.tab_layout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val tabView = tab.getCustomView() as RelativeLayout?
                requireView().findViewById<AutoHeightViewPager>(R.id.viewPager).setCurrentItem(requireView().findViewById<TabLayout>(R.id.tab_layout).getSelectedTabPosition())
                // The !! relies on every tab carrying the custom view set in setupTabs.
                val linLayout2 = tabView!!.getChildAt(0) as LinearLayout
                (linLayout2.getChildAt(0) as TextView).setTextColor(linLayout2.resources.getColor(App.getInstance().theme.colorRes))
                linLayout2.getChildAt(1).visibility = View.VISIBLE
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                val tabView = tab.getCustomView() as RelativeLayout?
                val linLayout2 = tabView!!.getChildAt(0) as LinearLayout
                (linLayout2.getChildAt(0) as TextView).setTextColor(
                    Color.parseColor("#de000000")
                )
                linLayout2.getChildAt(1).visibility = View.INVISIBLE
            }

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        requireView().findViewById<AutoHeightViewPager>(R.id.viewPager).apply {
            setHorizontalScrollBarEnabled(false)
            setOverScrollMode(View.OVER_SCROLL_NEVER)
            addOnPageChangeListener(object : androidx.viewpager.widget.ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                override fun onPageScrollStateChanged(state: Int) {}
                // Pages may differ in height, so the auto-height pager is asked to lay out again.
                // Playing videos are stopped whenever the page changes.
                override fun onPageSelected(position: Int) {
                    this@HomeFragment.requireView().findViewById<AutoHeightViewPager>(R.id.viewPager).requestLayout()
                    Jzvd.releaseAllVideos()
                    // update tab when viewpager change
                    val tab: TabLayout.Tab? =
                        this@HomeFragment.requireView().findViewById<TabLayout>(R.id.tab_layout).getTabAt(position)
                    tab?.select()
                }
            })
        }
        // The list of channels decides how many tabs and pages exist. Until it arrives, both stay
        // empty.
        APIManager(this.requireActivity()).channels(object :
            APIManager.Result<ArrayList<Channel>> {
            override fun success(data: ArrayList<Channel>) {
                val channels = data as ArrayList<Channel>
                AppLog.error("MainActivity", "data = " + Gson().toJson(channels))
                // Cleared so that a repeated success does not stack up a second set of fragments.
                channelFragments.clear()
                // The first channel returned gets no tab or page. removeAt needs the list to hold
                // at least one channel.
                channels.removeAt(0)
                setupTabs(channels)
                if (view?.findViewById<AutoHeightViewPager>(R.id.viewPager) != null) {
                    // Selects the tab for the pager's current item, which is 0 before any adapter
                    // has been set.
                    val tab: TabLayout.Tab? =
                        requireView().findViewById<TabLayout>(R.id.tab_layout).getTabAt(
                            requireView().findViewById<AutoHeightViewPager>(R.id.viewPager).getCurrentItem()
                        )
                    tab?.select()
                    requireView().findViewById<AutoHeightViewPager>(R.id.viewPager)
                        .setAdapter(
                            FragmentListPagerAdapter(
                                this@HomeFragment,
                                this@HomeFragment.childFragmentManager
                            )
                        )
                }
            }

            // On failure, the tabs and pager are simply left empty.
            override fun error() {

            }
        })
    }

    /**
     * header and viewPager are lateinit: the three-argument constructor sets them, and an instance
     * the system makes again through the no-arg constructor takes them from its HomeFragment.
     */
    class ChannelFragment() : Fragment() {

        /**
         * The next page to request. loadVideos advances it when it sends a request and steps it
         * back on error.
         */
        private var page = 1
        private val pageSize = 10
        /**
         * The page that the current adapter run started from. loadVideos compares page against it
         * to choose between a new adapter and an insert notification.
         */
        private var lastPage = 0
        private var channelId = ""
        /**
         * Taken from video.sustain after each page arrives. Once false, loadVideos sends no more
         * requests until refresh sets it true again.
         */
        private var hasMore = true
        /**
         * The same list is passed to every adapter built here. New pages are appended to it before
         * the adapter is notified.
         */
        private val records = mutableListOf<Video.Record>()
        private lateinit var layoutManager: CustomLinearLayoutManager
        private lateinit var adapter: VideoFeedAdapter
        private lateinit var header: LinearLayout
        private lateinit var viewPager: AutoHeightViewPager

        // Reloads the channel from the stored page with a fresh adapter.
        fun refresh() {
            hasMore = true
            // Resumes from the stored page, which is 1 after the channel's last page was reached.
            page = PrefsUtils.get(requireActivity(), "page_channel_${channelId}", 1) as Int
            // Emptied before the new adapter is built, so the reloaded page replaces the old items
            // instead of following them.
            records.clear()
            lastPage = page
            adapter = VideoFeedAdapter(
                activity, this, view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout),
                channelId, false, page,
                header, viewPager, view?.findViewById<RecyclerView>(R.id.rv_temp),
                CustomLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false), records
            )
            // clear is true, so the pull-to-refresh indicator is finished when the request ends.
            loadVideos(true, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            AppLog.error("ChannelFragment", "channelId = ${channelId}")
            view.findViewById<RecyclerView>(R.id.rv_temp)?.setNestedScrollingEnabled(false)
            // Kept in a field because the adapter built on the first successful load is given this
            // same manager.
            layoutManager = CustomLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            view.findViewById<RecyclerView>(R.id.rv_temp)?.setLayoutManager(layoutManager)
            view.findViewById<RecyclerView>(R.id.rv_temp)?.setItemAnimator(androidx.recyclerview.widget.DefaultItemAnimator())
            view.findViewById<RecyclerView>(R.id.rv_temp)?.setHasFixedSize(false)
            view.findViewById<RecyclerView>(R.id.rv_temp)?.setOverScrollMode(View.OVER_SCROLL_NEVER)
            (view.findViewById<SmartRefreshLayout>(R.id.refreshLayout))?.setOnRefreshListener(CallbackDispatcher(this, 2))
            (view.findViewById<SmartRefreshLayout>(R.id.refreshLayout))?.setOnLoadMoreListener(CallbackDispatcher(this, 1))
            // A view made again after the channel's last page would load nothing: the channel is
            // loaded again from its stored page instead.
            if (!hasMore) {
                refresh()
                return
            }
            // Neither indicator needs finishing for this first load.
            loadVideos(false, false)
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            // The arguments survive when the system creates the fragment again. When they are
            // absent, the value set by the constructor stays.
            channelId = arguments?.getString("channelId") ?: channelId
            if (!::header.isInitialized) header = requireParentFragment().requireView().findViewById(R.id.header)
            if (!::viewPager.isInitialized) viewPager = requireParentFragment().requireView().findViewById(R.id.viewPager)
            // Falls back to 1 when no page has been stored for this channel.
            page = PrefsUtils.get(requireActivity(), "page_channel_${channelId}", 1) as Int
            lastPage = page
            // The view is not inflated yet, so both view lookups give null here. The adapter
            // actually attached to the list is built in loadVideos.
            adapter = VideoFeedAdapter(
                activity, this, view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout),
                channelId, false, page,
                header, viewPager, view?.findViewById<RecyclerView>(R.id.rv_temp),
                CustomLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false), records
            )
            // This inflated view is the one onViewCreated configures and loadVideos later reads
            // the refresh layout and list from.
            return inflater.inflate(R.layout.fragment_channel, container, false)
        }

        constructor(header: LinearLayout, viewPager: AutoHeightViewPager, channelId: String) : this() {
            this.channelId = channelId
            // Kept in the arguments, which the system hands back when it makes the fragment again.
            arguments = Bundle().apply { putString("channelId", channelId) }
            // Overwritten in onCreateView by the stored page number.
            this.page = 1
            this.header = header
            this.viewPager = viewPager
        }

        /**
         * clear finishes the refresh indicator and reset finishes the load-more indicator, on both
         * success and error.
         */
        fun loadVideos(clear: Boolean, reset: Boolean) {
            // refresh sets hasMore to true before loading, so this early return is only reached
            // from other callers.
            if (!hasMore) {
                if (reset) {
                    requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
                }
                return
            }
            // page advances when the request is issued, not on success. The error callback steps
            // it back, so the page is asked for again, and leaves hasMore unchanged.
            APIManager(App.getInstance().mContext).video(page++, pageSize, "", channelId, object : APIManager.Result<Video> {
                override fun success(data: Video) {
                    val video = (data as Video)
                    AppLog.error("Channel", Gson().toJson(video))
                    // Stores the already-advanced page, so after page 3 arrives, 4 is stored as
                    // the next page to load.
                    PrefsUtils.put(App.getInstance().mContext, "page_channel_${channelId}", page)
                    // The !! requires the response to carry sustain, and records below.
                    hasMore = video.sustain!!
                    // After the channel's last page, the next refresh starts over from page 1.
                    if (!hasMore) PrefsUtils.put(App.getInstance().mContext, "page_channel_${channelId}", 1)
                    // This is the record count before this page is appended. With 10 old records
                    // and 10 new ones, the call below gets (10, 10).
                    val index = records.size

                    val rLen = video.records!!.size
                    for (index in 0 until rLen)
                        records.add(video.records!![index])

                    // page was already incremented when the request went out, so this is true only
                    // for the first load since onCreateView or refresh set lastPage. Example:
                    // stored page 3 gives lastPage 3, the request uses 3, page becomes 4, and 4 ==
                    // 3 + 1 builds a fresh adapter. Later pages go through notifyItemRangeInserted instead.
                    if (page == lastPage + 1)
                    {
                        adapter = VideoFeedAdapter(
                            activity, this@ChannelFragment, view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout),
                            channelId, video.sustain!!, page,
                            header, viewPager, view?.findViewById<RecyclerView>(R.id.rv_temp), layoutManager, records
                        )
                        (view?.findViewById<RecyclerView>(R.id.rv_temp))?.setAdapter(adapter)
                    }
                    else
                        adapter.notifyItemRangeInserted(index, records.size - index)
                    // The indicators are looked up through view?, so a response that arrives after
                    // the view is gone finishes nothing.
                    if (clear)
                        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh()
                    if (reset)
                        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()
                }

                // Failure adds no records and leaves hasMore unchanged. Only the page counter
                // moves back, and the indicators are finished.
                override fun error() {
                    page--
                    if (clear)
                        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishRefresh()
                    if (reset)
                        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()
                }
            })
        }
    }
}
