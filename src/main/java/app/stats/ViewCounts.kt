/*
 * Returns a record's view count, throwing if it is null.
 */
package app.stats

import com.dralarel.qwq.video.v.sdk.api.Video

object ViewCounts {
    /** Callers check views != null first. */
    @JvmStatic
    fun count(record: Video.Record): Int = record.views!!
}
