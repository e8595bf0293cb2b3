/*
 * Builds a new OkHttp client with a logging network interceptor and a Retrofit instance on baseUrl
 * with scalars conversion, then calls tvList5 through an ApiFaceKt proxy and logs the reply.
 */
package x.tools.net.demo

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import x.tools.log.ViseLog
import x.tools.net.demo.api.ApiFaceKt
import x.tools.net.interceptor.LoggingInterceptor

object RetrofitKt {

    /**
     * 接口地址
     */
    var baseUrl = "https://api.example/"

    suspend fun testRetrofit() {

        val okHttpClient = OkHttpClient().newBuilder()
            .addNetworkInterceptor(LoggingInterceptor())
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .client(okHttpClient)
            .build()

        val request = retrofit.create(ApiFaceKt::class.java)

        // Any exception from the call is logged and swallowed.
        try {
            val tvList = request.tvList5("aaa")
            ViseLog.d(tvList)
        } catch (e: Exception) {
            ViseLog.d(e)
        }
    }
}
