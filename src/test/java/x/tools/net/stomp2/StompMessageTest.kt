/*
 * Round-trips StompMessage frames through compile and from, and checks which parsed messages
 * HeartBeatTask.consumeHeartBeat accepts. One HeartBeatTask, with a send callback that does
 * nothing and null as its second argument, is shared by all tests.
 */
package x.tools.net.stomp2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StompMessageTest {
    private val heartBeat = HeartBeatTask(object : HeartBeatTask.SendCallback {
        override fun sendClientHeartBeat(pingMessage: String) {}
    }, null)

    @Test
    fun frameCompilesAndParsesBack() {
        val message = StompMessage(StompCommand.SEND, listOf(StompHeader("destination", "/queue/a"), StompHeader("k", "v:w")), "body")
        val frame = message.compile(false)
        // The frame is the command, one "name:value" line per header, a blank line, the body and a
        // NUL terminator.
        assertEquals("SEND\ndestination:/queue/a\nk:v:w\n\nbody\u0000", frame)

        // The parser accepts a leading newline and CRLF line endings; the "k" header shows a value
        // is split at its first colon only.
        val parsed = StompMessage.from("\n" + frame.replace("\n", "\r\n"))
        assertEquals(StompCommand.SEND, parsed.stompCommand)
        assertEquals("/queue/a", parsed.findHeader("destination"))
        assertEquals("v:w", parsed.findHeader("k"))
        assertNull(parsed.findHeader("missing"))
        assertEquals("body", parsed.payload)
        // consumeHeartBeat returns true for a real frame; only a bare newline or empty text give
        // false in these tests.
        assertTrue(heartBeat.consumeHeartBeat(parsed))
    }

    @Test
    fun legacyWhitespaceChangesTheFrame() {
        val message = StompMessage(StompCommand.SEND, emptyList(), "x")
        // compile(true) puts "\n\n" after the body before the NUL, so the parsed payload needs
        // trim to get "x" back.
        assertEquals("SEND\n\nx\n\n\u0000", message.compile(true))
        assertNotEquals(message.compile(false), message.compile(true))
        assertEquals("x", StompMessage.from(message.compile(true)).payload?.trim())
    }

    @Test
    fun heartBeatsAndNonFramesAreUnknown() {
        val heart = StompMessage.from("\n")
        assertEquals(StompCommand.UNKNOWN, heart.stompCommand)
        assertFalse(heartBeat.consumeHeartBeat(heart))
        assertFalse(heartBeat.consumeHeartBeat(StompMessage.from("")))

        val text = StompMessage.from("hello world")
        assertEquals(StompCommand.UNKNOWN, text.stompCommand)
        // Plain text parses as UNKNOWN yet still gives true, unlike the bare newline.
        assertTrue(heartBeat.consumeHeartBeat(text))
        // A lowercase command word is not recognised.
        assertEquals(StompCommand.UNKNOWN, StompMessage.from("lower\n\nbody\u0000").stompCommand)
    }
}
