/*
 * Holds the optional response and fail blocks that a request's result is delivered to.
 */
package x.tools.net.http.dsl

import okhttp3.Response

/**
 * 请求结果回调
 */
class HttpCallbackContext {
    var response: ((Response) -> Unit)? = null
    var fail: ((Exception) -> Unit)? = null
}
