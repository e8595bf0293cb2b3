/*
 * Sends HTTP DSL contexts through NetHttp.sendRequest to a MockWebServer and checks what arrives.
 * send() fills the url, header and callback blocks the same way for every context, and idles the
 * main looper until the response or fail block has written a result.
 */
package x.tools.net.http.dsl

import java.io.File
import java.net.ServerSocket
import okhttp3.RequestBody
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
import x.tools.net.http.HttpPost
import x.tools.net.util.NetHttp

@RunWith(RobolectricTestRunner::class)
class HttpDslTest {
    /** A POST context as users subclass it, with its body from HttpBodyContext. */
    class Post(private val mediaType: String?, private val body: HttpBodyContext.() -> RequestBody) : AbstractNetHttpContext(HttpPost) {
        /**
         * HttpBodyContext gets the mediaType, e.g. null or text/plain, and each case's block then
         * picks form, json, string, file or bytes.
         */
        override fun buildBody(): RequestBody = HttpBodyContext(mediaType).body()
    }

    private val server = MockWebServer().apply { start() }

    @After
    fun tearDown() = server.shutdown()

    /** Sends the context and waits for its response or fail block. */
    private fun send(context: AbstractNetHttpContext, target: String = server.url("/d").toString()): String {
        var result: String? = null
        // The param is given already encoded; the GET test expects it to reach the server
        // unchanged as k=a%20b.
        context.url { url = target; params = mapOf("k" to "a%20b") }
        context.header { header = mapOf("H" to "v") }
        context.callback {
            response = { result = "response:" + it.body!!.string() }
            fail = { result = "fail:" + it.javaClass.simpleName }
        }
        NetHttp.sendRequest(context)
        // The callbacks only set result; awaitMain returns it once either block has run, or fails
        // after its timeout.
        return awaitMain { result }
    }

    @Test
    fun getReachesTheServerAndTheResponseBlock() {
        server.enqueue(MockResponse().setBody("hi"))
        assertEquals("response:hi", send(object : AbstractNetHttpContext() {}))
        val request = server.takeRequest()
        assertEquals("GET /d?k=a%20b", "${request.method} ${request.path}")
        assertEquals("v", request.getHeader("H"))
    }

    @Test
    fun postBodiesSendTheirBytesAndTypes() {
        val file = File.createTempFile("dsl", ".txt").apply { writeText("from file"); deleteOnExit() }
        // Each case pairs a context with the body text and Content-Type the server must receive,
        // where null means no Content-Type header.
        val cases = listOf(
            Post(null) { form { add("a", "1 2") } } to ("a=1%202" to "application/x-www-form-urlencoded"),
            Post(null) { json { put("k", "v") } } to ("""{"k":"v"}""" to "application/json; charset=utf-8"),
            Post("text/plain") { string("s") } to ("s" to "text/plain; charset=utf-8"),
            Post(null) { string("bare") } to ("bare" to null),
            Post("text/x-file") { file(file) } to ("from file" to "text/x-file"),
            Post("application/octet-stream") { bytes(byteArrayOf(65, 66)) } to ("AB" to "application/octet-stream"),
        )
        for ((context, expected) in cases) {
            // One queued response per case, since each send consumes one.
            server.enqueue(MockResponse().setBody("ok"))
            assertEquals("response:ok", send(context))
            val request = server.takeRequest()
            assertEquals(expected.first, request.body.readUtf8())
            // string with no media type sends its bytes without any Content-Type header.
            if (expected.second == null) assertNull(request.getHeader("Content-Type"))
            else assertEquals(expected.second, request.getHeader("Content-Type"))
        }
    }

    @Test
    fun unreachableHostReachesTheFailBlock() {
        // A port released right after binding, so the connection should be refused and the fail
        // block run.
        val closed = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        assertTrue(send(object : AbstractNetHttpContext() {}, closed).startsWith("fail:"))
    }
}
