/*
 * Forwards a click on a VideoPlayFragment button to the static call its kind selects, passing the
 * record and the clicked view.
 */
package app.feed2

import android.view.View
import com.dralarel.qwq.video.v.sdk.api.Video

/**
 * Click listener of VideoPlayFragment, chosen by kind: 1 downloads the record (the tvOrder button).
 */
class DownloadClickListener(private val record: Video.Record, private val fragment: VideoPlayFragment, private val kind: Int) :
    View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            1 -> VideoPlayFragment.startDownload(record, fragment, v)
        }
    }
}
