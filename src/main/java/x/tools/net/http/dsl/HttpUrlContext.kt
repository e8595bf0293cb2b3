/*
 * Holds the url and query params that a request's url block sets.
 */
package x.tools.net.http.dsl

/**
 * 请求地址与查询参数（参数需已编码）
 */
class HttpUrlContext {
    var url: String = ""
    var params: Map<String, Any?>? = null
}
