/*
 * Shows a paged video feed. onCreate restores the page counter and starts the first load, and each
 * load-more gesture starts another. loadVideos sends a request through APIManager with a
 * ResultHandler. That handler writes the activity's page, hasMore, records and adapter fields, so
 * these fields are shared between the activity and every pending request. The first successful
 * page creates the adapter, and later pages are announced as inserted rows.
 */
package com.dralarel.qwq.video.v.sdk

import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import cn.jzvd.Jzvd
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.dralarel.qwq.video.v.sdk.api.APIManager
import com.dralarel.qwq.video.v.sdk.api.Video
import com.dralarel.qwq.video.v.sdk.widget.CustomVideo
import app.feed.VideoAdapter
import app.prefs.PrefsUtils
import app.logging.AppLog

public class PlayerActivity public constructor() : AppCompatActivity()
{
    private lateinit var adapter: VideoAdapter

    /**
     * The next page to request; loadVideos sends it and then increments it, and error() rolls it
     * back.
     */
    private var page: Int = 1

    private var pageSize: Int = 10

    /**
     * Copied from the server's sustain flag after each success; when it is false, the next load
     * starts again from page 1.
     */
    private var hasMore: Boolean = true

    private val records: MutableList<Video.Record> = mutableListOf()

    private var newRecords: List<Video.Record> = ArrayList()

    protected override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(2131558436)

        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
        getWindow().addFlags(Int.MIN_VALUE)

        getWindow().setStatusBarColor(Color.parseColor("#000000"))

        // Restores the counter from the "player_page" preference, with 1 passed as the default;
        // the cast throws if the stored value is not an Int.
        page = PrefsUtils.get(this, "player_page", 1) as Int

        this.findViewById<SmartRefreshLayout>(2131362224).setEnableRefresh(false)

        // Load-more passes refresh = true, which makes the handler close the footer; the first
        // load passes false because no footer is open.
        this.findViewById<SmartRefreshLayout>(2131362224).setOnLoadMoreListener { this.loadVideos(true, "") { } }

        this.loadVideos(false, "") { }
    }

    protected override fun onPause()
    {
        super.onPause()
        Jzvd.releaseAllVideos()
    }

    /**
     * Example: with page = 3 and hasMore true, page 3 is sent, page becomes 4 and start = 3. With
     * hasMore false and page 7, page 1 is sent, page becomes 2, and a failure restores 7.
     */
    fun loadVideos(refresh: Boolean, channelId: String, callback: ((Video) -> Unit)?)
    {
        // page as it was before a possible reset
        val start = page

        if (!hasMore)
        {
            page = 1
        }

        // page++ increments before the answer arrives, so a second load started meanwhile asks for
        // the following page.
        APIManager(this@PlayerActivity).video(page++, pageSize, "", channelId, ResultHandler(callback, activity = this@PlayerActivity, requestPage = start, refresh = refresh))
    }

    /**
     * Holds one request's requestPage and refresh values, and applies that request's outcome to
     * the shared fields of the activity.
     */
    class ResultHandler(private val callback: ((Video) -> Unit)?, private val activity: PlayerActivity, private val requestPage: Int, private val refresh: Boolean) : APIManager.Result<Video>
    {
        public override fun error()
        {
            // The failed page is asked for again by the next load.
            activity.page = requestPage

            // Only a failed first page shows the empty list; a later one keeps the rows shown.
            if (!activity::adapter.isInitialized)
            {
                activity.findViewById<RecyclerView>(2131362222).setAdapter(VideoAdapter(activity, mapOf("title" to activity.findViewById<TextView>(2131362349), "author" to activity.findViewById<TextView>(2131361885), "views" to activity.findViewById<TextView>(2131362389), "header" to activity.findViewById<ImageView>(2131362077), "collect" to activity.findViewById<ImageView>(2131361932)), activity.findViewById<CustomVideo>(2131362209), arrayListOf<Video.Record>()))
            }

            if (refresh)
            {
                activity.findViewById<SmartRefreshLayout>(2131362224).finishLoadMore(false)
            }
        }

        public override fun success(`data`: Video)
        {
            callback?.invoke(data)

            // The response must carry both sustain and records, since !! throws on null.
            activity.hasMore = data.sustain!!

            // Example: 10 rows shown and 10 received give start = 10, so
            // notifyItemRangeInserted(10, 10) is sent below.
            var start = activity.records.size

            activity.newRecords = data.records!!

            for (i in activity.newRecords.indices)
            {
                activity.records.add(activity.newRecords[i])
            }

            AppLog.error("Player", "page = " + activity.page)

            // The first page that arrives makes the adapter; later pages are announced to it.
            if (!activity::adapter.isInitialized)
            {
                activity.adapter = VideoAdapter(activity, mapOf("title" to activity.findViewById<TextView>(2131362349), "author" to activity.findViewById<TextView>(2131361885), "views" to activity.findViewById<TextView>(2131362389), "header" to activity.findViewById<ImageView>(2131362077), "collect" to activity.findViewById<ImageView>(2131361932)), activity.findViewById<CustomVideo>(2131362209), activity.records)

                activity.findViewById<RecyclerView>(2131362222).setAdapter(activity.adapter)
            }
            else
            {
                AppLog.error("PLAYER", "start = " + start + ", size = " + activity.records.size)

                activity.adapter.notifyItemRangeInserted(start, activity.records.size - start)
            }

            if (refresh)
            {
                activity.findViewById<SmartRefreshLayout>(2131362224).finishLoadMore()
            }
        }
    }

    public companion object
    {
        public final const val FIRST_INDEX: Int = 0
    }
}
