/*
 * Logs around chain.proceed, so the request line is printed before the call and the response line
 * after the response arrives.
 */
package x.tools.net.interceptor

import okhttp3.Interceptor
import okhttp3.Response

import x.tools.log.ViseLog

/**
 * 经 ViseLog 记录每个请求（method、url、headers）及其响应（code、url、body）。
 * body 通过 peekBody 读取，调用方仍可读取原响应体。
 */
class LoggingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        ViseLog.d("--> ${request.method} ${request.url}\n${request.headers}")
        val response = chain.proceed(request)
        // Long.MAX_VALUE buffers the whole body into memory for the log, however large it is.
        val body = response.peekBody(Long.MAX_VALUE).string()
        ViseLog.d("<-- ${response.code} ${response.request.url}\n$body")
        return response
    }
}
