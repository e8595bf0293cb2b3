/*
 * toJson picks its conversion by runtime type; fromJson parses with the shared Gson and turns
 * failures into null.
 */
package x.tools.net.json

import org.json.JSONObject

import x.tools.net.json.factory.NetGsonFactory

/**
 * Json 转换：String 原样返回，JSONObject 取其 toString()，其余交给共享的 Gson。
 */
object NetMJson {

    @JvmStatic
    fun toJson(value: Any): String = when (value) {
        is String -> value
        is JSONObject -> value.toString()
        else -> NetGsonFactory.getSingletonGson().toJson(value)
    }

    /**
     * 空文本或无法解析时返回 null
     */
    @JvmStatic
    fun <T> fromJson(text: String, clazz: Class<T>): T? {
        if (text.isEmpty()) return null
        // runCatching also swallows any exception Gson throws, so malformed text yields null
        // instead of an error.
        return runCatching { NetGsonFactory.getSingletonGson().fromJson(text, clazz) }.getOrNull()
    }
}
