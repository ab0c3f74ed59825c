package app.feed2

import com.dralarel.qwq.video.v.sdk.api.Video

/**
 * Only the do__5 callback acts; every other callback is left empty.
 */
class DownloadTaskListener(private val record: Video.Record) : t1.do__2 {

    override fun break__3(task: t1.for__2, i: Int, requestHeaderFields: Map<String, List<String?>>) {

    }

    override fun case__4(task: t1.for__2, info: v1.for__2, cause: w1.if__2) {

    }

    override fun catch__3(task: t1.for__2, info: v1.for__2) {

    }

    override fun else__3(task: t1.for__2, i: Int, responseHeaderFields: Map<String, List<String?>>) {

    }

    override fun for__4(task: t1.for__2, i: Int, l: Long) {

    }

    override fun goto__3(
        task: t1.for__2,
        i: Int,
        i1: Int,
        responseHeaderFields: Map<String, List<String?>?>,
    ) {
    }

    override fun if__4(task: t1.for__2) {

    }

    override fun new__4(task: t1.for__2, i: Int, l: Long) {

    }

    override fun do__5(
        task: t1.for__2,
        cause: w1.do__2,
        e: Exception?,
    ) {
        // Acts only when t1.else__2.do__5 accepts the task. break__3() must return a file here, or
        // !! throws.
        if (t1.else__2.do__5(task)) {
            val newRecord = Video.Record.copyOf(record)
            newRecord.localUri = task.break__3()!!.absolutePath
            // isSmall = true is the flag openRecordInPlayer in CollectionFragment reads to choose
            // page 6.
            newRecord.isSmall = true
        }
    }

    override fun this__2(task: t1.for__2, i: Int, l: Long) {

    }

    override fun try__3(task: t1.for__2,
                        requestHeaderFields: Map<String, List<String?>?>,
    ) {

    }
}
