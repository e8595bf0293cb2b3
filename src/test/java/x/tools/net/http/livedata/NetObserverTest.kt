/*
 * Feeds single values into a NetObserver through onChanged and checks which callbacks fire and in
 * what order, by logging each call as a tagged string. The observer and its log are fields shared
 * by all tests, and observe clears the log before each value, so every assertion sees one value's
 * calls only. Each case ends in "finish", and a throwable logs a fail entry before "throwable".
 */
package x.tools.net.http.livedata

import java.net.ConnectException
import java.net.UnknownHostException
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import x.tools.net.bean.NetApiResponse

@RunWith(RobolectricTestRunner::class)
class NetObserverTest {
    /**
     * isSuccess returns the constructor flag, so this one class drives both the success and the
     * fail branch, and the fixed msg is what the fail entry shows.
     */
    class Envelope(private val ok: Boolean) : NetApiResponse<String>() {
        override val msg = "message"
        override fun isSuccess() = ok
    }

    private val calls = mutableListOf<String>()
    private val observer = NetObserver(object : NetObserverCallBack<Any>() {
        override fun onSuccess(data: Any) { calls += "success:" + data.javaClass.simpleName }
        override fun onSuccess(data: String) { calls += "string:$data" }
        // Logs the message and the simple class name of data; a null data logs "null", as HTTP
        // error responses and throwables do.
        override fun onFail(msg: String?, data: Any?) { calls += "fail:$msg:" + data?.javaClass?.simpleName }
        override fun onThrowable(t: Throwable?) { calls += "throwable" }
        override fun onFinish() { calls += "finish" }
    })

    private fun observe(value: Any): List<String> {
        calls.clear()
        observer.onChanged(value)
        return calls.toList()
    }

    /**
     * Builds a bare response with the given code; its message "Teapot" only reaches onFail when
     * the code has no fixed text of its own, as the 418 case shows.
     */
    private fun response(code: Int) = Response.Builder().request(Request.Builder().url("http://localhost/").build())
        .protocol(Protocol.HTTP_1_1).code(code).message("Teapot").build()

    @Test
    fun apiResponsesAndPlainValues() {
        assertEquals(listOf("success:Envelope", "finish"), observe(Envelope(true)))
        assertEquals(listOf("fail:message:Envelope", "finish"), observe(Envelope(false)))
        assertEquals(listOf("string:plain", "finish"), observe("plain"))
    }

    @Test
    fun errorResponsesNameTheirCode() {
        // For 403, 404, 500 and 504 the fail message is the code, a colon and a fixed text for
        // that code, and data is null.
        assertEquals(listOf("fail:403:服务器拒绝:null", "finish"), observe(response(403)))
        assertEquals(listOf("fail:404:服务器连接失败:null", "finish"), observe(response(404)))
        assertEquals(listOf("fail:500:服务器错误:null", "finish"), observe(response(500)))
        assertEquals(listOf("fail:504:缓存获取失败:null", "finish"), observe(response(504)))
        assertEquals(listOf("fail:418:Teapot:null", "finish"), observe(response(418)))
    }

    @Test
    fun throwablesFailThenReachOnThrowable() {
        assertEquals(listOf("fail:异常:服务器连接失败:null", "throwable", "finish"), observe(ConnectException()))
        assertEquals(listOf("fail:异常:域名解析失败:null", "throwable", "finish"), observe(UnknownHostException()))
        // An exception of no known network type fails with its own message, here "other".
        assertEquals(listOf("fail:other:null", "throwable", "finish"), observe(IllegalStateException("other")))
    }
}
