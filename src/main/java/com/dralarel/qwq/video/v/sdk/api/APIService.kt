/*
 * Retrofit declaration of the backend GET endpoints. Each call takes its whole query as one map,
 * built and signed by APIManager. weather takes a full URL for each call.
 */
package com.dralarel.qwq.video.v.sdk.api

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.QueryMap
import retrofit2.http.Url

public interface APIService
{
    @GET("/open/api/video/list")
    public fun videos(@QueryMap params: Map<String, String>): Call<APIResult<Video>>

    @GET("/open/api/beauties")
    public fun beauties(@QueryMap params: Map<String, String>): Call<APIResult<Video>>

    @GET("/open/api/channels")
    public fun channels(@QueryMap params: Map<String, String>): Call<APIResult<ArrayList<Channel>>>

    @GET
    public fun weather(@Url url: String, @QueryMap params: Map<String, String>): Call<APIResult<Weather>>
}
