/*
 * Download callback for one video record that acts only when the task ends. On completion it puts
 * a copy of the record, pointing at the downloaded file, at the front of the persisted "download"
 * list. It then shows the saved path and registers the file with the video indexer. Otherwise it
 * shows a failure toast. All other callbacks are empty.
 */
package app.feed2

import android.widget.Toast
import androidx.fragment.app.Fragment
import app.collection.App
import app.logging.VideoIndexer
import app.storage.CollectionStore
import com.google.gson.reflect.TypeToken
import com.liulishuo.okdownload.DownloadListener
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.StatusUtil
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.dralarel.qwq.video.v.sdk.api.Video

class VideoDownloadListener(
    private val record: Video.Record,
    private val fragment: Fragment
) : DownloadListener {

    override fun taskStart(task: DownloadTask) {
    }

    override fun fetchStart(task: DownloadTask, blockIndex: Int, contentLength: Long) {
    }

    override fun fetchProgress(task: DownloadTask, blockIndex: Int, increaseBytes: Long) {
    }

    override fun fetchEnd(task: DownloadTask, blockIndex: Int, contentLength: Long) {
    }

    override fun connectStart(
        task: DownloadTask,
        blockIndex: Int,
        requestHeaderFields: MutableMap<String, MutableList<String>>
    ) {
    }

    override fun connectEnd(
        task: DownloadTask,
        blockIndex: Int,
        responseCode: Int,
        responseHeaderFields: MutableMap<String, MutableList<String>>
    ) {
    }

    override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?) {
        // Success is judged by the task's stored status, not by the end cause passed in.
        if (StatusUtil.isCompleted(task)) {
            //存入下载列表  
            val copy = Video.Record.copyOf(record)
            // task.file!! throws if the task has no file.
            copy.localUri = task.file!!.absolutePath
            copy.isSmall = true
            val download = CollectionStore.load<MutableList<Video.Record>>(
                App.getInstance().mContext, "download", object : TypeToken<MutableList<Video.Record>>() {}.type
            )
            // Removal matches by the record's equality, so downloading the same record again moves
            // it to the front instead of adding a second entry.
            download.remove(copy) // 防止重复添加
            download.add(0, copy)

            CollectionStore.save(
                App.getInstance().mContext,
                "download",
                download
            )
            Toast.makeText(
                App.getInstance().mContext,
                "视频下载完成,已储存至 ${task.file!!.absolutePath}",
                Toast.LENGTH_SHORT
            ).show()
            // Duration is multiplied by 1000 for the end argument, e.g. 12 becomes 12000. A null
            // duration throws here, after the list is already saved and the toast shown.
            VideoIndexer.insert2(
                App.getInstance().mContext,
                task.file!!.absolutePath, 0L, 1000L * record.duration!!
            )
        } else {
            // Any end that is not completed, cancellation included, lands here.
            Toast.makeText(App.getInstance().mContext, "下载失败", Toast.LENGTH_LONG).show()
        }
    }

    override fun connectTrialStart(task: DownloadTask, requestHeaderFields: MutableMap<String, MutableList<String>>) {
    }

    override fun connectTrialEnd(
        task: DownloadTask,
        responseCode: Int,
        responseHeaderFields: MutableMap<String, MutableList<String>>
    ) {
    }

    override fun downloadFromBeginning(task: DownloadTask, info: BreakpointInfo, cause: ResumeFailedCause) {
    }

    override fun downloadFromBreakpoint(task: DownloadTask, info: BreakpointInfo) {
    }
}
