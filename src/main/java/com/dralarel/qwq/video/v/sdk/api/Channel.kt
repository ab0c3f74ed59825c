package com.dralarel.qwq.video.v.sdk.api

/** The channel of a page; the API and its callers name it at package level. */
typealias Channel = Video.Channel
