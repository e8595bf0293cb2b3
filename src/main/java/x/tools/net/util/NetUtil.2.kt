package x.tools.net.util

import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

import x.tools.net.json.NetMJson

@JvmField
val JSON = "application/json; charset=utf-8".toMediaType()
@JvmField
val FORM = "application/x-www-form-urlencoded".toMediaType()
@JvmField
val MIXED = "multipart/mixed".toMediaType()
@JvmField
val ALTERNATIVE = "multipart/alternative".toMediaType()
@JvmField
val DIGEST = "multipart/digest".toMediaType()
@JvmField
val PARALLEL = "multipart/parallel".toMediaType()
@JvmField
val FORM2 = "multipart/form-data".toMediaType()

/**
 * 生成请求报文 自动转化成Json.
 */
fun getReqBody(param: Any): RequestBody =
    NetMJson.toJson(param).toRequestBody(JSON)

/**
 * 基于Json的Key|Value
 */
fun getReqBodyStr(vararg pairs: Pair<String, Any>): RequestBody =
    NetMJson.toJson(JSONObject().apply {
        pairs.forEach { (key, value) -> put(key, value) }
    }.toString()).toRequestBody(JSON)

/**
 * 自动装换成Json Value为 Any 方式
 */
fun getReqBody(vararg pairs: Pair<String, Any?>): RequestBody =
    NetMJson.toJson(JSONObject().apply {
        // A null value removes the key, so it is left out of the JSON.
        pairs.forEach { (key, value) -> put(key, value) }
    }).toRequestBody(JSON)


/**
 * Response -> body -> content
 */
fun getBodyFromResponse(response: Response?): String
{
    return response?.body?.source()?.run {
        // Reads the whole body into the source's buffer. Reading a clone leaves that buffer
        // unconsumed, so the body can still be read again later.
        request(Long.MAX_VALUE)
        buffer?.clone()?.run {
            // Always decodes as UTF-8, ignoring any charset in Content-Type.
            readString(Charset.forName(StandardCharsets.UTF_8.name()))
        }
    } ?: "" // 如果有问题 直接空字符串
}

fun <T> getBodyFromResponse(response: Response, clazz: Class<T>): T?
{
    // An unreadable body arrives here as an empty string.
    val content = getBodyFromResponse(response)
    return NetMJson.fromJson(content, clazz)
}
