/*
 * When the view is clicked, this shows a toast and queues a download of the record's video into
 * the app's external files directory, named by its last path segment. The result goes to
 * DownloadCallback with the record and the fragment.
 */
package app.feed2

import android.view.View
import android.widget.Toast
import com.dralarel.qwq.video.v.sdk.api.Video
import app.collection.App
import com.liulishuo.okdownload.DownloadTask
import java.io.File

class WallpaperClickListener(val record: Video.Record, val videoPlayFragment: VideoPlayFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        Toast.makeText(App.getInstance().mContext.applicationContext, "正在准备壁纸", Toast.LENGTH_SHORT).show()
        // This keeps the last "/" and the text after it, so a uri with no "/" makes substring
        // throw.
        val fileName =
            this.record.videoUri!!.substring(this.record.videoUri!!.lastIndexOf("/"))
        val wallpaper =
            File(
                "${videoPlayFragment.context?.getExternalFilesDir(null)!!.absolutePath}${File.separator}$fileName"
            )
        // The canonical path must lie strictly inside the directory, so a name that resolves
        // elsewhere is never deleted or downloaded.
        if (!isWithin(videoPlayFragment.context?.getExternalFilesDir(null)!!, wallpaper)) {
            return
        }
        // Any earlier file at this path is removed before the new download is queued.
        if (wallpaper.exists()) {
            wallpaper.delete()
        }
        DownloadTask.Builder(
            this.record.videoUri!!,
            videoPlayFragment.context?.getExternalFilesDir(null)!!
        ).apply {
            setMinIntervalMillisCallbackProcess(30)
            setFilename(fileName)
            setPassIfAlreadyCompleted(true)
        }.build().enqueue(
            DownloadCallback(this@WallpaperClickListener.record, videoPlayFragment)
        )
    }

    private fun isWithin(baseDir: File, target: File): Boolean {
        val basePath = baseDir.canonicalPath
        return target.canonicalPath.startsWith(basePath + File.separator)
    }
}
