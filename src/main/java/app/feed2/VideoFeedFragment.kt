/*
 * Shows a vertical, page-at-a-time video feed. Pages of Video.Record come from APIManager and are
 * appended to records, the same list the VideoAdapter shows, and each new record's video is also
 * downloaded into the loader folder under the app's external files directory. The first load
 * happens once, from whichever of setUserVisibleHint, onViewCreated or resume first finds the
 * fragment shown; after that, these callbacks and the layout manager's page listener only start or
 * release players. The loading flag allows one page request at a time, and records is locked
 * whenever a background cache clear or a page append touches it.
 */
package app.feed2

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import cn.jzvd.Jzvd
import com.google.android.exoplayer2.ui.PlayerView
import com.dralarel.qwq.video.feed.sdk.view.VideoAdapter
import com.dralarel.qwq.video.feed.sdk.view.ViewPagerLayoutManager
import com.dralarel.qwq.video.v.sdk.api.APIManager
import com.dralarel.qwq.video.v.sdk.api.IResume
import com.dralarel.qwq.video.v.sdk.api.Video
import com.dralarel.qwq.video.v.sdk.R
import app.prefs.PrefsUtils
import app.stats.VisitTask
import app.logging.AppLog
import app.logging.FileUtils
import listener.OnPageChangeListener
import app.collection.App
import com.google.android.exoplayer2.source.MediaSource
import com.liulishuo.okdownload.DownloadTask
import java.io.File
import kotlin.random.Random

private class AttachStateListener : RecyclerView.OnChildAttachStateChangeListener {
    override fun onChildViewDetachedFromWindow(view: View) {
    }
    override fun onChildViewAttachedToWindow(view: View) {
    }
}

/**
 * startTime holds the moment the feed was last shown and is reset to 0 when it is hidden or
 * paused, so the "startTime >= 10" checks pass only while a start time is recorded.
 */
class VideoFeedFragment : Fragment(), IResume {
    private var startTime = 0L
    private lateinit var settings: MediaSource.Factory
    /**
     * The adapter is given this same list in onViewCreated, so appends here become visible once
     * notifyItemRangeInserted is called.
     */
    val records: MutableList<Video.Record> = ArrayList()
    lateinit var adapter: VideoAdapter
    private var firstLoad = true
    private var loading = false
    val layoutManager = ViewPagerLayoutManager(context, 1)
    /**
     * -1 means no page has been played yet, so the first onPageSelected(0) is not skipped by the
     * same-position check.
     */
    var currentPosition = -1

    companion object {
        const val START_INDEX = 0

        /**
         * Both paths are canonical, so ".." and links are resolved first. The added separator
         * stops a sibling such as "loader2" from matching "loader". For example, "/b.mp4" gives
         * "<base>/b.mp4" and passes, while "/../x" resolves outside the base and fails.
         */
        private fun isWithin(baseDir: File, fileName: String): Boolean {
            val basePath = baseDir.canonicalPath
            val targetPath = File(baseDir, fileName).canonicalPath
            return targetPath.startsWith(basePath + File.separator)
        }

        private fun downloadVideo(owner: VideoFeedFragment, videoRecord: Video.Record) {
            // The name keeps the last "/" and everything after it, e.g. "a/b.mp4" -> "/b.mp4". A
            // uri with no "/" gives lastIndexOf -1 and substring throws.
            val fileName = videoRecord.videoUri!!.substring(videoRecord.videoUri!!.lastIndexOf("/"))
            val loaderDir =
                File("${App.getInstance().mContext.getExternalFilesDir(null)!!.absolutePath}${File.separator}loader")
            // A name that resolves outside the loader folder is not downloaded at all.
            if (!isWithin(loaderDir, fileName)) {
                return
            }
            DownloadTask.Builder(
                videoRecord.videoUri!!,
                loaderDir
            ).apply {
                // Progress callbacks come at most every 30 ms, and a task that is already complete
                // is passed instead of fetched again.
                setMinIntervalMillisCallbackProcess(30)
                setFilename(fileName)
                setPassIfAlreadyCompleted(true)
            }.build().enqueue(DownloadTaskListener(videoRecord))
        }

        /**
         * The folder is deleted first. Then each record whose localUri points into "loader" is
         * cleared, so no record keeps a path to a deleted file.
         */
        private fun clearLocalCache(owner: VideoFeedFragment) {
            val dirCache =
                File("${App.getInstance().mContext.getExternalFilesDir(null)!!.absolutePath}${File.separator}loader")
            FileUtils.deleteFile(dirCache)
            // This runs on its own thread: the list is locked against a page appended meanwhile.
            synchronized(owner.records) {
                owner.records.stream().filter { it.localUri != null && it.localUri!!.contains("loader") }
                    .forEach { it.localUri = null }
            }
        }
    }

    private fun loadVideos() {
        // Nothing is fetched once the activity is gone or finishing.
        if (this.activity == null || this.requireActivity().isFinishing) {
            return
        }
        // A page on its way is not asked for again: a second request would read the same saved page.
        if (loading) {
            return
        }
        // Both the success and error callbacks set this back to false. Otherwise no later page
        // could ever be requested.
        loading = true
        val cacheFolder =
                File("${App.getInstance().mContext.getExternalFilesDir(null)!!.absolutePath}${File.separator}loader")
        // When the folder is larger than 1100, by FileUtils.getFolderSize, it is cleared on a
        // separate thread while this request goes on.
        if (FileUtils.getFolderSize(cacheFolder) > 1100) {
            Thread { clearLocalCache(this) }.start()
        }
        val topicId = "15498"
        val feedType = 3
        // without a saved page, fetch starts at page Random.nextInt(1, 50)
        var page = PrefsUtils.get(
            App.getInstance().mContext,
            "small_video_page",
            Random.nextInt(1, 50)
        ) as Int
        APIManager(App.getInstance().mContext).video(page, feedType, "", topicId, object : APIManager.Result<Video> {
            override fun success(result: Video) {
                loading = false
                val videoRecord = (result as Video)
                // A result with sustain true moves the saved page forward by one, so the next
                // request continues; any other result restarts from page 1.
                if (videoRecord.sustain == true) {
                    PrefsUtils.put(App.getInstance().mContext, "small_video_page", page + 1)
                } else {
                    PrefsUtils.put(App.getInstance().mContext, "small_video_page", 1)
                }
                // The size is taken before the append, so only the new items are announced. For
                // example, 10 old and 5 new records give notifyItemRangeInserted(10, 5).
                val startPosition = records.size
                // Each record's download starts on its own thread before the record is added to
                // the list.
                videoRecord.records.orEmpty().forEach { record ->
                    Thread { downloadVideo(this@VideoFeedFragment, record) }.start()
                }
                synchronized(records) {
                    records.addAll(videoRecord.records.orEmpty())
                }
                adapter.notifyItemRangeInserted(startPosition, records.size - startPosition)
            }
            override fun error() {
                loading = false
                Toast.makeText(App.getInstance().mContext.applicationContext, "加载失败", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * position only selects the record for the ad check and must be a valid index into records.
     * The player started is the one in the RecyclerView's first attached child, and only while the
     * fragment is resumed.
     */
    private fun playVideoAt(position: Int) {
        if (this.view?.findViewById<RecyclerView>(R.id.rv_tiktok)?.getChildAt(0) != null) {
            if (!records[position].isAd && this.isResumed) {
                this.view!!.findViewById<RecyclerView>(R.id.rv_tiktok).getChildAt(0).findViewById<PlayerView>(R.id.video_surface_view).player?.play()
            }
        }
    }

    /**
     * This stops both the adapter's players and any Jzvd players.
     */
    private fun releaseVideos() {
        adapter.pauseAll()
        Jzvd.releaseAllVideos()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        AppLog.debug("aaaaaaaaaaaaa", "setUserVisibleHint isVisibleToUser:$isVisibleToUser")
        // When hidden, the elapsed time is computed in whole seconds and startTime is cleared.
        if (!isVisibleToUser) {
            if (startTime >= 10) {
                val dur = (System.currentTimeMillis() - startTime) / 1000
                HashMap<String, Long>().apply { put("time", dur) }
            }
            startTime = 0L
            // Before the view is made there is no adapter and nothing plays.
            if (!::adapter.isInitialized) return
            releaseVideos()
        } else {
            startTime = System.currentTimeMillis()
            Thread(VisitTask.INSTANCE).start()
            // On the first visible call, the loader folder setup thread starts and the first page
            // is loaded. Later calls only resume playback of the first child.
            if (firstLoad) {
                firstLoad = false
                Thread(CacheDirInitTask).start()
                loadVideos()
            } else {
                if (view?.findViewById<RecyclerView>(R.id.rv_tiktok) == null) {
                    return
                }
                playVideoAt(0)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // settings must be set here, before onViewCreated passes it to the VideoAdapter, because
        // it is lateinit.
        settings = App.getInstance().mMediaSourceFactory
        return inflater.inflate(R.layout.fragment_small_video, container, false)
    }

    /**
     * Returns false only when the view is on screen and its visible rect covers its full measured
     * size; otherwise it returns true. For example, a 1080x1920 view with only 1080x1000 visible
     * counts as partially hidden.
     */
    fun isPartiallyHidden(view: View): Boolean {
        val visibleRect = Rect()
        val globalVisible = view.getGlobalVisibleRect(visibleRect)
        return if (globalVisible
            && visibleRect.width() >= view.measuredWidth
            && visibleRect.height() >= view.measuredHeight) !globalVisible
        else true
    }

    override fun onPause() {
        super.onPause()
        releaseVideos()
        // This is the same seconds-elapsed step as in setUserVisibleHint, after the players are
        // released.
        if (startTime >= 10) {
            val dur = (System.currentTimeMillis() - startTime) / 1000
            HashMap<String, Long>().apply { put("time", dur) }
        }
        startTime = 0L
    }

    /**
     * ViewPager2 resumes the tab it shows instead of setting the visible hint, so coming back to a
     * loaded feed plays its current page again. Before the first load (and the agreement) nothing
     * starts here.
     */
    override fun onResume() {
        super.onResume()
        if (!firstLoad) resume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val activity = activity!!
        activity.window.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )
        adapter = VideoAdapter(activity, this, settings)
        layoutManager.setOrientation(1)
        layoutManager.setScrollEnabled(true)
        requireView().findViewById<RecyclerView>(R.id.rv_tiktok).setHasFixedSize(true)
        // One page plus the preload count on each side is kept. For example, a preload count of 2
        // keeps 5 item views.
        requireView().findViewById<RecyclerView>(R.id.rv_tiktok).setItemViewCacheSize(1 + layoutManager.getPreloadCount() * 2)
        // The cast holds because records is created as an ArrayList. Both the fragment and the
        // adapter then work on one list.
        adapter.videos = records as ArrayList<Video.Record>
        requireView().findViewById<RecyclerView>(R.id.rv_tiktok).setLayoutManager(layoutManager)
        requireView().findViewById<RecyclerView>(R.id.rv_tiktok).setAdapter(adapter)
        layoutManager.setOnPageListener(object : OnPageChangeListener {
            override fun onPageSelected(position: Int, bottomOrRight: Boolean) {
                // More is requested when the selected page is within the preload count of the end.
                // For example, with preload 2 and 10 records, position 8 gives 10 >= 10. The
                // loading flag drops any repeated calls.
                if (layoutManager.getPreloadCount() + position >= records.size) {
                    loadVideos()
                }
                if (currentPosition == position) {
                    return
                }
                playVideoAt(position)
                currentPosition = position
            }
            override fun onInitComplete() {
                playVideoAt(0)
            }
            override fun onPageReleased(isNext: Boolean, position: Int) {
                // Only releasing the page being played stops the players. Release events for other
                // pages do nothing.
                if (currentPosition == position) {
                    releaseVideos()
                }
            }
        })
        requireView().findViewById<RecyclerView>(R.id.rv_tiktok).addOnChildAttachStateChangeListener(AttachStateListener())
        // firstLoad is cleared before loading, so a later setUserVisibleHint or resume does not
        // start a second first load.
        if (firstLoad && !isPartiallyHidden(view)) {
            firstLoad = false
            try {
                Thread(LoaderDirCleaner).start()
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
            loadVideos()
        }
    }

    /**
     * This runs each time the feed is resumed through IResume. It records the start time, starts a
     * VisitTask thread, and then either does the first load (if the view exists and is fully
     * visible) or replays the layout manager's current page unless it is an ad.
     */
    override fun resume() {
        startTime = System.currentTimeMillis()
        Thread(VisitTask.INSTANCE).start()
        if (firstLoad && view != null && !isPartiallyHidden(this.view!!)) {
            firstLoad = false
            Thread(LoaderDirInitializer).start()
            loadVideos()
        } else if (view?.findViewById<RecyclerView>(R.id.rv_tiktok)?.getChildAt(0) != null) {
            if (!records[layoutManager.getCurrentIndex()].isAd && this.isResumed) {
                playVideoAt(layoutManager.getCurrentIndex())
            }
        }
    }
}
