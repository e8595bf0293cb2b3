/*
 * Holds the header map that a request's header block sets.
 */
package x.tools.net.http.dsl

/**
 * 请求头
 */
class HttpHeaderContext {
    var header: Map<String, String>? = null
}
