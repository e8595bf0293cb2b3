package x.tools.net.util

import android.text.TextUtils
import java.io.IOException
import java.util.regex.Matcher
import java.util.regex.Pattern
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import x.tools.net.http.NetResultCallback

/**
 * 此处封装了部分方法，可根据需求自行增加
 */
object NetUtil {

    /**
     * 根据URL从ali的DNS服务器获取ip
     * 备注：耗时
     * @return url 对应的ip地址，如：http://www.baidu.com，获取到的是目标IP
     */
    @JvmStatic
    fun getIpByHost(hostName: String): String {
        // Blocking call. Returns "" for a null response, a non-zero Status or unparsable JSON.
        val resp = NetHttp.sendRequest("GET", "https://223.5.5.5/resolve?name=$hostName")
        if (resp != null) {
            val body = getBodyFromResponse(resp)
            try {
                val status = JSONObject(body).getInt("Status")
                if (status == 0) {
                    val answer = JSONObject(body).getJSONArray("Answer")
                    // Only the first Answer entry is returned.
                    return answer.getJSONObject(0).getString("data")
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
        // The listener gets "" on transport failure, a non-zero Status or unparsable JSON.
        NetHttp.sendRequest("GET", "https://223.5.5.5/resolve?name=$hostName", null, null, null, object : NetResultCallback {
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
                        val ip = answer.getJSONObject(0).getString("data")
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
     * 处理Unicode的数据
     */
    @JvmStatic
    fun decodeString(text: String): String {
        val reUnicode = Pattern.compile("\\\\u([0-9a-zA-Z]{4})")
        val m = reUnicode.matcher(text)
        val sb = StringBuffer(text.length)
        while (m.find()) {
            val ch = Integer.parseInt(m.group(1), 16).toChar().toString()
            // quoteReplacement stops a decoded '$' or '\' from being read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(ch))
        }
        // Copies the text after the last escape, so input without escapes comes back unchanged.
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
        // Either brace passes this check and the JSONObject parse decides. A top-level array such
        // as "[1]" returns false.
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
