/*
 * Abstract base for fragments that bind one record at a position; it keeps an int-keyed view cache
 * and empties it whenever the fragment's view is destroyed.
 */
package app.feed2

import android.view.View
import com.dralarel.qwq.video.v.sdk.api.Video

abstract class BaseRecordFragment : BaseFragment() {
    private val cachedViews2: MutableMap<Int, View> = mutableMapOf()

    fun clearViews() {
        cachedViews2.clear()
    }

    abstract fun bindRecord(
        position: Int,
        record: Video.Record?,
        isDownload: Boolean?,
        mode: Int?,
        text: String?
    )

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }
}
