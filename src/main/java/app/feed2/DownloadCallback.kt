package app.feed2

import android.widget.Toast
import app.collection.App
import app.logging.VideoIndexer
import app.store.CollectionStore
import com.google.gson.reflect.TypeToken
import com.dralarel.qwq.video.v.sdk.api.Video
import java.io.File

class DownloadCallback internal constructor(val record: Video.Record, val fragment: VideoPlayFragment) : t1.do__2 {
    override fun catch__3(task: t1.for__2, info: v1.for__2) {
    }

    override fun case__4(task: t1.for__2, info: v1.for__2, cause: w1.if__2) {
    }

    override fun try__3(
        task: t1.for__2,
        requestHeaderFields: Map<String?, MutableList<String?>?>
    ) {
    }

    override fun break__3(
        task: t1.for__2,
        blockIndex: Int,
        requestHeaderFields: Map<String?, MutableList<String?>?>
    ) {
    }

    override fun for__4(task: t1.for__2, blockIndex: Int, increaseBytes: Long) {
    }

    override fun new__4(task: t1.for__2, blockIndex: Int, increaseBytes: Long) {
    }

    override fun this__2(task: t1.for__2, blockIndex: Int, increaseBytes: Long) {
    }

    override fun else__3(
        task: t1.for__2,
        blockIndex: Int,
        responseHeaderFields: Map<String?, MutableList<String?>?>
    ) {
    }

    override fun goto__3(
        task: t1.for__2,
        blockIndex: Int,
        taskRetryCount: Int,
        responseHeaderFields: Map<String?, MutableList<String?>?>
    ) {
    }

    override fun if__4(task: t1.for__2) {
    }

    /**
     * Only this callback acts; the others are empty. When t1.else__2.do__5(task) holds, a copy
     * pointing at the downloaded file is placed first in both saved lists. Otherwise a toast is
     * shown.
     */
    override fun do__5(task: t1.for__2, cause: w1.do__2, realCause: Exception?) {
        if (t1.else__2.do__5(task)) {
            // The copy leaves the caller's record unchanged.
            val newRecord: Video.Record = Video.Record.copyOf(this.record)
            val file: File = task.break__3()!!
            newRecord.localUri = file.getAbsolutePath()
            // isSmall true makes DownloadFragment open this record on page 6.
            newRecord.isSmall = true
            /* put the record at the front of the download list */
            val downloads: MutableList<Video.Record> = CollectionStore.load(
                App.getInstance().mContext, "download",
                object : TypeToken<ArrayList<Video.Record?>?>() {
                }.getType()
            )
            // Removing before inserting keeps an equal record from being listed twice.
            downloads.remove(newRecord)
            downloads.add(0, newRecord)
            // context!! throws if the fragment is no longer attached.
            CollectionStore.save(fragment.context!!, "download", downloads)
            /* put the record at the front of the videoWallpaper list */
            val wallpaperVideos: MutableList<Video.Record?> = CollectionStore.load(
                fragment.context!!,
                "videoWallpaper",
                object : TypeToken<ArrayList<Video.Record?>?>() {
                }.getType()
            )
            wallpaperVideos.remove(newRecord)
            wallpaperVideos.add(0, newRecord)

            CollectionStore.save(fragment.context!!, "videoWallpaper", wallpaperVideos)
            // Duration in seconds is multiplied by 1000, so 90 becomes 90000.
            VideoIndexer.insert2(
                fragment.context,
                task.break__3()!!.getAbsolutePath(),
                0L,
                1000L * newRecord.duration!!
            )
        }else{
            Toast.makeText(fragment.context,"下载失败",Toast.LENGTH_LONG).show()
        }
    }
}
