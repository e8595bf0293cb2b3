/*
 * Runs StompClient against an embedded Artemis broker that accepts STOMP on a free loopback port,
 * and against a MockWebServer peer for heart-beats. The start helper builds a client, forwards its
 * lifecycle event types into an unbounded channel and launches connect() in a shared supervisor
 * scope that tearDown cancels. Tests wait on those events and poll the broker's consumer count,
 * because SUBSCRIBE and UNSUBSCRIBE reach the broker asynchronously.
 */
package x.tools.net.stomp2

import java.io.IOException
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Against an embedded Artemis broker speaking STOMP over WebSocket. */
@RunWith(RobolectricTestRunner::class)
class StompClientTest {
    companion object {
        /**
         * Chosen once for the class; the broker's acceptor and every client URL except the
         * closed-port test use it.
         */
        private val port = freePort()
        private lateinit var broker: EmbeddedActiveMQ

        /**
         * use closes the socket before returning, so the port is free again: the broker binds it,
         * or, in the closed-port test, nothing listens on it.
         */
        private fun freePort() = ServerSocket(0).use { it.localPort }

        @BeforeClass
        @JvmStatic
        fun startBroker() {
            // Persistence and security are off, so the broker writes nothing to disk and asks no
            // login; the acceptor speaks STOMP only.
            broker = EmbeddedActiveMQ().setConfiguration(
                ConfigurationImpl().setPersistenceEnabled(false).setSecurityEnabled(false)
                    .addAcceptorConfiguration("stomp", "tcp://127.0.0.1:$port?protocols=STOMP")
            ).start()
        }

        @AfterClass
        @JvmStatic
        fun stopBroker() {
            broker.stop()
        }
    }

    /**
     * With a SupervisorJob, one child failing, such as connect() ending in error, does not cancel
     * the other collectors in the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After
    fun tearDown() {
        scope.cancel()
    }

    /** A client whose lifecycle events go into the returned channel, and its connect() job. */
    private fun start(url: String, setUp: StompClient.() -> Unit = {}): Triple<StompClient, Channel<LifecycleEvent.Type>, Job> {
        val client = StompClient(OkHttpConnectionProvider(url)).apply(setUp)
        val events = Channel<LifecycleEvent.Type>(Channel.UNLIMITED)
        // UNDISPATCHED runs the collector right away up to its first suspension, so collection has
        // begun before connect() is launched on the next line.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { client.lifecycle().collect { events.send(it.type) } }
        return Triple(client, events, scope.launch { client.connect() })
    }

    /**
     * Polls every 10 ms; withTimeout throws after 10 s, which fails the test.
     */
    private suspend fun until(condition: () -> Boolean) = withTimeout(10_000) {
        while (!condition()) delay(10)
    }

    @Test
    fun connectSubscribeSendAndDisconnect() = runBlocking {
        val (client, events, job) = start("ws://127.0.0.1:$port/stomp")
        withTimeout(10_000) { assertEquals(LifecycleEvent.Type.OPENED, events.receive()) }
        until { client.isConnected() }

        val one = client.topic("/queue/one")
        // The same destination gives back the same topic instance.
        assertSame(one, client.topic("/queue/one"))
        val two = client.topic("/queue/two")
        val received = Channel<String>(Channel.UNLIMITED)
        scope.launch(start = CoroutineStart.UNDISPATCHED) { one.collect { received.send("one:" + it.payload) } }
        scope.launch(start = CoroutineStart.UNDISPATCHED) { two.collect { received.send("two:" + it.payload) } }
        // Two consumers on the broker means both subscriptions have arrived before anything is
        // sent.
        until { broker.activeMQServer.totalConsumerCount == 2L }

        client.send("/queue/two", "b")
        client.send("/queue/one", "a")
        // Compared as a set, since the two queues' deliveries may arrive in either order.
        val got = withTimeout(10_000) { setOf(received.receive(), received.receive()) }
        assertEquals(setOf("one:a", "two:b"), got)

        client.disconnect()
        withTimeout(10_000) { assertEquals(LifecycleEvent.Type.CLOSED, events.receive()) }
        assertFalse(client.isConnected())
        // The topic loops end and send UNSUBSCRIBE while the socket is still open.
        until { broker.activeMQServer.totalConsumerCount == 0L }
        // Only the connect job is cancelled here; the collectors end when tearDown cancels the
        // scope.
        job.cancel()
    }

    @Test
    fun connectsAgainAfterTheServerClosesAndDisconnect() = runBlocking<Unit> {
        val (client, events, job) = start("ws://127.0.0.1:$port/stomp")
        until { client.isConnected() }
        // The broker drops the socket after a DISCONNECT frame, which ends connect() with ERROR.
        client.send(StompMessage("DISCONNECT", emptyList(), null))
        // join returns once connect() has ended after the broker dropped the socket.
        withTimeout(10_000) { job.join() }
        assertEquals(listOf(LifecycleEvent.Type.OPENED, LifecycleEvent.Type.ERROR), listOf(events.receive(), events.receive()))
        // Disconnecting after the error and connecting again on the same client shows it can be
        // reused.
        client.disconnect()

        scope.launch { client.connect() }
        until { client.isConnected() }
        val received = Channel<String?>(Channel.UNLIMITED)
        val again = client.topic("/queue/again")
        scope.launch(start = CoroutineStart.UNDISPATCHED) { again.collect { received.send(it.payload) } }
        // One consumer means the new subscription has reached the broker; the earlier test's
        // subscriptions were all gone before it ended.
        until { broker.activeMQServer.totalConsumerCount == 1L }
        client.send("/queue/again", "c")
        withTimeout(10_000) { assertEquals("c", received.receive()) }
    }

    @Test
    fun closedPortEmitsErrorAndSendThrows() = runBlocking {
        // freePort returns a port with nothing listening, so the connection is refused and ERROR
        // is the first event.
        val (client, events, _) = start("ws://127.0.0.1:${freePort()}/stomp")
        withTimeout(10_000) { assertEquals(LifecycleEvent.Type.ERROR, events.receive()) }
        // With no connection, send throws an IOException instead of returning quietly.
        assertTrue(runCatching { client.send("/queue/one", "a") }.exceptionOrNull() is IOException)
    }

    @Test
    fun silentServerFailsHeartBeat() = runBlocking {
        // A peer that answers CONNECTED, offering a heart-beat every 50 ms, and then stays silent.
        val silent = MockWebServer()
        silent.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (text.startsWith("CONNECT")) webSocket.send("CONNECTED\nversion:1.2\nheart-beat:50,0\n\n\u0000")
            }
        }))
        silent.start()
        // The mock server's http URL is turned into a ws one; the client expects a server
        // heart-beat every 50 ms, matching the peer's offer.
        val (client, events, _) = start(silent.url("/").toString().replace("http", "ws")) { heartBeatTask.serverHeartbeat = 50 }
        until { client.isConnected() }
        val types = mutableListOf<LifecycleEvent.Type>()
        withTimeout(10_000) {
            // Events are gathered until FAILED_SERVER_HEARTBEAT arrives, keeping the earlier ones
            // so OPENED can be checked afterwards.
            while (LifecycleEvent.Type.FAILED_SERVER_HEARTBEAT !in types) types += events.receive()
        }
        assertTrue(LifecycleEvent.Type.OPENED in types)
        silent.shutdown()
    }
}
