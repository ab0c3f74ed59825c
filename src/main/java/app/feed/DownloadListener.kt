package app.feed

import android.view.View
import android.widget.Toast
import app.logging.AppLog
import app.logging.VideoIndexer
import com.google.gson.reflect.TypeToken
import com.dralarel.qwq.video.v.sdk.api.Video
import download.DownloadCallback
import download.DownloadTask
import download.TaskStatus
import native_.CollectionStore
import progress.TaskInfo
import reason.EndReason
import reason.RestartReason

/**
 * Acts only on task completion; every other download callback is a no-op.
 */
class DownloadListener(
    private val owner: VideoFeedAdapter,
    private val position: Int,
    private val view: View,
) : DownloadCallback {

    override fun onTaskStart(task: DownloadTask, id: Int, requestHeaderFields: Map<String, List<String>>) {}
    override fun onTaskFailed(task: DownloadTask, info: TaskInfo, cause: RestartReason) {}
    override fun onInfoReady(task: DownloadTask, info: TaskInfo) {}
    override fun onResponseHeaders(task: DownloadTask, id: Int, responseHeaderFields: Map<String, List<String>>) {}
    override fun onProgress(task: DownloadTask, soFar: Int, total: Long) {}
    override fun onResumeHeaders(task: DownloadTask, id: Int, count: Int, responseHeaderFields: Map<String, List<String>>) {}
    override fun onTaskStarted(task: DownloadTask) {}
    override fun onProgressUpdate(task: DownloadTask, soFar: Int, total: Long) {}
    override fun onTaskCancelled(task: DownloadTask, soFar: Int, total: Long) {}
    override fun onRequestHeaders(task: DownloadTask, requestHeaderFields: Map<String, List<String>>) {}

    /**
     * Success is decided by TaskStatus.isCompleted alone. cause and e are not inspected, so any
     * other outcome shows the failure toast.
     */
    override fun onTaskCompleted(task: DownloadTask, cause: EndReason, e: Exception?) {
        AppLog.error("Download", TaskStatus.isCompleted(task).toString())
        if (TaskStatus.isCompleted(task)) {
            val p = Video.Record.copyOf(VideoFeedAdapter.getRecords(owner)[position])
            p.localUri = task.targetFile()!!.absolutePath
            val list: MutableList<Video.Record> = CollectionStore.load(
                view.context, "download", object : TypeToken<MutableList<Video.Record>>() {}.type
            )
            // Removing before inserting at index 0 moves an equal record to the front instead of
            // listing it twice.
            list.remove(p)
            list.add(0, p)
            CollectionStore.save(view.context, "download", list)
            val msg = "视频下载完成,已储存至 ${task.targetFile()!!.absolutePath}"
            Toast.makeText(view.context, msg, Toast.LENGTH_SHORT).show()
            // duration is in seconds, as VideoAdapter formats it, so it is scaled by 1000 into
            // milliseconds here.
            VideoIndexer.insertVideo(view.context, task.targetFile()!!.absolutePath, 0L, 1000L * p.duration!!)
        } else {
            Toast.makeText(view.context, "下载失败", Toast.LENGTH_LONG).show()
        }
    }
}
