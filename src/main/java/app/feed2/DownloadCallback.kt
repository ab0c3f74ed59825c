/*
 * Reacts to the end of an okdownload task for one Video.Record. On a completed task it makes a
 * copy of the record that points at the downloaded file, moves the copy to the front of the
 * "download" and "videoWallpaper" lists kept by CollectionStore, then passes the file to
 * VideoIndexer. On any other end it shows a toast. All the other listener callbacks are empty, so
 * progress and connection events are ignored.
 */
package app.feed2

import android.widget.Toast
import androidx.fragment.app.Fragment
import app.collection.App
import app.logging.VideoIndexer
import app.storage.CollectionStore
import com.google.gson.reflect.TypeToken
import com.dralarel.qwq.video.v.sdk.api.Video
import java.io.File
import com.liulishuo.okdownload.DownloadListener
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.StatusUtil
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause

/**
 * taskEnd reads record only through Video.Record.copyOf and changes the record that call returns.
 */
class DownloadCallback internal constructor(val record: Video.Record, val fragment: Fragment) : DownloadListener {
    override fun downloadFromBreakpoint(task: DownloadTask, info: BreakpointInfo) {
    }

    override fun downloadFromBeginning(task: DownloadTask, info: BreakpointInfo, cause: ResumeFailedCause) {
    }

    override fun connectTrialStart(
        task: DownloadTask,
        requestHeaderFields: Map<String?, MutableList<String?>?>
    ) {
    }

    override fun connectStart(
        task: DownloadTask,
        blockIndex: Int,
        requestHeaderFields: Map<String?, MutableList<String?>?>
    ) {
    }

    override fun fetchStart(task: DownloadTask, blockIndex: Int, increaseBytes: Long) {
    }

    override fun fetchProgress(task: DownloadTask, blockIndex: Int, increaseBytes: Long) {
    }

    override fun fetchEnd(task: DownloadTask, blockIndex: Int, increaseBytes: Long) {
    }

    override fun connectTrialEnd(
        task: DownloadTask,
        blockIndex: Int,
        responseHeaderFields: Map<String?, MutableList<String?>?>
    ) {
    }

    override fun connectEnd(
        task: DownloadTask,
        blockIndex: Int,
        taskRetryCount: Int,
        responseHeaderFields: Map<String?, MutableList<String?>?>
    ) {
    }

    override fun taskStart(task: DownloadTask) {
    }

    /**
     * Only this callback acts; the others are empty. When StatusUtil.isCompleted(task) holds, a copy
     * pointing at the downloaded file is placed first in both saved lists. Otherwise a toast is
     * shown.
     */
    override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?) {
        // taskEnd runs for every end cause; success is judged from the task's stored status, not
        // from cause, and realCause is not read.
        if (StatusUtil.isCompleted(task)) {
            val newRecord: Video.Record = Video.Record.copyOf(this.record)
            // The !! throws if the task has no target file, before either list is touched.
            val file: File = task.file!!
            newRecord.localUri = file.getAbsolutePath()
            // isSmall set to true is what makes DownloadFragment open this record on pager page 6
            // instead of page 5.
            newRecord.isSmall = true
            /* put the record at the front of the download list */
            val downloads: MutableList<Video.Record> = CollectionStore.load(
                App.getInstance().mContext, "download",
                object : TypeToken<ArrayList<Video.Record?>?>() {
                }.getType()
            )
            // Removal uses Video.Record equality; when that matches an earlier entry for the same
            // video, a repeat download moves the video to the front instead of listing it twice.
            downloads.remove(newRecord)
            downloads.add(0, newRecord)
            // The app's context, since the download can end after the fragment is detached.
            CollectionStore.save(App.getInstance().mContext, "download", downloads)
            /* put the record at the front of the videoWallpaper list */
            val wallpaperVideos: MutableList<Video.Record?> = CollectionStore.load(
                App.getInstance().mContext,
                "videoWallpaper",
                object : TypeToken<ArrayList<Video.Record?>?>() {
                }.getType()
            )
            wallpaperVideos.remove(newRecord)
            wallpaperVideos.add(0, newRecord)

            CollectionStore.save(App.getInstance().mContext, "videoWallpaper", wallpaperVideos)
            // duration is scaled by 1000, so a record whose duration is 90 is indexed with 90000;
            // the download list formats that field as seconds. The !! throws on a null duration
            // after both lists have already been saved.
            VideoIndexer.insert2(
                App.getInstance().mContext,
                task.file!!.getAbsolutePath(),
                0L,
                1000L * newRecord.duration!!
            )
        }else{
            // Every end that is not completed gets the same long toast, built on the app context.
            Toast.makeText(App.getInstance().mContext,"下载失败",Toast.LENGTH_LONG).show()
        }
    }
}
