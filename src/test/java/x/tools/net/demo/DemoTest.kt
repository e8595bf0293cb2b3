/*
 * Runs the demo clients against StandInServer on a temp folder and checks what they print to
 * standard output, which is the only record of what each received.
 */
package x.tools.net.demo

import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import x.tools.net.captureOut
import x.tools.stub.StandInServer

/** The demos against the stand-in server; what they log is what they received. */
@RunWith(RobolectricTestRunner::class)
class DemoTest {
    private val folder = Files.createTempDirectory("demo").toFile()
    private val stub = StandInServer(folder)
    private val base = stub.start()
    /**
     * rewriteHost is set to the local server's base url for the Ktor demo.
     */
    private val ktor = Ktor().apply { rewriteHost = base }

    @After
    fun tearDown() {
        stub.stop()
        folder.deleteRecursively()
    }

    private fun logOf(block: suspend () -> Unit) = captureOut { runBlocking { block() } }

    /**
     * Collects the distinct access_token values in a log, e.g. two lines with the same token give
     * a set of one.
     */
    private fun tokens(log: String) = Regex("\"access_token\":\"([^\"]+)\"").findAll(log).map { it.groupValues[1] }.toSet()

    @Test
    fun ktorLoginsGetFreshTokensForTheUniqueId() {
        val logs = listOf(logOf { ktor.login() }, logOf { ktor.login2() }, logOf { ktor.login3() })
        for (log in logs) {
            assertTrue(log, log.contains("\"account\":\"13800000000\"") && tokens(log).size == 1)
        }
        // Three distinct tokens over three logins show that each login got a fresh one, from
        // exactly three requests.
        assertEquals(3, logs.flatMap { tokens(it) }.toSet().size)
        assertEquals(3, stub.server.requestCount)
    }

    @Test
    fun ktorLoginWithoutPasswordCarriesTheErrorCode() {
        ktor.param.password = ""
        val log = logOf { ktor.login() }
        assertTrue(log, log.contains("\"code\":\"401\"") && tokens(log).isEmpty())
    }

    @Test
    fun ktorUploadSendsTheLogo() {
        // The upload reads ktor_logo.png from the working directory, so the test writes 1234
        // seeded random bytes there and expects the server to report that count.
        val logo = File("ktor_logo.png")
        logo.writeBytes(Random(3).nextBytes(1234))
        try {
            val log = logOf { ktor.upImg() }
            assertTrue(log, log.contains("\"bytes\":1234"))
        } finally {
            logo.delete()
        }
    }

    @Test
    fun retrofitDemoLogsTvList5() {
        RetrofitKt.baseUrl = base
        val log = logOf { RetrofitKt.testRetrofit() }
        assertTrue(log, log.lines().contains("tvList5 of aaa"))
        assertNotEquals(0, stub.server.requestCount)
    }
}
