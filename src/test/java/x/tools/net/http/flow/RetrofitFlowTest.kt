/*
 * Exercises FlowService built by a RetrofitHelper subclass against MockWebServer, plus
 * NetOkHelper's requestNet and requestNetOther. Each test queues replies with answer() and reads
 * them back with takeRequest in the same order, so every call must consume exactly the responses
 * queued for it.
 */
package x.tools.net.http.flow

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import x.tools.net.bean.NetApiResponse
import x.tools.net.captureOut
import x.tools.net.commonApi.FlowService
import x.tools.net.json.NetMJson

@RunWith(RobolectricTestRunner::class)
class RetrofitFlowTest {
    /** A helper as users write it. */
    class Api : RetrofitHelper()

    /** An envelope whose code "0" means success. */
    class Envelope : NetApiResponse<String?>() {
        /**
         * Only code "0" counts as success, so the JSON alone can drive the success and failure
         * paths.
         */
        override fun isSuccess() = code == "0"
    }

    private val server = MockWebServer()
    private val api = Api()
    private lateinit var service: FlowService

    @Before
    fun setUp() {
        server.start()
        // The server is started before get, because server.url needs the bound port.
        service = api.get(server.url("/").toString(), FlowService::class.java)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun answer(body: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun flowServiceSendsByPathAndByUrl() = runBlocking<Unit> {
        answer("got")
        // The map becomes query parameters, so q=1 lands in the path.
        assertEquals("got", service.httpGet("a/b", mapOf("q" to 1)).first())
        server.takeRequest().let { assertEquals("GET /a/b?q=1", "${it.method} ${it.path}") }

        answer("posted")
        assertEquals("posted", service.httpPost("p", mapOf("x" to "y")).first())
        server.takeRequest().let { assertEquals("POST /p?x=y", "${it.method} ${it.path}") }

        answer("form")
        // Given a full url, the form call bypasses the base; its field is form-encoded with the
        // space as %20.
        service.httpPostFormUseUrl(server.url("/form").toString(), mapOf("f" to "v w")).first()
        server.takeRequest().let {
            assertEquals("f=v%20w", it.body.readUtf8())
            assertTrue(it.getHeader("Content-Type")!!.startsWith("application/x-www-form-urlencoded"))
        }

        answer("file bytes")
        // The download call's Flow emits a body whose string() is the raw bytes as text.
        assertEquals("file bytes", service.httpGetDownloadUseUrl("file.bin").first().string())
        server.takeRequest()
    }

    @Test
    fun uploadsSendEachPart() = runBlocking<Unit> {
        val text = "text/plain".toMediaType()
        answer("one")
        // The map key carries the part name and, after the quote, the filename, so the multipart
        // header reads filename="a.txt".
        service.httpPostSingleFile("up", mapOf("file\"; filename=\"a.txt" to "AAA".toRequestBody(text))).first()
        server.takeRequest().body.readUtf8().let {
            assertTrue(it, it.contains("filename=\"a.txt\"") && it.contains("AAA"))
        }

        answer("many")
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("f1", "b.txt", "BBB".toRequestBody(text))
            .addFormDataPart("f2", "c.txt", "CCC".toRequestBody(text))
            .build()
        service.httpPostMultipleFile("up", mapOf("k" to "v"), body).first()
        server.takeRequest().let {
            // The map goes into the query, not the multipart body.
            assertEquals("/up?k=v", it.path)
            val sent = it.body.readUtf8()
            assertTrue(sent, sent.contains("b.txt") && sent.contains("BBB") && sent.contains("c.txt") && sent.contains("CCC"))
        }
    }

    @Test
    fun resetMovesTheBaseUrlAndGetKeepsIt() = runBlocking<Unit> {
        val other = MockWebServer().apply { start() }
        other.enqueue(MockResponse().setBody("other"))
        answer("first")
        // get with the other server's url still reaches server, so get keeps the base url the
        // helper was first given.
        assertEquals("first", api.get(other.url("/").toString(), FlowService::class.java).httpGet("x").first())
        // After reset, get goes to the other server whatever url it is passed.
        api.reset(other.url("/").toString())
        assertEquals("other", api.get(server.url("/").toString(), FlowService::class.java).httpGet("x").first())
        other.shutdown()
    }

    @Test
    fun loggingInterceptorLogsAndLeavesTheBody() = runBlocking<Unit> {
        answer("logged body")
        var body = ""
        // captureOut takes a plain block, so the suspend call runs in a nested runBlocking.
        val log = captureOut { runBlocking { body = service.httpGet("log").first() } }
        assertEquals("logged body", body)
        val url = server.url("/log")
        // The log must hold the request line, the response line and the body, while the caller
        // still read the full body.
        assertTrue(log, log.contains("--> GET $url") && log.contains("<-- 200 $url") && log.contains("logged body"))
    }

    private suspend fun envelope(): NetApiResponse<String?> =
        NetMJson.fromJson(service.httpGet("envelope").first(), Envelope::class.java)!!

    @Test
    fun requestNetCallsTheBuilderInOrder() = runBlocking<Unit> {
        val events = mutableListOf<String>()
        // Each callback appends a tag, so the list records which callbacks fired and in what
        // order.
        val listener: x.tools.net.http.NetResultBuilder<String?>.() -> Unit = {
            onStart = { events += "start" }
            onSuccessData = { events += "data:$it" }
            onFailed = { code, msg, data -> events += "failed:$code:$msg:$data" }
            onSuccess = { events += "success" }
            onThrowable = { events += "throwable:" + it.javaClass.simpleName }
            onComplete = { events += "complete" }
        }
        answer("""{"code":"0","msg":"ok","data":"d"}""")
        NetOkHelper.instance.requestNet({ envelope() }, listener)
        assertEquals(listOf("start", "data:d", "success", "complete"), events)

        events.clear()
        answer("""{"code":"7","msg":"bad","data":"e"}""")
        NetOkHelper.instance.requestNet({ envelope() }, listener)
        // A non-zero code goes to onFailed with code, msg and data, yet onSuccess still follows.
        assertEquals(listOf("start", "failed:7:bad:e", "success", "complete"), events)

        events.clear()
        answer("boom", 500)
        NetOkHelper.instance.requestNet({ envelope() }, listener)
        // HTTP 500 makes the flow throw HttpException, so only onThrowable fires between start and
        // complete.
        assertEquals(listOf("start", "throwable:HttpException", "complete"), events)
    }

    @Test
    fun requestNetWithoutBuilderReturnsDataOrNull() = runBlocking<Unit> {
        answer("""{"code":"0","msg":"ok","data":"d"}""")
        // Without a builder, requestNet returns the envelope itself, and null when the call
        // throws.
        assertEquals("d", NetOkHelper.instance.requestNet { envelope() }!!.data)
        answer("boom", 500)
        assertNull(NetOkHelper.instance.requestNet { envelope() })
        assertEquals("v", NetOkHelper.instance.requestNetOther { "v" })
        // requestNetOther likewise turns the block's exception into null.
        assertNull(NetOkHelper.instance.requestNetOther<String> { error("fails") })
    }
}
