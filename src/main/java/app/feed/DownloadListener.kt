/*
 * Handles okdownload callbacks for one feed item's download and acts only when the task ends. On
 * completion it takes the adapter's record at the stored position and sets its localUri to the
 * downloaded file. It then moves that record to the front of the persisted "download" list, shows
 * a toast and registers the file with VideoIndexer. Any other ending shows a failure toast.
 */
package app.feed

import android.view.View
import android.widget.Toast
import app.logging.AppLog
import app.logging.VideoIndexer
import com.google.gson.reflect.TypeToken
import com.dralarel.qwq.video.v.sdk.api.Video
import app.storage.CollectionStore
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.StatusUtil
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause

class DownloadListener(
    private val owner: VideoFeedAdapter,
    private val position: Int,
    private val view: View,
) : com.liulishuo.okdownload.DownloadListener {

    /**
     * The connection and progress callbacks are left empty, so nothing reacts to a download until
     * taskEnd.
     */
    override fun connectStart(task: DownloadTask, id: Int, requestHeaderFields: Map<String, List<String>>) {}
    override fun downloadFromBeginning(task: DownloadTask, info: BreakpointInfo, cause: ResumeFailedCause) {}
    override fun downloadFromBreakpoint(task: DownloadTask, info: BreakpointInfo) {}
    override fun connectTrialEnd(task: DownloadTask, id: Int, responseHeaderFields: Map<String, List<String>>) {}
    override fun fetchStart(task: DownloadTask, soFar: Int, total: Long) {}
    override fun connectEnd(task: DownloadTask, id: Int, count: Int, responseHeaderFields: Map<String, List<String>>) {}
    override fun taskStart(task: DownloadTask) {}
    override fun fetchProgress(task: DownloadTask, soFar: Int, total: Long) {}
    override fun fetchEnd(task: DownloadTask, soFar: Int, total: Long) {}
    override fun connectTrialStart(task: DownloadTask, requestHeaderFields: Map<String, List<String>>) {}

    /**
     * Success is decided by StatusUtil.isCompleted alone. cause and e are not inspected, so any
     * other outcome shows the failure toast.
     */
    override fun taskEnd(task: DownloadTask, cause: EndCause, e: Exception?) {
        AppLog.error("Download", StatusUtil.isCompleted(task).toString())
        if (StatusUtil.isCompleted(task)) {
            // position is the index captured when this listener was built, so the record read is
            // whatever sits at that index in the adapter's list when the download ends.
            val p = Video.Record.copyOf(VideoFeedAdapter.getRecords(owner)[position])
            p.localUri = task.file!!.absolutePath
            val list: MutableList<Video.Record> = CollectionStore.load(
                view.context, "download", object : TypeToken<MutableList<Video.Record>>() {}.type
            )
            // Removing before inserting at index 0 moves a record that is already listed to the
            // front instead of adding a second entry, as far as Record equality matches it.
            list.remove(p)
            list.add(0, p)
            CollectionStore.save(view.context, "download", list)
            val msg = "视频下载完成,已储存至 ${task.file!!.absolutePath}"
            Toast.makeText(view.context, msg, Toast.LENGTH_SHORT).show()
            // duration is treated as whole seconds, as in the feed cards, so 95 becomes 95000
            // here; a null duration throws.
            VideoIndexer.insert2(view.context, task.file!!.absolutePath, 0L, 1000L * p.duration!!)
        } else {
            Toast.makeText(view.context, "下载失败", Toast.LENGTH_LONG).show()
        }
    }
}
