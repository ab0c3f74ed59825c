package app.feed2

import com.dralarel.qwq.video.v.sdk.api.Video
import com.liulishuo.okdownload.DownloadListener
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.StatusUtil
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause

/**
 * Only the taskEnd callback acts; every other callback is left empty.
 */
class DownloadTaskListener(private val record: Video.Record) : DownloadListener {

    override fun connectStart(task: DownloadTask, i: Int, requestHeaderFields: Map<String, List<String?>>) {

    }

    override fun downloadFromBeginning(task: DownloadTask, info: BreakpointInfo, cause: ResumeFailedCause) {

    }

    override fun downloadFromBreakpoint(task: DownloadTask, info: BreakpointInfo) {

    }

    override fun connectTrialEnd(task: DownloadTask, i: Int, responseHeaderFields: Map<String, List<String?>>) {

    }

    override fun fetchStart(task: DownloadTask, i: Int, l: Long) {

    }

    override fun connectEnd(
        task: DownloadTask,
        i: Int,
        i1: Int,
        responseHeaderFields: Map<String, List<String?>?>,
    ) {
    }

    override fun taskStart(task: DownloadTask) {

    }

    override fun fetchProgress(task: DownloadTask, i: Int, l: Long) {

    }

    override fun taskEnd(
        task: DownloadTask,
        cause: EndCause,
        e: Exception?,
    ) {
        // Acts only when StatusUtil.isCompleted accepts the task. getFile() must return a file here,
        // or !! throws.
        if (StatusUtil.isCompleted(task)) {
            // The feed's own record gets the cached file, so clearLocalCache can reset it later.
            val newRecord = record
            newRecord.localUri = task.file!!.absolutePath
            // isSmall = true is the flag openRecordInPlayer in CollectionFragment reads to choose
            // page 6.
            newRecord.isSmall = true
        }
    }

    override fun fetchEnd(task: DownloadTask, i: Int, l: Long) {

    }

    override fun connectTrialStart(task: DownloadTask,
                        requestHeaderFields: Map<String, List<String?>?>,
    ) {

    }
}
