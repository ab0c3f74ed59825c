/*
 * Assembles the HTTP stack behind APIService: an OkHttp client with retry, body logging and
 * ten-second timeouts, wrapped in a Retrofit instance with Gson conversion. The constructor must
 * build the client before Retrofit, because init reads the lateinit client and would throw if it
 * were unset. getServer then creates the service proxy from that Retrofit instance.
 */
package com.dralarel.qwq.video.v.sdk.api

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.guava.GuavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import app.logging.AppLog
import java.util.concurrent.TimeUnit

public class APIUtil public constructor()
{
    private var retrofit: Retrofit? = null

    private lateinit var client: OkHttpClient

    init
    {
        this.initOkHttp()
        this.init()
    }

    private fun initOkHttp()
    {
        var logInterceptor: HttpLoggingInterceptor = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger { message: String ->
            AppLog.error("OkHttp------", message)
        })

        // BODY logs the full headers and bodies of every request and response, including the
        // signed query.
        logInterceptor.level = HttpLoggingInterceptor.Level.BODY

        // The retry interceptor is added first, so each of its attempts passes through the logger
        // separately. retryOnConnectionFailure is OkHttp's own retry for connection failures.
        client = OkHttpClient.Builder().addInterceptor(RetryInterceptor(1)).addInterceptor(logInterceptor).retryOnConnectionFailure(true).connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).writeTimeout(10, TimeUnit.SECONDS).build()
    }

    public fun getServer(): APIService
    {
        return retrofit!!.create(APIService::class.java)
    }

    private fun init()
    {
        val builder = Retrofit.Builder()
        builder.baseUrl("http://media.example")
        builder.client(client)
        builder.addConverterFactory(GsonConverterFactory.create())
        builder.addCallAdapterFactory(GuavaCallAdapterFactory.create())

        retrofit = builder.build()
    }

    /**
     * Repeats a request whose status is outside 200–299 up to maxRetry more times and returns the
     * last response. With maxRetry 1, two 500 answers mean two attempts, and the second 500 is
     * returned. An exception from proceed is not caught and ends the loop.
     */
    public inner class RetryInterceptor public constructor(maxRetry: Int) : Interceptor
    {
        private var maxRetry: Int = 0

        init
        {
            this.maxRetry = maxRetry
        }

        public override fun intercept(chain: Interceptor.Chain): Response
        {
            val request: Request = chain.request()

            var response: Response = chain.proceed(request)

            var retryNum = 0

            while (!response.isSuccessful)
            {
                if (retryNum >= maxRetry)
                {
                    break
                }

                retryNum++

                // release the failed response before asking again
                response.close()

                response = chain.proceed(request)
            }

            return response
        }
    }
}
