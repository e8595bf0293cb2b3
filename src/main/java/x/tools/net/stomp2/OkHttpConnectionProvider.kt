/*
 * Bridges OkHttp's WebSocket callbacks into the two coroutine flows a STOMP client reads. Each
 * collection of lifecycle() starts a socket whose listener pushes OPENED, CLOSED or ERROR into
 * that collector's callbackFlow and forwards every frame into messageChannel. webSocket is set on
 * open and cleared on end, and send needs it set.
 */
package x.tools.net.stomp2

import java.io.IOException

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.receiveAsFlow

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

/**
 * ConnectionProvider over an OkHttp WebSocket. The socket opens when lifecycle() is collected;
 * text and binary messages both go into messages(), and both flows end when the socket ends; the
 * next lifecycle() collect opens a new socket with a fresh messages().
 */
class OkHttpConnectionProvider(
    private val url: String,
    private val okHttpClient: OkHttpClient = OkHttpClient()
) : ConnectionProvider {

    /**
     * Volatile because end() replaces this channel on OkHttp's thread while messages() reads it
     * from others; UNLIMITED keeps trySend from dropping frames while the channel is open.
     */
    @Volatile
    private var messageChannel = Channel<String>(Channel.UNLIMITED)

    @Volatile
    private var webSocket: WebSocket? = null

    override fun lifecycle(): Flow<LifecycleEvent> = callbackFlow {
        val request = Request.Builder()
            .url(url)
            .header("Sec-WebSocket-Protocol", SUBPROTOCOLS)
            .build()
        val socket = okHttpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                this@OkHttpConnectionProvider.webSocket = webSocket
                trySend(LifecycleEvent(LifecycleEvent.Type.OPENED))
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                messageChannel.trySend(text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                messageChannel.trySend(bytes.utf8())
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering the peer's close with the same code lets OkHttp finish the close
                // handshake and reach onClosed.
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                trySend(LifecycleEvent(LifecycleEvent.Type.CLOSED))
                end()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                trySend(LifecycleEvent(LifecycleEvent.Type.ERROR, t as? Exception ?: Exception(t)))
                end()
            }

            private fun end() {
                this@OkHttpConnectionProvider.webSocket = null
                messageChannel.close()
                // A fresh channel is swapped in so the next socket's frames don't go into the
                // closed one; a messages() collector started earlier still holds the old channel
                // and completes.
                messageChannel = Channel(Channel.UNLIMITED)
                channel.close()
            }
        })
        // Cancelling the collector closes the socket with code 1000; awaitClose also keeps the
        // flow running until end() closes channel.
        awaitClose { socket.close(NORMAL_CLOSURE, null) }
    }

    override fun messages(): Flow<String> = messageChannel.receiveAsFlow()

    override suspend fun send(stompMessage: String) {
        val socket = webSocket ?: throw IOException("WebSocket is not open")
        if (!socket.send(stompMessage)) throw IOException("WebSocket is closing")
    }

    private companion object {
        const val SUBPROTOCOLS = "v10.stomp, v11.stomp, v12.stomp"
        const val NORMAL_CLOSURE = 1000
    }
}
