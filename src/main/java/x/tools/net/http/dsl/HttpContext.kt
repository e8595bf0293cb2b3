/*
 * Describes a request through url, header and callback blocks; buildRequest assembles it with
 * buildBody, and response or exception delivers the result.
 */
package x.tools.net.http.dsl

import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * Http DSL：url、header、callback 块配置请求，buildRequest 生成请求，response / exception 接收结果。
 */
interface HttpContext {
    fun url(init: HttpUrlContext.() -> Unit)

    fun header(init: HttpHeaderContext.() -> Unit)

    fun buildBody(): RequestBody?

    fun buildRequest(): Request

    fun callback(init: HttpCallbackContext.() -> Unit)

    fun response(res: Response)

    fun exception(exception: Exception)
}
