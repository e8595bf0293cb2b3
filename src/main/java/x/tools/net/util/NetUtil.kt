package x.tools.net.util

import android.text.TextUtils
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.regex.Matcher
import java.util.regex.Pattern
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import x.tools.net.http.HttpGet
import x.tools.net.http.NetResultCallback
import x.tools.net.json.NetMJson

/**
 * 此处封装了部分方法，可根据需求自行增加
 */
object NetUtil {

    /**
     * DNS-over-HTTPS 解析地址，getIpByHost 向它追加 ?name=
     */
    @JvmStatic
    var resolveUrl = "https://223.5.5.5/resolve"

    /**
     * 根据URL从ali的DNS服务器获取ip
     * 备注：耗时
     * @return url 对应的ip地址，如：http://www.baidu.com，获取到的是目标IP
     */
    @JvmStatic
    fun getIpByHost(hostName: String): String {
        // Blocking call. Returns "" for a null response, a non-zero Status, no A record or unparsable
        // JSON.
        val resp = NetHttp.sendRequest(HttpGet, "$resolveUrl?name=$hostName")
        if (resp != null) {
            val body = getBodyFromResponse(resp)
            try {
                // Only Status 0 goes on; the body is parsed again to reach Answer, and a missing
                // Answer throws JSONException, which lands in the catch and gives the empty
                // result.
                val status = JSONObject(body).getInt("Status")
                if (status == 0) {
                    val answer = JSONObject(body).getJSONArray("Answer")
                    return firstAddress(answer)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return ""
        } else {
            return ""
        }
    }

    /**
     * 根据URL获得IP
     * @param listener 回调接口
     */
    @JvmStatic
    fun getIpByHost(hostName: String, listener: (ip: String) -> Unit = { _ -> }) {
        // The listener gets "" on transport failure, a non-zero Status, no A record or unparsable JSON.
        NetHttp.sendRequest(HttpGet, "$resolveUrl?name=$hostName", null, null, null, object : NetResultCallback {
            // Transport errors still reach the listener, with an empty string, so a caller waiting
            // on it is not left hanging.
            override fun onFailure(e: IOException) {
                e.printStackTrace()
                listener.invoke("")
            }

            override fun onResponse(response: Response) {
                val body = getBodyFromResponse(response)
                try {
                    val status = JSONObject(body).getInt("Status")
                    if (status == 0) {
                        val answer = JSONObject(body).getJSONArray("Answer")
                        val ip = firstAddress(answer)
                        listener.invoke(ip)
                    } else {
                        listener.invoke("")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    listener.invoke("")
                }
            }
        })
    }

    /**
     * The first A record (type 1) of a DNS-over-HTTPS Answer, skipping CNAME entries before it;
     * "" when there is none.
     */
    private fun firstAddress(answer: JSONArray): String =
        (0 until answer.length()).map { answer.getJSONObject(it) }
            .firstOrNull { it.optInt("type") == 1 }?.getString("data") ?: ""

    /**
     * 处理Unicode的数据
     */
    @JvmStatic
    fun decodeString(text: String): String {
        val reUnicode = Pattern.compile("\\\\u([0-9a-fA-F]{4})")
        val m = reUnicode.matcher(text)
        val sb = StringBuffer(text.length)
        while (m.find()) {
            val ch = Integer.parseInt(m.group(1), 16).toChar().toString()
            // quoteReplacement is needed because a decoded "$" or "\" would otherwise be read by
            // appendReplacement as a group reference or escape.
            m.appendReplacement(sb, Matcher.quoteReplacement(ch))
        }
        // Copies whatever follows the last escape; with no match the text comes back unchanged.
        m.appendTail(sb)
        return sb.toString()
    }

    /**
     * @param value stomp中接收到消息为String格式时
     * @return 当字符串为Json数据时，返回为真。
     */
    @JvmStatic
    fun isJson(value: String): Boolean {
        if (TextUtils.isEmpty(value)) {
            return false
        }
        // Either brace is enough to try parsing, but the JSONObject constructor decides, so "{"
        // alone is false, and an array such as "[1]" is false without being parsed.
        return if (value.startsWith("{") || value.endsWith("}")) {
            try {
                JSONObject(value)
                true
            } catch (e: JSONException) {
                false
            }
        } else {
            false
        }
    }
}

/**
 * Carries the UTF-8 charset and is the type used by all three request-body builders below.
 */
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
        // A later pair with the same key overwrites an earlier one; here the object becomes a
        // string before NetMJson.toJson receives it, unlike the overload below.
        pairs.forEach { (key, value) -> put(key, value) }
    }.toString()).toRequestBody(JSON)

/**
 * 自动装换成Json Value为 Any 方式
 */
fun getReqBody(vararg pairs: Pair<String, Any?>): RequestBody =
    NetMJson.toJson(JSONObject().apply {
        // JSONObject.put with a null value removes the key, so null pairs are left out rather than
        // written as JSON null.
        pairs.forEach { (key, value) -> put(key, value) }
    }).toRequestBody(JSON)


/**
 * Response -> body -> content
 */
fun getBodyFromResponse(response: Response?): String
{
    // Buffers the whole body and reads from a clone, leaving the source buffer unconsumed so the
    // body can be read again; no body gives "".
    return response?.body?.source()?.run {
        request(Long.MAX_VALUE)
        buffer?.clone()?.run {
            readString(StandardCharsets.UTF_8)
        }
    } ?: "" // 如果有问题 直接空字符串
}

fun <T> getBodyFromResponse(response: Response, clazz: Class<T>): T?
{
    // Goes through the string reader, so an absent body reaches NetMJson.fromJson as "".
    val content = getBodyFromResponse(response)
    return NetMJson.fromJson(content, clazz)
}
