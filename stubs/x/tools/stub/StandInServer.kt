/*
 * Stand-in server for what can't be reached here: the demos' backend (login, upload, tvList5), the
 * public DNS-over-HTTPS resolver (/resolve) and a file host with Range support (/files/...). Every
 * answer is computed from the request. Tests and the README example start it on this machine.
 */
package x.tools.stub

import java.io.File
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.UUID

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import okio.Buffer

/**
 * @param fileRoot the folder served under /files/
 */
class StandInServer(private val fileRoot: File) : Dispatcher() {

    val server = MockWebServer().also { it.dispatcher = this }

    /** Starts on a free loopback port and returns its base url, ending in "/". */
    fun start(): String {
        server.start()
        return server.url("/").toString()
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        return when {
            path.endsWith("/user/open/login") || path.endsWith("/Ulogin") -> login(request.body.readUtf8())
            path.endsWith("/upload") -> upload(request)
            path.endsWith("/tvList5") -> MockResponse().setBody("tvList5 of ${url.queryParameter("type")}")
            path == "/resolve" -> resolve(url.queryParameter("name").orEmpty())
            path.startsWith("/files/") -> file(File(fileRoot, path.removePrefix("/files/")), request.getHeader("Range"))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun json(value: JsonObject) =
        MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(value.toString())

    /** Answers a NetApiResponse envelope whose data is a TestRes with a fresh token. */
    private fun login(body: String): MockResponse {
        val param = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() ?: JsonObject()
        val uniqueId = param.get("uniqueId")?.asString.orEmpty()
        val password = param.get("password")?.asString.orEmpty()
        val envelope = JsonObject()
        if (uniqueId.isEmpty() || password.isEmpty()) {
            envelope.addProperty("code", "401")
            envelope.addProperty("msg", "uniqueId and password are required")
            return json(envelope)
        }
        val data = JsonObject().apply {
            addProperty("access_token", UUID.randomUUID().toString())
            addProperty("refresh_token", UUID.randomUUID().toString())
            addProperty("token_type", "bearer")
            addProperty("expires_in", 7200)
            add("userInfo", JsonObject().apply { addProperty("account", uniqueId) })
        }
        envelope.addProperty("code", "200")
        envelope.addProperty("msg", "ok")
        envelope.add("data", data)
        return json(envelope)
    }

    /** Answers, for each multipart part, its headers and the number of bytes received. */
    private fun upload(request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")?.toMediaType()?.parameter("boundary")
            ?: return MockResponse().setResponseCode(400)
        val parts = JsonArray()
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                parts.add(JsonObject().apply {
                    addProperty("disposition", part.headers["Content-Disposition"])
                    addProperty("type", part.headers["Content-Type"])
                    addProperty("bytes", part.body.readByteArray().size)
                })
            }
        }
        return json(JsonObject().apply { add("parts", parts) })
    }

    /** DNS-over-HTTPS answer, resolved on this machine; Status 3 when the name doesn't resolve. */
    private fun resolve(name: String): MockResponse {
        val answer = JsonObject()
        try {
            val address = InetAddress.getByName(name).hostAddress
            answer.addProperty("Status", 0)
            answer.add("Answer", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("name", name)
                    addProperty("type", 1)
                    addProperty("data", address)
                })
            })
        } catch (e: UnknownHostException) {
            answer.addProperty("Status", 3)
        }
        return json(answer)
    }

    /** Serves a file, or the part that a "bytes=first-last" Range asks for (206). */
    private fun file(file: File, range: String?): MockResponse {
        if (!file.isFile) return MockResponse().setResponseCode(404)
        val bytes = file.readBytes()
        val match = range?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
            ?: return MockResponse().setBody(Buffer().write(bytes))
        val first = match.groupValues[1].toInt()
        val last = minOf(match.groupValues[2].toIntOrNull() ?: bytes.lastIndex, bytes.lastIndex)
        if (first > last) {
            return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */${bytes.size}")
        }
        return MockResponse().setResponseCode(206)
            .setHeader("Content-Range", "bytes $first-$last/${bytes.size}")
            .setBody(Buffer().write(bytes, first, last - first + 1))
    }
}
