/*
 * Builds the signed query for each backend call and turns Retrofit's asynchronous answer into a
 * Result callback. Each public method puts its own arguments in a map. getParams or getParams2
 * adds the common fields and a _sign value, and the call is enqueued with the Callback from
 * response. Transport failures go straight to error, and responses that arrive go to sendResult,
 * which chooses success or error.
 */
package com.dralarel.qwq.video.v.sdk.api

import android.content.Context
import android.os.Build
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.logging.Md5Util
import app.logging.NetworkTypes
import app.logging.ParamSigner
import app.logging.TimeZoneAbbreviations
import app.logging.UidProvider
import java.util.Locale

public class APIManager public constructor(context: Context)
{
    /**
     * Each APIManager builds a fresh APIUtil, and with it its own Retrofit instance and OkHttp
     * client.
     */
    private val service: APIService = APIUtil().getServer()

    private val context: Context = context

    public fun beauties(page: Int, pageSize: Int, result: Result<Video>)
    {
        var params = mapOf("args.page" to page.toString(), "args.rows" to pageSize.toString())

        service.beauties(getParams(HashMap(params))).enqueue(this.response(result))
    }

    /**
     * keyword joins the query only when it is non-empty, while channelId is always sent, even when
     * empty.
     */
    public fun video(page: Int, pageSize: Int, keyword: String, channelId: String, result: Result<Video>)
    {
        var params: MutableMap<String, String> = mapOf("args.page" to page.toString(), "args.rows" to pageSize.toString(), "args.channelId" to channelId).toMutableMap()

        if (keyword.length > 0)
        {
            params["args.keyword"] = keyword
        }

        service.videos(getParams(HashMap(params))).enqueue(this.response(result))
    }

    public fun channels(result: Result<ArrayList<Channel>>)
    {
        service.channels(getParams(HashMap())).enqueue(this.response(result))
    }

    public fun weather(code: String, result: Result<Weather>)
    {
        // The full URL replaces Retrofit's base URL for this call, and the call uses the shorter
        // getParams2 set.
        service.weather("http://forecast.example/open/api/weather/amap/" + code + "/live", getParams2(HashMap())).enqueue(this.response(result))
    }

    private fun <T> response(result: Result<T>): Callback<APIResult<T>>
    {
        // Retrofit on Android delivers these callbacks on the main thread, which is why Result
        // handlers can touch views.
        return (object : Callback<APIResult<T>> {
            override fun onFailure(call: Call<APIResult<T>>, t: Throwable)
            {
                t.printStackTrace()

                result.error()
            }

            override fun onResponse(call: Call<APIResult<T>>, response: Response<APIResult<T>>)
            {
                this@APIManager.sendResult(response, result)
            }
        })
    }

    private fun <T> sendResult(response: Response<APIResult<T>>, result: Result<T>)
    {
        // Only status 200 counts, so other 2xx codes also go to error. Within a 200, only a body
        // code of 0 is success, and msg is never read.
        if (response.code() == 200)
        {
            if (response.body()!!.code == 0)
            {
                result.success(response.body()!!.data!!)
            }
            else
            {
                result.error()
            }
        }
        else
        {
            result.error()
        }
    }

    /**
     * The common fields go in first and the caller's map is merged after them, so a caller key
     * with the same name replaces the common value.
     */
    private fun getParams(params: HashMap<String, String>): MutableMap<String, String>
    {
        val context = this.context
        val paramsMap: MutableMap<String, String> = HashMap()
        val offset = TimeZoneAbbreviations.DEFAULT_OFFSET

        var vc: Int

        // If package info can't be read, vc becomes 0 and vn becomes the text "null".
        // NoSuchMethodError is caught separately because it is an Error, not an Exception.
        try
        {
            vc = context.packageManager.getPackageInfo(context.packageName, 1).versionCode
        }
        catch (e: Exception)
        {
            e.printStackTrace()

            vc = 0
        }
        catch (e: NoSuchMethodError)
        {
            e.printStackTrace()

            vc = 0
        }

        paramsMap.put("args.vc", vc.toString() as String)

        var vn: String

        try
        {
            vn = context.packageManager.getPackageInfo(context.packageName, 1).versionName
        }
        catch (e: Exception)
        {
            e.printStackTrace()

            vn = "null"
        }
        catch (e: NoSuchMethodError)
        {
            e.printStackTrace()

            vn = "null"
        }

        paramsMap.put("args.vn", vn)
        paramsMap.put("args.sys", "android")
        paramsMap.put("args.sysver", Build.VERSION.RELEASE ?: "")
        paramsMap.put("args.net", NetworkTypes.getNetworkType(context))
        // Spaces are removed, so "A B 1" is sent as "AB1".
        paramsMap.put("args.model", (Build.MODEL ?: "").replace(" ", ""))
        paramsMap.put("args.manufacturer", (Build.BRAND ?: "").replace(" ", ""))
        paramsMap.put("args.pkg", context.packageName)
        paramsMap.put("args.lang", Locale.getDefault().language)
        paramsMap.put("args.timezone", TimeZoneAbbreviations.currentAbbreviation() as String)
        paramsMap.put("args.ts", System.currentTimeMillis().toString() as String)
        paramsMap.put("args.uid", UidProvider.getUid(context))

        val adi = context.getSharedPreferences("cf", 0).getString("city", "")
        val adi1 = context.getSharedPreferences("cf", 0).getString("city1", "")

        paramsMap.put("args.ac1", Md5Util.md5(adi, ""))
        paramsMap.put("args.ac2", Md5Util.md5(adi1, ""))
        paramsMap.put("args.thomas", "false")
        paramsMap.putAll(params)
        // The argument is evaluated before put, so the signature covers every other field but not
        // _sign itself.
        paramsMap.put("_sign", ParamSigner.sign(paramsMap))

        return paramsMap
    }

    private fun getParams2(params: HashMap<String, String>): MutableMap<String, String>
    {
        val context = this.context
        val paramsMap: MutableMap<String, String> = mapOf("pkg" to context.packageName, "cc" to "CLIENT_CODE_PLACEHOLDER", "ts" to System.currentTimeMillis().toString()).toMutableMap()

        paramsMap.putAll(params)
        paramsMap.put("_sign", ParamSigner.sign(paramsMap))

        return paramsMap
    }

    /**
     * Each enqueued request ends in one call: error for a transport failure or rejected answer, or
     * success with the unwrapped data.
     */
    public interface Result<T>
    {
        public abstract fun error()

        public abstract fun success(`data`: T)
    }
}
