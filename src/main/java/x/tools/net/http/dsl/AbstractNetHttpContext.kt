/*
 * Builds an OkHttp Request from DSL blocks for URL, headers and callbacks, then routes the call's
 * outcome to the stored callbacks. url, header and callback each run their block on one stored
 * context, so calling them again adds to the same state. buildRequest reads that state, so the
 * blocks must run before it. Subclasses supply a body by overriding buildBody.
 */
package x.tools.net.http.dsl

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import x.tools.net.http.HttpGet

open class AbstractNetHttpContext constructor(
    private val methods: String = HttpGet
) : HttpContext {

    private val netUrlContext = HttpUrlContext()

    private val responseCallback = HttpCallbackContext()

    private val netHeaderContext = HttpHeaderContext()

    override fun url(init: HttpUrlContext.() -> Unit) {
        init.invoke(netUrlContext)
    }

    override fun header(init: HttpHeaderContext.() -> Unit) {
        init.invoke(netHeaderContext)
    }

    override fun buildBody(): RequestBody? {
        return null
    }

    override fun buildRequest(): Request {
        val builder = Request.Builder()
        // toHttpUrl throws IllegalArgumentException if the url string is not a valid HTTP or HTTPS
        // URL.
        val urlBuilder = netUrlContext.url.toHttpUrl().newBuilder()
        netUrlContext.params?.also {
            it.forEach { param ->
                urlBuilder.addEncodedQueryParameter(param.key, param.value.toString())
            }
        }
        builder.url(urlBuilder.build())
        netHeaderContext.header?.forEach { entry ->
            builder.addHeader(entry.key, entry.value)
        }
        // With the default null body, OkHttp rejects POST, PUT and PATCH, so those methods need an
        // overriding buildBody.
        return builder.method(methods, buildBody()).build()
    }

    override fun callback(init: HttpCallbackContext.() -> Unit) {
        init.invoke(responseCallback)
    }

    override fun response(res: Response) {
        responseCallback.response?.invoke(res)
    }

    override fun exception(exception: Exception) {
        responseCallback.fail?.invoke(exception)
    }

}
