/*
 * Three sendRequest entry points share buildRequest and client(). One blocks and returns the
 * Response, or null on IOException. One queues the call and reports to a NetResultCallback. One
 * queues a request built by an HttpContext and reports to its response and exception.
 */
package x.tools.net.util

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import x.tools.net.http.NetResultCallback
import x.tools.net.http.commonHead
import x.tools.net.http.dsl.HttpContext

/**
 * OkHttp 简易请求：每个请求先带上 commonHead（默认请求头），再带上传入的请求头。
 */
object NetHttp {

    /**
     * 连接超时（毫秒），建立 OkHttpClient 时使用
     */
    @JvmStatic
    var connectTimeout: Long = 10_000L

    private val baseClient by lazy { OkHttpClient() }

    /**
     * A new client is derived for each request from the lazy base client, so a changed
     * connectTimeout applies to the next call while the base's pool and dispatcher are shared.
     */
    private fun client(): OkHttpClient =
        baseClient.newBuilder().connectTimeout(connectTimeout, TimeUnit.MILLISECONDS).build()

    private fun buildRequest(
        method: String,
        url: String,
        params: Map<String, Any?>?,
        headers: Map<String, String>?,
        body: RequestBody?
    ): Request {
        // toHttpUrl throws IllegalArgumentException on a malformed url; it is not an IOException,
        // so it propagates from every sendRequest.
        val urlBuilder = url.toHttpUrl().newBuilder()
        // addQueryParameter encodes key and value; a null value adds the bare key, e.g. "a" to
        // null gives ?a.
        params?.forEach { (key, value) -> urlBuilder.addQueryParameter(key, value?.toString()) }
        val builder = Request.Builder().url(urlBuilder.build())
        // header() replaces instead of appending, so a passed header with the same name overrides
        // the commonHead value.
        commonHead.forEach { (key, value) -> builder.header(key, value) }
        headers?.forEach { (key, value) -> builder.header(key, value) }
        // OkHttp's method() throws IllegalArgumentException for a body on GET or a missing body on
        // POST, PUT or PATCH.
        return builder.method(method, body).build()
    }

    /**
     * 同步请求（耗时），失败时返回 null
     * @param method HttpGet ... HttpPatch
     * @param params 追加到 url 的查询参数
     */
    @JvmStatic
    fun sendRequest(
        method: String,
        url: String,
        params: Map<String, Any?>? = null,
        headers: Map<String, String>? = null,
        body: RequestBody? = null
    ): Response? {
        return try {
            client().newCall(buildRequest(method, url, params, headers, body)).execute()
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 异步请求，结果经 RealCallCallback 在主线程回调
     */
    @JvmStatic
    fun sendRequest(
        method: String,
        url: String,
        params: Map<String, Any?>?,
        headers: Map<String, String>?,
        body: RequestBody?,
        callback: NetResultCallback
    ) {
        client().newCall(buildRequest(method, url, params, headers, body)).enqueue(RealCallCallback(callback))
    }

    /**
     * 发送 DSL 构建的请求，结果交给 context 的 response / exception
     */
    @JvmStatic
    fun sendRequest(context: HttpContext) {
        client().newCall(context.buildRequest()).enqueue(RealCallCallback(object : NetResultCallback {
            override fun onFailure(e: IOException) {
                context.exception(e)
            }

            override fun onResponse(response: Response) {
                context.response(response)
            }
        }))
    }
}
