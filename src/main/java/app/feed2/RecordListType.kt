/*
 * Captures the generic record-list type for deserialization through a type token.
 */
package app.feed2

import com.google.gson.reflect.TypeToken
import com.dralarel.qwq.video.v.sdk.api.Video

class RecordListType internal constructor() : TypeToken<MutableList<Video.Record?>?>()
