/*
 * Drives a vertical feed of video rows in a RecyclerView and lets one row expand into a
 * full-height detail view with a paged list of recommended videos. onBindViewHolder wires each
 * row's player, cover download, counts and click handlers. A click runs expandItem, which pins the
 * row, locks outer scrolling and animates the top container down to zero height, after which
 * bindExpandedDetail fills the detail header and starts loadPage. loadPage fetches pages through
 * APIManager into loadedRecords and recommendRecords, and a persisted "feedvideo_page" counter
 * decides where the next expansion begins. handleBackPressed undoes the expansion in reverse, and
 * the shared adapter, activeHolder and expanded fields tie these steps together, so a bind must
 * have assigned the inner adapter before expansion or back handling touches it.
 */
package app.feed

import app.click.FeedClickHandler
import app.collection.App
import app.collection.CollectionClickListener
import app.collection.CountFormatter
import app.stats.ViewCounts
import app.util.MainHandler
import app.logging.AppLog
import app.prefs.PrefsUtils
import app.settings.SettingsManager
import app.storage.CollectionStore
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.liulishuo.okdownload.DownloadTask
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.google.gson.reflect.TypeToken
import com.dralarel.qwq.video.v.sdk.CustomLinearLayoutManager
import com.dralarel.qwq.video.v.sdk.R
import com.dralarel.qwq.video.v.sdk.api.APIManager
import com.dralarel.qwq.video.v.sdk.api.Video
import com.dralarel.qwq.video.v.sdk.widget.AutoHeightViewPager
import com.dralarel.qwq.video.v.sdk.widget.CustomVideo
import java.math.BigDecimal
import kotlin.jvm.internal.Ref

/**
 * Holds one feed's rows and the state of at most one expanded row; context is expected to be an
 * Activity, since checkVisibility casts it to one.
 */
class VideoFeedAdapter(
    val context: Context?,
    private val fragment: Fragment,
    private val refreshLayout: SmartRefreshLayout?,
    private var channelId: String,
    flag: Boolean,
    type: Int,
    private val detailContainer: LinearLayout,
    private val viewPager: AutoHeightViewPager,
    private val recyclerView: RecyclerView?,
    private val layoutManager: CustomLinearLayoutManager,
    d: List<Video.Record>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Fixed list of outer rows; every position passed to the methods below indexes into it, and
     * nothing here modifies it, so getItemCount stays constant.
     */
    private val records: List<Video.Record> = d

    // 分页与展开状态
    private var currentPage = 1
    /**
     * True from expandItem until handleBackPressed collapses the row; it stops a second row from
     * expanding.
     */
    private var expanded = false
    /**
     * Height the top container animates from and back to; it is read once, when the adapter is
     * built, so it keeps whatever measuredHeight was at that moment.
     */
    private var expandedHeight = detailContainer.measuredHeight
    /**
     * Position of the expanded row, -1 before any expansion; handleBackPressed uses it to put that
     * row's own record back into the player.
     */
    private var expandedPosition = -1
    /**
     * Page number read from preferences when the detail opens; loadPage compares currentPage with
     * startPage + 1 to recognise the first reply of a session.
     */
    private var startPage = 0
    /**
     * Vertical scroll offset of the outer list, saved just before expansion and restored by
     * handleBackPressed.
     */
    private var scrollOffset = 0

    // 缓存与推荐数据
    private var recommendRecords: MutableList<Video.Record> = ArrayList()
    /**
     * Every record shown in the detail list across the pages of the current session;
     * recommendRecords holds only the latest page and feeds the random next video.
     */
    private var loadedRecords: MutableList<Video.Record> = ArrayList()
    /**
     * Inner list adapter, replaced on every bind and on the first page of each detail session;
     * being lateinit, any use before the first bind would throw.
     */
    private lateinit var adapter: VideoAdapter
    /**
     * Holder of the expanded row, non-null only while expanded; loadPage and bindExpandedDetail
     * return early without it.
     */
    private var activeHolder: RecyclerView.ViewHolder? = null

    // 分页控制
    private var pageSize = 10
    /**
     * Mirrors data.sustain of the last successful page; once false, later loads only finish the
     * load-more indicator.
     */
    private var hasMore = true

    // 条目未完全可见或页面不可见时，延迟后重新检查
    private fun checkVisibility(holder: RecyclerView.ViewHolder) {
        // Example: a checkIntervalSeconds of 3 gives 3000 ms between checks.
        val interval =
            SettingsManager.get(context).checkIntervalSeconds * 1000L
        val activity = context as Activity
        // While the activity is still alive but unfocused, or the fragment is not resumed, the
        // check is postponed instead of measuring the item.
        if (!activity.isFinishing &&
            (!activity.hasWindowFocus() || !fragment.isResumed)
        ) {
            // Clearing every pending callback on the shared handler first leaves only one pending
            // check; it also drops anything else queued on that handler.
            MainHandler.handler.removeCallbacksAndMessages(null)
            MainHandler.postDelayed(
                { checkVisibility(holder) },
                interval
            )
            return
        }
        if (context != null && !activity.isFinishing) {
            val view = holder.itemView
            val rect = Rect()
            // getGlobalVisibleRect is true when any part shows, so the clipped rect is compared
            // with the measured size to require the whole item on screen: a 1080x600 item showing
            // 1080x400 is checked again later.
            val visible = view.getGlobalVisibleRect(rect)
            if (!(visible &&
                        rect.width() >= view.measuredWidth &&
                        rect.height() >= view.measuredHeight)
            ) {
                // Once the item is fully visible no new check is posted, which ends the polling
                // loop.
                MainHandler.handler.removeCallbacksAndMessages(null)
                MainHandler.postDelayed(
                    { checkVisibility(holder) },
                    interval
                )
            }
        }
    }

    // 加载详情列表的一页推荐视频
    fun loadPage(
        isLoadMore: Boolean,
        channelId: String
    ) {
        // Without an expanded row there is no detail list to fill, so nothing loads.
        val holder = activeHolder?.itemView ?: return
        // After the server reports no more pages nothing is requested, but a load-more gesture
        // still gets its indicator finished so the spinner stops.
        if (!hasMore) {
            if (isLoadMore) {
                holder.findViewById<SmartRefreshLayout>(
                    R.id.refreshLayout
                ).finishLoadMore()
            }
            return
        }
        // page keeps the number being requested; the debug message below post-increments
        // currentPage, so after it currentPage already names the next page.
        val page = currentPage
        AppLog.debug(
            "LoadDetail",
            "Page = ${currentPage++}"
        )
        // The channel sent is the parameter, which shadows the field of the same name.
        APIManager(context!!).video(
            page,
            pageSize,
            "",
            channelId,
            object : APIManager.Result<Video> {
                override fun success(data: Video) {
                    val fragActivity = fragment.activity
                    // Replies arriving after the fragment's activity is gone or finishing are
                    // dropped without touching any state.
                    if (fragActivity == null || fragActivity.isFinishing)
                        return
                    // The size before appending is the insertion start: 20 loaded rows plus a page
                    // of 10 inserts 10 items at position 20.
                    val recordsCnt = loadedRecords.size
                    AppLog.debug("size", recordsCnt.toString())
                    // The newest page replaces recommendRecords, which the completion listener in
                    // onBindViewHolder picks from.
                    recommendRecords = data.records!!.toMutableList()
                    hasMore = data.sustain!!
                    val startPos =
                        recordsCnt
                    val prefCtx = context
                    // The persisted page advances after each successful reply, so the next
                    // expansion starts past pages already seen; nothing here resets it.
                    val pageNum = PrefsUtils.get(
                        context!!,
                        "feedvideo_page",
                        1
                    ) as Int
                    PrefsUtils.put(
                        prefCtx!!,
                        "feedvideo_page",
                        pageNum + 1
                    )

                    data.records!!.forEach {
                        loadedRecords.add(it)
                    }
                    AppLog.debug(
                        "Player",
                        "page = $currentPage,pp=$startPage"
                    )
                    // First reply of a session: with startPage 3 from preferences, loadPage raised
                    // currentPage to 4, and 4 == 3 + 1 picks this branch, which builds a fresh
                    // VideoAdapter over loadedRecords and attaches it to the detail list.
                    if (currentPage == startPage + 1) {
                        adapter.notifyDataSetChanged()
                        val infoMap =
                            mapOf<String, View>(
                                "title" to holder.findViewById<TextView>(
                                    R.id.tv_title
                                ),
                                "author" to holder.findViewById<TextView>(
                                    R.id.tv_author
                                ),
                                "views" to holder.findViewById<TextView>(
                                    R.id.tv_views
                                ),
                                "header" to holder.findViewById<ImageView>(
                                    R.id.iv_header
                                ),
                                "collect" to holder.findViewById<ImageView>(
                                    R.id.iv_collect
                                )
                            )
                        // The info map hands VideoAdapter the header views of the expanded row
                        // together with its player.
                        adapter = VideoAdapter(
                            context,
                            infoMap,
                            holder.findViewById<CustomVideo>(
                                R.id.customVideo
                            ),
                            loadedRecords
                        )
                        holder.findViewById<RecyclerView>(
                            R.id.rv_container
                        ).adapter = adapter
                    } else {
                        AppLog.debug(
                            "PLAYER",
                            "start = $startPos, size = ${
                                loadedRecords.size - recordsCnt
                            }"
                        )
                        // Later pages only announce the appended range, so existing rows and the
                        // list's scroll position stay as they are.
                        adapter.notifyItemRangeInserted(
                            startPos,
                            loadedRecords.size - recordsCnt
                        )
                    }
                    // The load-more indicator is finished only when a load-more gesture started
                    // this request.
                    if (isLoadMore) {
                        holder.findViewById<SmartRefreshLayout>(
                            R.id.refreshLayout
                        ).finishLoadMore()
                    }
                }

                override fun error() {
                    val fragActivity = fragment.activity
                    if (fragActivity == null || fragActivity.isFinishing)
                        return
                    // A failed page is asked for again, and a failed further page keeps the rows
                    // shown.
                    currentPage = page
                    if (isLoadMore) {
                        holder.findViewById<SmartRefreshLayout>(
                            R.id.refreshLayout
                        ).finishLoadMore()
                        return
                    }
                    // A failed first page leaves the detail list with a new VideoAdapter over an
                    // empty list.
                    adapter.notifyDataSetChanged()
                    val infoMap =
                        mapOf<String, View>(
                            "title" to holder.findViewById<TextView>(
                                R.id.tv_title
                            ),
                            "author" to holder.findViewById<TextView>(
                                R.id.tv_author
                            ),
                            "views" to holder.findViewById<TextView>(
                                R.id.tv_views
                            ),
                            "header" to holder.findViewById<ImageView>(
                                R.id.iv_header
                            ),
                            "collect" to holder.findViewById<ImageView>(
                                R.id.iv_collect
                            )
                        )
                    adapter = VideoAdapter(
                        context,
                        infoMap,
                        holder.findViewById<CustomVideo>(
                            R.id.customVideo
                        ),
                        ArrayList<Video.Record>()
                    )
                    holder.findViewById<RecyclerView>(
                        R.id.rv_container
                    ).adapter = adapter
                }
            }
        )
    }

    // 展开条目：铺满列表并收起顶部区域
    private fun expandItem(holder: RecyclerView.ViewHolder, position: Int) {
        // Only one row can be expanded at a time; a second call returns before changing anything.
        if (expanded) return
        val view = holder.itemView
        // Pull-to-refresh inside the row is switched off for as long as it stays expanded.
        holder.itemView.findViewById<SmartRefreshLayout>(
            R.id.refreshLayout
        ).setEnableRefresh(false)
        // The stored collection is loaded once here and shared with the click handler below, so
        // successive toggles edit and save the same list.
        val videoCollection = CollectionStore.load<MutableList<Video.Record>>(
            holder.itemView.context,
            "collection",
            object :
                TypeToken<MutableList<Video.Record?>?>() {
            }.getType()
        )
        // A BooleanRef lets the click lambda and toggleCollect flip a flag that outlives this
        // call.
        val isCollected =
            Ref.BooleanRef()
        // contains relies on Video.Record equality to find the record in the stored list.
        isCollected.element =
            videoCollection.contains(records[position])
        view.findViewById<ImageView>(
            R.id.iv_collect
        ).setImageResource(
            if (isCollected.element)
                R.drawable.ic_circle_verify
            else
                R.drawable.ic_circle_verify_regular
        )
        view.findViewById<ImageView>(
            R.id.iv_collect
        ).setOnClickListener {
            toggleCollect(
                isCollected,
                videoCollection,
                records[position],
                view
            )
        }
        view.findViewById<CustomVideo>(
            R.id.customVideo
        ).setListener(
            FeedClickHandler(
                this,
                1
            )
        )
        // Outer refresh and load-more are disabled so gestures over the pinned row don't page the
        // outer feed.
        refreshLayout?.setEnableRefresh(false)
        refreshLayout?.setEnableLoadMore(false)
        scrollOffset = 0
        // The scroll offset is saved so handleBackPressed can scroll back to it.
        recyclerView?.let {
            scrollOffset = it.computeVerticalScrollOffset()
        }
        // Saving the position lets handleBackPressed restore this row's record later.
        expandedPosition = position
        // Brings the row to the top of the list with no offset before it is stretched.
        layoutManager.scrollToPositionWithOffset(
            position,
            0
        )
        val lp =
            view.layoutParams as RecyclerView.LayoutParams
        // -1 is MATCH_PARENT, so the row fills the whole list.
        lp.height = -1
        view.layoutParams = lp
        // Outer list scrolling and pager swiping are locked so the expanded row stays put.
        layoutManager.setScrollEnabled(false)
        viewPager.setSlide(false)
        // Shrinks the top container from expandedHeight to 0 over 300 ms; bindExpandedDetail
        // resizes it on each frame and fills the detail only on the last one.
        val anim =
            ValueAnimator.ofInt(expandedHeight, 0)
        anim.duration = 300L
        anim.addUpdateListener {
            bindExpandedDetail(position, it)
        }
        anim.start()
        // Marks the row as expanded and keeps its holder for bindExpandedDetail, loadPage and
        // handleBackPressed.
        expanded = true
        activeHolder = holder
    }

    // 播放指定视频；广告记录则回调并重新检查可见性
    private fun bindRecord(
        holder: RecyclerView.ViewHolder,
        record: Video.Record,
        onComplete: (() -> Unit)? = null
    ) {
        // Controls are made visible for both normal and ad records.
        holder.itemView.findViewById<LinearLayout>(
            R.id.ll_control
        ).visibility = View.VISIBLE
        // A normal record replaces what the player shows and starts playing at once.
        if (!record.isAd) {
            holder.itemView.findViewById<CustomVideo>(
                R.id.customVideo
            ).setUp(record)
            holder.itemView.findViewById<CustomVideo>(
                R.id.customVideo
            ).startVideo()
            // The collection is read from storage again for this record, so the icon matches what
            // is saved.
            val videoCollection = CollectionStore.load<MutableList<Video.Record>>(
                holder.itemView.context,
                "collection",
                object : TypeToken<MutableList<Video.Record?>?>() {}.type
            )
            val isCollected = Ref.BooleanRef()
            isCollected.element = videoCollection.contains(record)
            holder.itemView.findViewById<ImageView>(R.id.iv_collect).setImageResource(if (isCollected.element) R.drawable.ic_circle_verify else R.drawable.ic_circle_verify_regular)
            // The click listener gets the shared flag and the loaded list for this record.
            holder.itemView.findViewById<ImageView>(R.id.iv_collect).setOnClickListener(
                CollectionClickListener(isCollected, videoCollection, record, holder.itemView, 1)
            )
        } else {
            // An ad record only runs the caller's callback and restarts visibility polling, after
            // cancelling everything queued on the shared handler.
            onComplete?.invoke()
            MainHandler.handler.removeCallbacksAndMessages(null)
            checkVisibility(holder)
        }
    }

    // 下载当前条目的视频到应用外部文件目录
    private fun downloadVideo(position: Int, itemView: View) {
        // The file name is everything from the last slash, slash included: a URI ending in
        // /media/clip.mp4 gives /clip.mp4.
        val videoUri = records[position].videoUri!!
        val fileName = videoUri.substring(videoUri.lastIndexOf("/"))
        AppLog.debug("Video", records[position].videoUri)
        val url = records[position].videoUri!!
        // Downloads go to the app-specific external files directory.
        val dir = itemView.context.getExternalFilesDir(null)!!
        val builder = DownloadTask.Builder(url, dir)
        // With okdownload, progress callbacks come at most every 30 ms, and a file already fully
        // downloaded is reported as done instead of being fetched again.
        builder.setMinIntervalMillisCallbackProcess(30)
        builder.setFilename(fileName)
        builder.setPassIfAlreadyCompleted(true)
        builder.build().enqueue(DownloadListener(this, position, itemView))
        // The task is enqueued asynchronously, so this toast shows before any progress arrives.
        Toast.makeText(itemView.context, "开始下载", 0).show()
    }

    /**
     * Ad rows ignore clicks; for others the player is started unless its state is 5 or a row is
     * already expanded, then expandItem runs, which itself returns early while something is
     * expanded.
     */
    private fun onItemClick(position: Int, holderRef: RecyclerView.ViewHolder, itemRef: View, holderView: View) {
        if (!records[position].isAd) {
            val customVideo = itemRef.findViewById<CustomVideo>(R.id.customVideo)
            if (customVideo.state != 5 && !expanded) {
                itemRef.findViewById<CustomVideo>(R.id.customVideo).startVideo()
            }
            expandItem(holderRef, position)
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // Rows are recycled, so every bind first hides the controls and the player container; ad
        // rows return here with both still hidden.
        val holderRef = holder
        val itemRef = holder.itemView
        holder.itemView.findViewById<LinearLayout>(
            R.id.ll_control
        ).visibility = View.GONE
        holder.itemView.findViewById<FrameLayout>(
            R.id.fl_player_container
        ).visibility = View.GONE
        if (records[position].isAd) return
        // Tapping the cover downloads that row's video.
        holder.itemView.findViewById<ImageView>(
            R.id.iv_cover
        ).setOnClickListener {
            downloadVideo(position, itemRef)
        }
        holder.itemView.findViewById<LinearLayout>(
            R.id.ll_control
        ).visibility = View.VISIBLE
        val infoMapBasic =
            mapOf<String, View>(
                "title" to itemRef.findViewById<TextView>(R.id.tv_title),
                "author" to itemRef.findViewById<TextView>(R.id.tv_author),
                "views" to itemRef.findViewById<TextView>(R.id.tv_views),
                "header" to itemRef.findViewById<ImageView>(R.id.iv_header),
                "collect" to itemRef.findViewById<ImageView>(R.id.iv_collect)
            )
        // Every bind overwrites the shared adapter field with an empty VideoAdapter bound to this
        // row's views, which gives it a value before expansion or back handling uses it.
        adapter =
            VideoAdapter(
                itemRef.context,
                infoMapBasic,
                itemRef.findViewById<CustomVideo>(R.id.customVideo),
                ArrayList<Video.Record>()
            )
        itemRef.findViewById<TextView>(R.id.tv_list_author).text =
            records[position].author
        // Counts above 10000 go through CountFormatter and get a suffix character; up to 10000 the
        // raw count shows, so 9500 stays 9500, and a null views field shows 0.
        val views: Any =
            if (records[position].views != null) {
                val count = ViewCounts.count(records[position])
                if (count > 10000) {
                    val builder = StringBuilder()
                    CountFormatter.format(
                        10000,
                        BigDecimal(count),
                        1,
                        1,
                        builder
                    )
                    builder.append('\u4e07').toString()
                } else count
            } else {
                0
            }
        itemRef.findViewById<TextView>(R.id.tv_list_views).text =
            "$views".toString()

        itemRef.findViewById<TextView>(R.id.tv_praises).text =
            records[position].praiseNum.toString()
        // Author avatars are center-cropped and rounded on all corners by the avatar_radius
        // dimension, loaded through the application context.
        Glide.with(App.getInstance().mContext)
            .load(records[position].authorHeadUri)
            .apply(
                RequestOptions.bitmapTransform(
                    MultiTransformation(
                        CenterCrop(),
                        RoundedCornersTransformation(
                            itemRef.context.resources.getDimensionPixelSize(
                                R.dimen.avatar_radius
                            ),
                            0,
                            RoundedCornersTransformation.CornerType.ALL
                        )
                    )
                )
            )
            .into(itemRef.findViewById<ImageView>(R.id.iv_author))
        // A click forwarded by the player expands this row directly, skipping onItemClick's start
        // check.
        itemRef.findViewById<CustomVideo>(R.id.customVideo)
            .clickListener = {
                expandItem(holderRef, position)
            }
        // The callback given to setUp becomes a fresh ad record routed through bindRecord, with
        // onPrepared passed on as its completion callback.
        itemRef.findViewById<CustomVideo>(R.id.customVideo)
            .setUp(records[position]) { onPrepared ->
                val adRecord = Video.Record()
                adRecord.isAd = true
                bindRecord(holderRef, adRecord, onPrepared)
            }
        // The delayed update goes onto the shared handler, so any later
        // removeCallbacksAndMessages(null) within the 500 ms drops it.
        itemRef.findViewById<CustomVideo>(R.id.customVideo)
            .rewardListener = {
                MainHandler.postDelayed(
                    DelayedHolderUpdate(this, holderRef),
                    500
                )
            }
        // When playback completes, a random record from the latest recommended page plays next in
        // this row; with no recommendations nothing happens.
        itemRef.findViewById<CustomVideo>(R.id.customVideo)
            .completeListener = {
                if (recommendRecords.size > 0) {
                    val next = recommendRecords[(0 until recommendRecords.size).random()]
                    // Only while a row is expanded does the detail header switch to the next
                    // record's title, author, count and avatar.
                    if (expanded) {
                        val activeView = activeHolder?.itemView
                        if (activeView != null) {
                            activeView.findViewById<TextView>(R.id.tv_title).text = next.title
                            activeView.findViewById<TextView>(R.id.tv_author).text = next.author
                            val viewCount: Any =
                                if (next.views != null) {
                                    val count = ViewCounts.count(next)
                                    if (count > 10000) {
                                        val builder = StringBuilder()
                                        CountFormatter.format(
                                            10000,
                                            BigDecimal(count),
                                            1,
                                            1,
                                            builder
                                        )
                                        builder.append('\u4e07').toString()
                                    } else count
                                } else {
                                    0
                                }
                            activeView.findViewById<TextView>(R.id.tv_views).text =
                                "${viewCount}次观看".toString()
                            if (itemRef.context != null) {
                                Glide.with(App.getInstance().mContext)
                                    .load(next.authorHeadUri)
                                    .apply(
                                        RequestOptions.bitmapTransform(
                                            MultiTransformation(
                                                CenterCrop(),
                                                RoundedCornersTransformation(
                                                    itemRef.context.resources.getDimensionPixelSize(
                                                        R.dimen.avatar_radius
                                                    ),
                                                    0,
                                                    RoundedCornersTransformation.CornerType.ALL
                                                )
                                            )
                                        )
                                    )
                                    .into(activeView.findViewById<ImageView>(R.id.iv_header))
                            }
                        }
                    }
                    // bindRecord plays the next record in this bind's holder whether or not a row
                    // is expanded.
                    bindRecord(holderRef, next)
                }
            }
        // The row click goes through onItemClick with the position captured at this bind.
        itemRef.setOnClickListener {
            onItemClick(position, holderRef, itemRef, it)
        }
        return
    }

    // 展开动画：顶部区域收起后填充详情并加载推荐列表
    private fun bindExpandedDetail(
        position: Int,
        animator: ValueAnimator
    ) {
        // Each frame sets the top container's height to the animated value, such as 480, then 240,
        // then 0 while collapsing.
        val value =
            animator.animatedValue as Int
        val lp =
            detailContainer.layoutParams
        lp.height = value
        detailContainer.layoutParams = lp
        // Everything below runs once, on the frame that reaches 0.
        if (value != 0) return
        detailContainer.visibility = View.GONE
        val view = activeHolder?.itemView ?: return
        // The collapsed row layout is swapped for the player layout.
        view.findViewById<LinearLayout>(
            R.id.expanded_container
        ).visibility = View.GONE
        view.findViewById<LinearLayout>(
            R.id.gsyVideoPlayer
        ).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.tv_title).text = records[position].title
        view.findViewById<TextView>(R.id.tv_author).text = records[position].author
        // Same count formatting as the list rows, followed here by a fixed text suffix.
        val viewCount: Any =
            if (records[position].views != null) {
                val count = ViewCounts.count(records[position])
                if (count > 10000) {
                    val builder = StringBuilder()
                    CountFormatter.format(
                        10000,
                        BigDecimal(count),
                        1,
                        1,
                        builder
                    )
                    builder.append('\u4e07').toString()
                } else count
            } else {
                0
            }
        view.findViewById<TextView>(R.id.tv_views).text =
            "${viewCount}次观看".toString()
        if (context != null) {
            Glide.with(context)
                .load(records[position].authorHeadUri)
                .apply(
                    RequestOptions.bitmapTransform(
                        MultiTransformation(
                            CenterCrop(),
                            RoundedCornersTransformation(
                                context.resources.getDimensionPixelSize(
                                    R.dimen.avatar_radius
                                ),
                                0,
                                RoundedCornersTransformation.CornerType.ALL
                            )
                        )
                    )
                )
                .into(view.findViewById<ImageView>(R.id.iv_header))
        }
        view.findViewById<RecyclerView>(R.id.rv_container).layoutManager =
            CustomLinearLayoutManager(context, 1, false)
        view.findViewById<RecyclerView>(R.id.rv_container).itemAnimator =
            DefaultItemAnimator()
        view.findViewById<RecyclerView>(R.id.rv_container).setHasFixedSize(false)
        // An overScrollMode of 2 is View.OVER_SCROLL_NEVER.
        view.findViewById<RecyclerView>(R.id.rv_container).overScrollMode = 2
        // The session starts at the persisted page, default 1, and startPage marks it so loadPage
        // can tell the first reply apart.
        val page = PrefsUtils.get(context!!, "feedvideo_page", 1) as Int
        currentPage = page
        startPage = currentPage
        // Records whose categoryIds contain "40" switch the channelId field to a fixed value;
        // since the field is overwritten, that value stays for later loads and sessions.
        channelId =
            if (records[position].categoryIds != null) {
                if (records[position].categoryIds!!.contains("40")) "thomas" else channelId
            } else {
                channelId
            }
        // The previous session's records are dropped before the first page loads.
        loadedRecords.clear()
        adapter.notifyDataSetChanged()
        loadPage(false, channelId)
        // The load-more listener reads the channelId field at the time it fires.
        view.findViewById<SmartRefreshLayout>(
            R.id.refreshLayout
        ).setOnLoadMoreListener {
            loadPage(true, channelId)
        }
    }

    // 处理返回键：收起展开的条目或退出全屏，返回值表示是否交给系统处理
    fun handleBackPressed(): Boolean {
        // consumed starts as expanded; when expanded but no holder is kept, nothing changes and
        // false is returned.
        var consumed = expanded
        if (consumed) {
            val holder = activeHolder
            if (holder != null) {
                val view = holder.itemView
                // The player's clicks are disabled and its listener cleared before its own back
                // handling runs.
                view.findViewById<CustomVideo>(
                    R.id.customVideo
                ).clickEnabled = false
                view.findViewById<CustomVideo>(
                    R.id.customVideo
                ).setListener(null)
                view.findViewById<CustomVideo>(
                    R.id.customVideo
                ).onBackPressed()
                refreshLayout?.setEnableRefresh(true)
                refreshLayout?.setEnableLoadMore(true)
                // The saved offset is restored by scrolling the difference: saved 1200 with
                // current 800 scrolls down by 400.
                recyclerView?.scrollBy(
                    0,
                    scrollOffset - (recyclerView?.computeVerticalScrollOffset() ?: 0)
                )
                view.findViewById<LinearLayout>(
                    R.id.expanded_container
                ).visibility =
                    View.VISIBLE
                view.findViewById<LinearLayout>(
                    R.id.gsyVideoPlayer
                ).visibility =
                    View.GONE
                val lp =
                    view.layoutParams as RecyclerView.LayoutParams
                // -2 is WRAP_CONTENT, undoing the MATCH_PARENT set in expandItem.
                lp.height = -2
                view.layoutParams = lp
                layoutManager.setScrollEnabled(true)
                viewPager.setSlide(true)
                // Grows the top container from 0 back to expandedHeight over 300 ms; the frame at
                // 0 makes it visible again.
                val anim =
                    ValueAnimator.ofInt(
                        0,
                        expandedHeight
                    )
                anim.duration = 300L
                anim.addUpdateListener { animator ->
                    val value =
                        animator.animatedValue as Int
                    if (value == 0) detailContainer.visibility = View.VISIBLE
                    val lph =
                        detailContainer.layoutParams
                    lph.height = value
                    detailContainer.layoutParams = lph
                }
                anim.start()
                expanded = false
                activeHolder = null
                // The row gets its own record back, since the completion listener may have
                // switched its player to a recommended one.
                if (expandedPosition > -1) {
                    view.findViewById<CustomVideo>(
                        R.id.customVideo
                    ).setUp(
                        records[expandedPosition]
                    )
                }
                // Clearing both lists ends the session; the next expansion starts again from the
                // persisted page.
                recommendRecords.clear()
                loadedRecords.clear()
                adapter.notifyDataSetChanged()
            }
        } else {
            AppLog.debug("FEEDV", "AAAA")
            // Not expanded: a fullscreen active player leaves fullscreen and counts as consumed;
            // otherwise, or with no active player, the press is passed on.
            val player = CustomVideo.activePlayer
            if (player != null) {
                AppLog.debug(
                    "FEEDV",
                    player.isFullscreen.toString()
                )
                if (player.isFullscreen) {
                    player.clickFullscreen()
                    consumed = true
                } else {
                    consumed = false
                }
            }
        }
        // Outcomes: expanded gives false, leaving fullscreen gives false, anything else gives
        // true.
        return !consumed
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Inflated against the parent for its layout params but not attached, since RecyclerView
        // attaches it.
        val view = LayoutInflater.from(context).inflate(R.layout.item_recycler_view, parent, false)
        return ViewHolder(view)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
    }

    override fun getItemCount(): Int {
        return records.size
    }

    /**
     * Plain holder; every view is looked up through itemView each time it is used.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        @JvmStatic
        fun recheckVisibility(adapter: VideoFeedAdapter, holder: RecyclerView.ViewHolder) {
            adapter.checkVisibility(holder)
        }

        @JvmStatic
        fun getRecords(adapter: VideoFeedAdapter): List<Video.Record> {
            return adapter.records
        }

        // 切换收藏状态并保存收藏列表
        @JvmStatic
        fun toggleCollect(
            isCollected: Ref.BooleanRef,
            videoCollection: MutableList<Video.Record>,
            record: Video.Record,
            itemView: View
        ) {
            // The flag flips first and the branch acts on the new state.
            isCollected.element = !isCollected.element
            if (isCollected.element) {
                // Removing before inserting at 0 keeps a single copy and puts the newest
                // collection first.
                videoCollection.remove(
                    record
                )
                videoCollection.add(
                    0,
                    record
                )
                Toast.makeText(itemView.context, "收藏成功", 0).show()
            } else {
                videoCollection.remove(
                    record
                )
            }
            itemView.findViewById<ImageView>(
                R.id.iv_collect
            ).setImageResource(
                if (isCollected.element)
                    R.drawable.ic_circle_verify
                else
                    R.drawable.ic_circle_verify_regular
            )
            // The whole list is written back after each toggle under the "collection" key that
            // expandItem and bindRecord read.
            CollectionStore.save(
                itemView.context,
                "collection",
                videoCollection
            )
        }
    }
}
