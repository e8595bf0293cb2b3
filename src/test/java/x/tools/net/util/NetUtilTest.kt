/*
 * Tests NetUtil and the request and response body helpers against a StandInServer that serves a
 * temporary folder under /files/; each test gets a fresh folder, server and base URL. setUp points
 * the global NetUtil.resolveUrl at the server's /resolve, and tests repoint it at files to feed
 * prepared or broken resolver answers. It covers JSON request bodies, host lookup in blocking and
 * callback form, reading bodies, unicode-escape decoding and the JSON check.
 */
package x.tools.net.util

import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import x.tools.net.awaitMain
import x.tools.net.http.HttpGet
import x.tools.net.http.HttpPost
import x.tools.net.bean.NetApiResponse
import x.tools.net.demo.api.TestParam
import x.tools.stub.StandInServer

@RunWith(RobolectricTestRunner::class)
class NetUtilTest {
    private lateinit var folder: File
    private lateinit var stub: StandInServer
    private lateinit var base: String

    @Before
    fun setUp() {
        folder = Files.createTempDirectory("netutil").toFile()
        // Non-JSON text, served later as a broken resolver answer.
        File(folder, "broken.txt").writeText("not json")
        stub = StandInServer(folder)
        base = stub.start()
        // resolveUrl is global, so each setUp resets it and a file URL set by an earlier test does
        // not carry over.
        NetUtil.resolveUrl = base + "resolve"
    }

    @After
    fun tearDown() {
        stub.stop()
        folder.deleteRecursively()
    }

    /**
     * StandInServer answers /echo with 404, so the response is only closed; the recorded request
     * carries the body and its content type.
     */
    private fun sent(body: okhttp3.RequestBody): String {
        NetHttp.sendRequest(HttpPost, base + "echo", body = body)!!.close()
        val request = stub.server.takeRequest()
        assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"))
        return request.body.readUtf8()
    }

    @Test
    fun requestBodiesCarryTheirJson() {
        val bean = TestParam().apply { uniqueId = "u1"; password = "p1" }
        assertEquals("""{"uniqueId":"u1","password":"p1"}""", sent(getReqBody(bean)))
        // The pair form builds the same flat JSON object, keeping numbers unquoted.
        assertEquals("""{"a":1,"b":"x"}""", sent(getReqBodyStr("a" to 1, "b" to "x")))
        // A null value leaves its key out.
        assertEquals("""{"a":1}""", sent(getReqBody("a" to 1, "b" to null)))
    }

    @Test
    fun getIpByHostAnswersFromTheResolver() {
        assertEquals("127.0.0.1", NetUtil.getIpByHost("localhost"))
        // A name that doesn't resolve gets Status 3 from /resolve and comes back as an empty
        // string.
        assertEquals("", NetUtil.getIpByHost("no-such-host.invalid"))

        var ip: String? = null
        NetUtil.getIpByHost("localhost") { ip = it }
        assertEquals("127.0.0.1", awaitMain { ip })
        ip = null
        NetUtil.getIpByHost("no-such-host.invalid") { ip = it }
        // The callback form delivers the same empty string.
        assertEquals("", awaitMain { ip })

        // An alias answers with its CNAME first and the address after it.
        File(folder, "cname.json").writeText("""{"Status":0,"Answer":[{"name":"www.a.test","type":5,"data":"a.test."},""" +
            """{"name":"a.test","type":1,"data":"10.0.0.7"}]}""")
        NetUtil.resolveUrl = base + "files/cname.json"
        // The answer lists a CNAME record (type 5) before the address record (type 1); the result
        // is the address, not the alias.
        assertEquals("10.0.0.7", NetUtil.getIpByHost("www.a.test"))
        ip = null
        NetUtil.getIpByHost("www.a.test") { ip = it }
        assertEquals("10.0.0.7", awaitMain { ip })
    }

    @Test
    fun getIpByHostGivesEmptyOnABrokenAnswer() {
        NetUtil.resolveUrl = base + "files/broken.txt"
        // An answer that isn't JSON gives an empty string rather than an exception.
        assertEquals("", NetUtil.getIpByHost("localhost"))
        var ip: String? = null
        NetUtil.getIpByHost("localhost") { ip = it }
        assertEquals("", awaitMain { ip })
    }

    @Test
    fun bodyFromResponseLeavesTheBodyReadable() {
        val login = getReqBody(TestParam().apply { uniqueId = "u1"; password = "p1" })
        val response = NetHttp.sendRequest(HttpPost, base + "serv/user/open/login", body = login)!!
        val text = getBodyFromResponse(response)
        assertTrue(text, text.contains("\"account\":\"u1\""))
        // After getBodyFromResponse, the body can still be read in full and gives the same text.
        assertEquals(text, response.body!!.string())

        val again = NetHttp.sendRequest(HttpPost, base + "serv/user/open/login", body = login)!!
        // The typed form parses the login envelope into NetApiResponse with code "200".
        assertEquals("200", getBodyFromResponse(again, NetApiResponse::class.java)!!.code)
        val empty = NetHttp.sendRequest(HttpGet, base + "files/none")!!
        // /files/none doesn't exist, so the 404 response yields null.
        assertNull(getBodyFromResponse(empty, NetApiResponse::class.java))
    }

    @Test
    fun decodeStringAndIsJson() {
        assertEquals("中文 \$x tail", NetUtil.decodeString("\\u4e2d\\u6587 \\u0024x tail"))
        assertEquals("plain", NetUtil.decodeString("plain"))
        // "\uname" is no escape: "name" is not hex.
        assertEquals("C:\\uname中", NetUtil.decodeString("C:\\uname\\u4e2d"))
        assertTrue(NetUtil.isJson("""{"a":1}"""))
        assertFalse(NetUtil.isJson(""))
        assertFalse(NetUtil.isJson("{broken"))
        // A JSON array is rejected; only an object counts.
        assertFalse(NetUtil.isJson("[1]"))
    }
}
