package x.tools.net.http.dsl

import org.json.JSONObject

/**
 * Json 请求体，init 块用 put 添加字段，toString() 即其 Json 文本
 */
class HttpBodyJson : JSONObject()
