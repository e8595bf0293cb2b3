/*
 * Drives FileDownloadManager against StandInServer and MockWebServer, and checks the event
 * sequence and saved bytes for fresh, resumed, replaced, already complete and failing downloads.
 * download() records each listener call as a short string and pumps the main looper until the last
 * one matches.
 */
package x.tools.net.download

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.random.Random
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import x.tools.net.awaitMain
import x.tools.stub.StandInServer

@RunWith(RobolectricTestRunner::class)
class FileDownloadManagerTest {
    private val folder = Files.createTempDirectory("download").toFile()
    /**
     * Seed 7 makes the 10,000 bytes the same on every run; they are written where StandInServer
     * serves files/data.bin.
     */
    private val data = Random(7).nextBytes(10_000).also { File(folder, "data.bin").writeBytes(it) }
    private val stub = StandInServer(folder)
    private val base = stub.start()
    private val savePath = File(folder, "saved/data.bin").path

    @After
    fun tearDown() {
        stub.stop()
        folder.deleteRecursively()
    }

    /** Downloads url and returns the listener's events, which end with finish or error. */
    private fun download(url: String, last: (String) -> Boolean = { it.startsWith("finish") || it.startsWith("error") }): List<String> {
        val events = mutableListOf<String>()
        val manager = FileDownloadManager()
        manager.downloadListener = object : DownloadListener {
            override fun onDownLoadStart(filePath: String, startProgress: Int) { events += "start:$startProgress" }
            override fun onDownLoadProgress(filePath: String, progress: Int) { events += "progress:$progress" }
            override fun onDownLoadError(filePath: String, error: String) { events += "error:$error" }
            override fun onDownloadFinish(filePath: String) { events += "finish:" + (filePath == savePath) }
        }
        manager.download(url, savePath)
        // awaitMain idles the main looper, where the listener's callbacks arrive, until the last
        // event satisfies last.
        awaitMain { events.lastOrNull()?.takeIf(last) }
        return events
    }

    @Test
    fun freshDownloadSavesTheBytesWithRisingProgress() {
        val events = download(base + "files/data.bin")
        assertEquals("start:0", events.first())
        assertEquals("finish:true", events.last())
        val progress = events.filter { it.startsWith("progress") }.map { it.substringAfter(':').toInt() }
        // Progress must never go down, e.g. 10, 50, 100 passes but 50, 10 fails.
        assertEquals(progress.sorted(), progress)
        assertEquals(100, progress.last())
        assertArrayEquals(data, File(savePath).readBytes())
    }

    @Test
    fun partialFileResumesWithRange() {
        File(savePath).apply { parentFile!!.mkdirs() }.writeBytes(data.copyOf(3000))
        assertEquals("finish:true", download(base + "files/data.bin").last())
        stub.server.takeRequest()
        // The first request is the size check, taken above; the second must ask from byte 3000,
        // the length of the partial file, through 10000.
        assertEquals("bytes=3000-10000", stub.server.takeRequest().getHeader("RANGE"))
        assertArrayEquals(data, File(savePath).readBytes())
    }

    @Test
    fun fullBodyReplacesThePartialFile() {
        // A server that ignores Range and answers each request with the whole file, after [first].
        fun plainServer(vararg first: MockResponse) = MockWebServer().apply {
            (first.toList() + List(2) { MockResponse().setBody(Buffer().write(data)) }).forEach { enqueue(it) }
        }.url("/").toString()
        File(savePath).apply { parentFile!!.mkdirs() }.writeBytes(data.copyOf(3000))
        // The server sends all 10,000 bytes despite the 3,000-byte partial file, and the file must
        // end up equal to data, not 13,000 bytes.
        assertEquals("finish:true", download(plainServer()).last())
        assertArrayEquals(data, File(savePath).readBytes())

        // A failed size check leaves the size unknown: an empty file is downloaded, not taken as complete.
        File(savePath).writeBytes(ByteArray(0))
        // The first connection is dropped, so the size check fails; events are read until finish
        // because an error comes first.
        val events = download(plainServer(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))) { it.startsWith("finish") }
        // The error is reported, yet the download still starts at 0 and fills the empty file with
        // the full data.
        assertTrue(events.toString(), events.first().startsWith("error:") && "start:0" in events)
        assertArrayEquals(data, File(savePath).readBytes())
    }

    @Test
    fun completeFileFinishesWithoutASecondDownload() {
        File(savePath).apply { parentFile!!.mkdirs() }.writeBytes(data)
        // A file already holding every byte yields only finish, after the single size request.
        assertEquals(listOf("finish:true"), download(base + "files/data.bin"))
        assertEquals(1, stub.server.requestCount)
    }

    @Test
    fun missingFileAndUnreachableHostReportErrors() {
        assertEquals(listOf("error:Client Error"), download(base + "files/missing.bin"))
        // A port bound and then released at once, so connecting to it is expected to be refused.
        val closed = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/data.bin"
        val events = download(closed)
        assertTrue(events.toString(), events.single().startsWith("error:") && events.single().length > "error:".length)
    }
}
