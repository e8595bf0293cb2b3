/*
 * Exercises NetHttp.sendRequest in its blocking and callback forms against a MockWebServer started
 * per test instance and shut down after each test, plus a URL where nothing listens. The blocking
 * form returns the response, or null when the connection fails; the callback form answers through
 * onResponse or onFailure on the main looper, read back through awaitMain.
 */
package x.tools.net.util

import android.os.Looper
import java.io.IOException
import java.net.ServerSocket
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import x.tools.net.awaitMain
import x.tools.net.http.NetResultCallback

@RunWith(RobolectricTestRunner::class)
class NetHttpTest {
    private val server = MockWebServer().apply { start() }
    /**
     * The port comes from a socket that is closed at once, so connections to this URL are refused.
     */
    private val closedUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun blockingSendCarriesHeadersParamsAndBody() {
        server.enqueue(MockResponse().setBody("done"))
        val body = "raw".toRequestBody("text/plain".toMediaType())
        // The query map is URL-encoded onto the path, a space as %20, and the given headers join
        // the default Accept-Language and charset headers.
        val response = NetHttp.sendRequest("PUT", server.url("/p").toString(), mapOf("q" to "a b"), mapOf("X-Token" to "t"), body)
        assertEquals("done", response!!.body!!.string())
        val request = server.takeRequest()
        assertEquals("PUT /p?q=a%20b", "${request.method} ${request.path}")
        assertEquals("zh-CN", request.getHeader("Accept-Language"))
        assertEquals("UTF-8", request.getHeader("charset"))
        assertEquals("t", request.getHeader("X-Token"))
        assertEquals("raw", request.body.readUtf8())

        // A refused connection yields null instead of an exception.
        assertNull(NetHttp.sendRequest("GET", closedUrl))
    }

    @Test
    fun asyncSendAnswersOnTheMainThread() {
        server.enqueue(MockResponse().setBody("async"))
        val results = mutableListOf<String>()
        val callback = object : NetResultCallback {
            override fun onFailure(e: IOException) {
                results += "failure:" + (Looper.myLooper() == Looper.getMainLooper())
            }

            override fun onResponse(response: Response) {
                // Logs the body together with whether the callback ran on the main looper.
                results += response.body!!.string() + ":" + (Looper.myLooper() == Looper.getMainLooper())
            }
        }
        NetHttp.sendRequest("GET", server.url("/a").toString(), null, mapOf("X-A" to "1"), null, callback)
        // The result is read through awaitMain, since the callback is delivered on the main
        // looper.
        assertEquals("async:true", awaitMain { results.firstOrNull() })
        assertEquals("1", server.takeRequest().getHeader("X-A"))

        results.clear()
        NetHttp.sendRequest("GET", closedUrl, null, null, null, callback)
        assertEquals("failure:true", awaitMain { results.firstOrNull() })
        // A failure produces exactly one callback.
        assertTrue(results.size == 1)
    }
}
