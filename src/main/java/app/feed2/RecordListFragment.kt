/*
 * Plays one chosen video record at the top of the page and lists further records of the same
 * channel below it, fetched page by page. bindRecord fills the player and its labels, resets the
 * list state and asks loadRecords for a page. loadRecords sends the request with a
 * PageResultCallback, whose success appends the page to records and then either rebuilds the
 * VideoAdapter or announces an insert on the current one. The fields page, hasMore, records,
 * pageRecords and adapter are shared between the fragment and that callback. Players are released
 * on pause and on back, and resume starts the bound record again.
 */
package app.feed2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.jzvd.Jzvd
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.google.gson.reflect.TypeToken
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.dralarel.qwq.video.v.sdk.CustomLinearLayoutManager
import com.dralarel.qwq.video.v.sdk.R
import com.dralarel.qwq.video.v.sdk.api.APIManager
import com.dralarel.qwq.video.v.sdk.api.IResume
import com.dralarel.qwq.video.v.sdk.api.Video
import com.dralarel.qwq.video.v.sdk.widget.CustomVideo
import java.math.BigDecimal
import java.math.RoundingMode
import app.click.SettingsClickHandler
import app.callback.RequestDispatcher
import app.collection.App
import app.feed.VideoAdapter
import app.logging.AppLog
import app.storage.CollectionStore
import app.util.MainHandler
import app.stats.ViewCounts
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import kotlin.jvm.internal.Ref

class RecordListFragment : BaseRecordFragment(), IResume {

    /**
     * Index given to the last bindRecord call that had a non-null record; read back through
     * getPosition.
     */
    private var position = 0
    private lateinit var adapter: VideoAdapter

    /**
     * Next page number to request: loadRecords sends it and then increments it, and a failed
     * request steps it back by one.
     */
    private var page = 1

    /**
     * Number of records asked for in each request.
     */
    private var pageSize = 10
    /**
     * Copied from the server's sustain flag on each successful page; once it is false, the next
     * loadRecords starts again at page 1.
     */
    private var hasMore = true

    /**
     * Every record fetched for the current bound record, in load order; a rebuilt adapter shows
     * this list.
     */
    private var records: MutableList<Video.Record> = ArrayList()
    /**
     * Only the most recent page, replaced on each success; the completion handler picks the next
     * video from it.
     */
    private var pageRecords: List<Video.Record> = ArrayList()

    /**
     * Keeps the page number that was current when the request was sent, so success can tell a
     * plain next page from a wrap back to page 1. The refresh flag tells whether the load-more
     * indicator must be closed.
     */
    class PageResultCallback(
        private val callback: ((Video) -> Unit)?,
        private val fragment: RecordListFragment,
        private val requestedPage: Int,
        private val refresh: Boolean
    ) : APIManager.Result<Video> {
        // A failure steps page back, so the page is asked for again. A failed first page shows an
        // empty list; a failed further page keeps the items shown.
        override fun error() {
            fragment.page--
            if (refresh) {
                fragment.requireView().findViewById<SmartRefreshLayout>(R.id.srl_video).finishLoadMore()
                return
            }
            val adapter = VideoAdapter(
                fragment.context, mapOf<String, View>(
                    "title" to fragment.requireView().findViewById(R.id.tv_title),
                    "author" to fragment.requireView().findViewById(R.id.tv_author),
                    "views" to fragment.requireView().findViewById(R.id.tv_views),
                    "header" to fragment.requireView().findViewById(R.id.iv_header),
                    "collect" to fragment.requireView().findViewById(R.id.iv_collect)
                ), fragment.requireView().findViewById(R.id.cv_video), ArrayList<Video.Record>()
            )
            fragment.requireView().findViewById<RecyclerView>(R.id.rv_video).adapter = adapter
        }

        override fun success(data: Video) {
            // The caller's callback runs before any field changes, so it still sees the previous
            // records and hasMore.
            callback?.invoke(data)
            fragment.apply {
                hasMore = data.sustain!!
                // The size before the append is where the new items start: 20 old items and 10 new
                // ones give an insert of 10 items at index 20.
                val startIndex = records.size
                pageRecords = data.records!!
                records.addAll(pageRecords)
                AppLog.error("Player", "page = ${page}")
                // With hasMore true and page 3, loadRecords requests page 3 and leaves page at 4,
                // so 4 == 3 + 1 and a new adapter over all of records is set. With hasMore false
                // and page 5, page 1 is requested and page ends at 2, which differs from 6, so
                // only the new range is announced on the current adapter.
                if (page == requestedPage + 1) {
                    adapter = VideoAdapter(
                        fragment.context, mapOf<String, View>(
                            "title" to fragment.requireView().findViewById(R.id.tv_title),
                            "author" to fragment.requireView().findViewById(R.id.tv_author),
                            "views" to fragment.requireView().findViewById(R.id.tv_views),
                            "header" to fragment.requireView().findViewById(R.id.iv_header),
                            "collect" to fragment.requireView().findViewById(R.id.iv_collect)
                        ), fragment.requireView().findViewById(R.id.cv_video), records
                    )
                    fragment.requireView().findViewById<RecyclerView>(R.id.rv_video).adapter = adapter
                } else {
                    AppLog.error("PLAYER", "start = $startIndex, size = ${records.size}")
                    adapter.notifyItemRangeInserted(startIndex, records.size - startIndex)
                }
                // The load-more indicator is closed only for calls made with refresh set;
                // bindRecord's own loads pass false.
                if (refresh) {
                    fragment.requireView().findViewById<SmartRefreshLayout>(R.id.srl_video).finishLoadMore()
                }
            }
        }
    }

    /**
     * Only loads a list page when record is null. Otherwise it binds record to the player and
     * labels and restarts the related list from the given page. channel must be non-null in both
     * branches, and hasMore and page must also be non-null when record is set, or the !! throws.
     */
    override fun bindRecord(position: Int, record: Video.Record?, hasMore: Boolean?, page: Int?, channel: String?) {
        if (record == null) {
            loadRecords(false, channel!!) {

            }
        } else {
            this.position = position
            // A new record starts a fresh related list; the adapter shown until its first page
            // loads keeps the old one.
            records = ArrayList()

            // The TypeToken keeps the generic element type, so the store can deserialize a list of
            // records.
            val vListType = object : TypeToken<MutableList<Video.Record>>() {}.type
            // Records the user has collected, used to pick the collect icon
            val collection: MutableList<Video.Record> = CollectionStore.load(App.getInstance().mContext, "collection", vListType)

            // Placeholder adapter with its own empty list and no player view, shown until the
            // first page arrives.
            this@RecordListFragment.adapter = VideoAdapter(context, mapOf<String, View>(
                "title" to requireView().findViewById(R.id.tv_title),
                "author" to requireView().findViewById(R.id.tv_author),
                "views" to requireView().findViewById(R.id.tv_views),
                "header" to requireView().findViewById(R.id.iv_header),
                "collect" to requireView().findViewById(R.id.iv_collect)
            ), null, ArrayList<Video.Record>())
            requireView().findViewById<RecyclerView>(R.id.rv_video).apply {
                layoutManager = CustomLinearLayoutManager(this@RecordListFragment.context, RecyclerView.VERTICAL, false)
                setItemAnimator(androidx.recyclerview.widget.DefaultItemAnimator())
                setHasFixedSize(false)
                overScrollMode = View.OVER_SCROLL_NEVER
            }
            this.hasMore = hasMore!!
            // Steps page back by one when the server reported no more pages, unless it is already
            // 1: hasMore false with page 4 gives 3, and page 1 stays 1. loadRecords still resets
            // to page 1 but keeps 3 as the requested page for the success check.
            this.page = if (this.hasMore || page!! <= 1) page!! else page!! - 1
            val titleView = requireView().findViewById<TextView>(R.id.tv_title)
            val authorView = requireView().findViewById<TextView>(R.id.tv_author)
            val viewsView = requireView().findViewById<TextView>(R.id.tv_views)
            val headerView = requireView().findViewById<ImageView>(R.id.iv_header)
            val collectView = requireView().findViewById<ImageView>(R.id.iv_collect)
            requireView().findViewById<CustomVideo>(R.id.cv_video).apply {
                setUp(record)
                startVideo()
                // Drops every pending callback and message on the shared main handler before the
                // new record's labels are filled.
                MainHandler.handler.removeCallbacksAndMessages(null)
                titleView.text = record.title
                authorView.text = record.author
                // Counts above 10000 are shown in units of 万 with one decimal, rounded down, so
                // 123456 becomes 12.3万. Exactly 10000 stays as it is, and a record without views
                // shows 0.
                viewsView.text = "${if (record.views != null) {
                    val views = ViewCounts.count(record).toString()
                    if (views.toInt() > 10000) {
                        "${(BigDecimal(views.toInt()).divide(BigDecimal(10000), 1, RoundingMode.DOWN))}万"
                    } else views
                } else "0"}次观看"
                this@RecordListFragment.context?.let {
                    // The avatar is center-cropped and given rounded corners on all sides, sized
                    // by the common_rounded_size dimension.
                    Glide.with(it).load(record.authorHeadUri).apply(
                        RequestOptions.bitmapTransform(MultiTransformation(CenterCrop(),
                            RoundedCornersTransformation(it.resources.getDimensionPixelSize(R.dimen.common_rounded_size), 0, RoundedCornersTransformation.CornerType.ALL))))
                        .into(headerView)
                }
                setListener(SettingsClickHandler(this@RecordListFragment, 2))
            }
            // When a video finishes, a random record of the last loaded page is played next
            requireView().findViewById<CustomVideo>(R.id.cv_video).completeListener = {
                if (pageRecords.size > 0) {
                    val record = pageRecords[(pageRecords.indices).random()]
                    requireView().findViewById<TextView>(R.id.tv_title).text = record.title
                    requireView().findViewById<TextView>(R.id.tv_author).text = record.author
                    requireView().findViewById<TextView>(R.id.tv_views).text = "${if (record.views != null) {
                        val views = ViewCounts.count(record).toString()
                        if (views.toInt() > 10000) {
                            "${(BigDecimal(views.toInt()).divide(BigDecimal(10000), 1, RoundingMode.DOWN))}万"
                        } else views
                    } else "0"}次观看"
                    context?.let {
                        // Loaded with the application context, but only while the fragment still
                        // has a context.
                        Glide.with(App.getInstance().mContext).load(record.authorHeadUri).apply(
                            RequestOptions.bitmapTransform(MultiTransformation(CenterCrop(),
                                RoundedCornersTransformation(App.getInstance().mContext.resources.getDimensionPixelSize(R.dimen.common_rounded_size), 0, RoundedCornersTransformation.CornerType.ALL))))
                            .into(requireView().findViewById<ImageView>(R.id.iv_header))
                    }
                    view?.findViewById<CustomVideo>(R.id.cv_video)?.setUp(record)
                    view?.findViewById<CustomVideo>(R.id.cv_video)?.startVideo()
                    // A shared mutable flag, so the click listener and this code see the same
                    // collected state for the record now playing.
                    val realCollection = Ref.BooleanRef().apply { element = collection.contains(record) }
                    requireView().findViewById<ImageView>(R.id.iv_collect).setImageResource(App.getInstance().mResourceProvider.getDrawableId(if (realCollection.element) R.drawable.collection_fill else R.drawable.collection_unfill))
                    requireView().findViewById<ImageView>(R.id.iv_collect).setOnClickListener(CollectClickListener(realCollection, collection, record, this@RecordListFragment))
                }
            }
            // Same collect-icon setup for the record passed in; the completion handler repeats it
            // for each random follow-up.
            val realCollection = Ref.BooleanRef().apply { element = collection.contains(record) }
            collectView.setImageResource(App.getInstance().mResourceProvider.getDrawableId(if (realCollection.element) R.drawable.collection_fill else R.drawable.collection_unfill))
            collectView.setOnClickListener(CollectToggleListener(realCollection, collection, record, this@RecordListFragment))
            // First page request; the load-more listener is attached after it, so later loads go
            // through RequestDispatcher.
            loadRecords(false, channel!!, null)
            requireView().findViewById<SmartRefreshLayout>(R.id.srl_video).setOnLoadMoreListener(RequestDispatcher(this, channel, 5))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // The view is not attached to the container here; the fragment framework adds the returned
        // view itself.
        return inflater.inflate(R.layout.fragment_single_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Pull-to-refresh is turned off, leaving load-more as the only gesture.
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_video).setEnableRefresh(false)
    }

    fun loadRecords(refresh: Boolean, channelId: String, callback: ((Video) -> Unit)?) {
        // Saved before any reset or increment, so the callback can compare it with page later.
        val requestedPage = page
        if (!hasMore) {
            page = 1
        }
        // page++ sends the current value and leaves the next one, for example requesting page 2
        // and leaving page at 3.
        APIManager(requireContext()).video(page++, pageSize, "", channelId, PageResultCallback(callback, this, requestedPage, refresh))
    }

    fun getPosition(): Int {
        return position
    }

    override fun handleBackPressed(): Boolean {
        // Stops and releases every player, then reports the back press as handled.
        Jzvd.releaseAllVideos()
        return true
    }

    override fun resume() {
        // The page is shown again: onPause released every player, so the bound record plays again.
        view?.findViewById<CustomVideo>(R.id.cv_video)?.startVideo()
    }

    override fun onPause() {
        super.onPause()
        // Releases every player whenever the fragment pauses, not only when it is removed.
        Jzvd.releaseAllVideos()
    }
}
