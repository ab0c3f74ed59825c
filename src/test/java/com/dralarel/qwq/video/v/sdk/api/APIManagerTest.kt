/*
 * Exercises APIManager with StandIn.start() called before each test. Each call is awaited through
 * a Result that records data or error callbacks, and parsed answers are checked field by field.
 * Outgoing URLs are read back from the app's OkHttp log lines tagged APP, to check the common
 * signed params. Failures come three ways: an unknown path, a non-zero code in the JSON envelope,
 * and a proxy port with nothing listening, after which StandIn.start() is called again.
 */
package com.dralarel.qwq.video.v.sdk.api

import app.logging.ParamSigner
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import support.StandIn
import java.net.ServerSocket
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class APIManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Counts errors rather than flagging them, so a test can see that exactly one error callback
     * fired even when the request went out twice.
     */
    private class Got<T> : APIManager.Result<T> {
        var data: T? = null
        var errors = 0
        override fun error() { errors++ }
        override fun success(data: T) { this.data = data }
    }

    /**
     * Starts the call, then polls until either success or error has fired.
     */
    private fun <T> await(call: (Got<T>) -> Unit): Got<T> {
        val got = Got<T>()
        call(got)
        StandIn.waitUntil { got.data != null || got.errors > 0 }
        return got
    }

    /** The requests as the app's own logging interceptor wrote them. */
    private fun requests(): List<HttpUrl> = ShadowLog.getLogsForTag("APP").map { it.msg }
        .filter { it.startsWith("[OkHttp------] --> GET ") }
        .map { it.substringAfter("--> GET ").substringBefore(' ').toHttpUrl() }

    @Before
    fun start() {
        StandIn.start()
    }

    @Test
    fun callsDeliverParsedAnswers() {
        val api = APIManager(context)
        val channels = await<ArrayList<Channel>> { api.channels(it) }.data!!
        assertEquals(5, channels.size)
        assertEquals("推荐", channels[0].name)
        // The answer is a page of two records, ids 1001 and 1005, with sustain set.
        val page = await<Video> { api.video(1, 2, "", "2", it) }.data!!
        assertEquals(listOf(1001L, 1005L), page.records!!.map { it.id })
        assertEquals(true, page.sustain)
        // With a search term as the third argument, every returned record's title must contain it.
        val found = await<Video> { api.video(1, 5, "猫咪", "", it) }.data!!.records!!
        assertTrue(found.isNotEmpty() && found.all { "猫咪" in it.title!! })
        // beauties with 3 as its second argument returns three records.
        assertEquals(3, await<Video> { api.beauties(1, 3, it) }.data!!.records!!.size)
        assertEquals("深圳市", await<Weather> { api.weather("440300", it) }.data!!.city)
    }

    @Test
    fun everyRequestCarriesTheSignedCommonParams() {
        // city and city1 become args.ac1 and args.ac2 as MD5 hex, checked below.
        context.getSharedPreferences("cf", 0).edit().putString("city", "440300").putString("city1", "110000").commit()
        await<ArrayList<Channel>> { APIManager(context).channels(it) }
        // single() also shows that one channels call sends exactly one request.
        val url = requests().single()
        val params = url.queryParameterNames.associateWith { url.queryParameter(it)!! }
        "vc vn sys sysver net model manufacturer pkg lang timezone ts uid".split(" ").forEach { assertTrue(it, params["args.$it"]!!.isNotEmpty()) }
        // Each listed common param must be present and non-empty under the "args." prefix, and the
        // timezone is sent as the id CTT.
        assertEquals("CTT", params["args.timezone"])
        assertEquals(md5("440300"), params["args.ac1"])
        assertEquals(md5("110000"), params["args.ac2"])
        // _sign is the signature of every other query param, so it is recomputed over the map with
        // _sign removed.
        assertEquals(ParamSigner.sign(params - "_sign"), params["_sign"])
    }

    @Test
    fun httpErrorNonZeroCodeAndFailedConnectionCallError() {
        // unknown path: HTTP 404, asked once more by RetryInterceptor
        assertEquals(1, await<Weather> { APIManager(context).weather("1/2", it) }.errors)
        // Two logged GETs but one error: the callback hears only the outcome. The weather code
        // becomes part of the path, so "1/2" adds path segments.
        assertEquals(2, requests().count { it.encodedPath.endsWith("/1/2/live") })
        // HTTP 200 with code 404 in the envelope
        assertEquals(1, await<Weather> { APIManager(context).weather("999999", it) }.errors)
        // The finally block calls StandIn.start() again, so the broken proxy port does not reach
        // later tests.
        try {
            System.setProperty("http.proxyPort", ServerSocket(0).use { it.localPort }.toString())
            // A failed connection also reaches error exactly once.
            assertEquals(1, await<ArrayList<Channel>> { APIManager(context).channels(it) }.errors)
        } finally {
            StandIn.start()
        }
    }

    /**
     * Lowercase hex, two digits per byte, so 32 characters for MD5.
     */
    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
