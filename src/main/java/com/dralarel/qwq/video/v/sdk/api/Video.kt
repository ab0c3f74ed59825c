/*
 * Models a video feed response. Video carries a channel, a current value, a list of Record items
 * and a sustain flag, and Record describes one video with its uris, counts and local flags. Every
 * field is nullable or has a default, so an instance can start empty and be filled one field at a
 * time.
 */
package com.dralarel.qwq.video.v.sdk.api

class Video {
    var channel: Channel? = null
    var current: Int? = null
    var records: List<Record>? = null
    var sustain: Boolean? = null

    class Channel {
        var id: Int? = null
        var name: String? = null
    }

    class Record {
        var id: Long? = null
        var title: String? = null
        var coverUri: String? = null
        var categoryIds: String? = null
        var authorHeadUri: String? = null
        var author: String? = null
        var videoUri: String? = null
        var views: Int? = null
        var praiseNum: Int? = null
        var commentNum: Int? = null
        var duration: Int? = null
        var size: Long? = null
        var hasLike: Int? = null
        var isSmall: Boolean? = null
        var localUri: String? = null
        var createTime: Long? = null
        var isSelected = false
        var isAd = false
        /**
         * Two records are equal when their videoUri strings match, including when both are null. A
         * null argument falls back to identity and gives false, so list contains and remove match
         * records by uri.
         */
        override fun equals(obj: Any?): Boolean {
            return if (obj == null) {
                super.equals(obj)
            } else {
                val record = obj as Record
                record.videoUri == videoUri
            }
        }

        companion object {
            /**
             * Copies only the display and count fields, so id, categoryIds, isSmall, localUri,
             * createTime and isSelected keep their defaults. The copied videoUri makes the copy
             * equal to the original.
             */
            fun copyOf(other: Record): Record {
                val _record = Record()
                _record.isAd = other.isAd
                _record.title = other.title
                _record.praiseNum = other.praiseNum
                _record.views = other.views
                _record.author = other.author
                _record.duration = other.duration
                _record.size = other.size
                _record.hasLike = other.hasLike
                _record.commentNum = other.commentNum
                _record.videoUri = other.videoUri
                _record.coverUri = other.coverUri
                _record.authorHeadUri = other.authorHeadUri
                return _record
            }
        }
    }
}
