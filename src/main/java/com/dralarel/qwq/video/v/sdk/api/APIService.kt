package com.dralarel.qwq.video.v.sdk.api

import q2.if__2
import t2.case__2
import t2.default__2
import t2.return__2

public interface APIService
{
    @`case__2`("/open/api/video/list")
    public fun videos(@return__2 params: Map<String, String>): if__2<APIResult<Video>>

    @`case__2`("/open/api/beauties")
    public fun beauties(@return__2 params: Map<String, String>): if__2<APIResult<Video>>

    @`case__2`("/open/api/channels")
    public fun channels(@return__2 params: Map<String, String>): if__2<APIResult<ArrayList<Channel>>>

    @`case__2`
    public fun weather(@default__2 url: String, @return__2 params: Map<String, String>): if__2<APIResult<Weather>>
}
