package x.tools.net.stomp2

import androidx.annotation.RequiresApi
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class StompClient(internal val connectionProvider: ConnectionProvider) {

    private val topics = ConcurrentHashMap<String, String>()

    /**
     * Whether outgoing messages are compiled with legacy whitespace.
     * <p>
     * By default, legacy whitespace is disabled.
     */
    private var legacyWhitespace = false

    @Volatile
    internal var messageStream = BroadcastChannel<StompMessage>(Channel.BUFFERED)

    // replays the latest connection state so that isConnected() can read it
    internal val connectionStream = MutableSharedFlow<Boolean>(replay = 1)

    private val streamMap = ConcurrentHashMap<String, MutableSharedFlow<StompMessage>>()

    internal val pathMatcher: PathMatcher = SimplePathMatcher()

    // The buffer lets tryEmit deliver the heart-beat failure while a collector is present.
    internal val lifecyclePublishSubject = MutableSharedFlow<LifecycleEvent>(extraBufferCapacity = 16)

    private val headers = mutableListOf<StompHeader>()

    /**
     * Sends client heartbeats and reports failed server heartbeats.
     */
    internal val heartBeatTask = HeartBeatTask(object : HeartBeatTask.SendCallback {
        override fun sendClientHeartBeat(pingMessage: String) {
            // The callback cannot suspend, so the send is launched as a coroutine.
            GlobalScope.launch { sendHeartBeat() }
        }
    }, object : HeartBeatTask.FailedListener {
        override fun onServerHeartBeatFailed() {
            // tryEmit is used because this callback cannot suspend.
            lifecyclePublishSubject.tryEmit(LifecycleEvent(LifecycleEvent.Type.FAILED_SERVER_HEARTBEAT))
        }
    })

    internal suspend fun sendHeartBeat() {
        try {
            connectionProvider.send("")
        } catch (e: Throwable) {
            println("Error sending heartbeat: ${e.message}")
        }
    }

    init {
        // client heartbeat is disabled.
        heartBeatTask.clientHeartbeat = 0
    }

    companion object {
        const val SUPPORTED_VERSIONS = "1.1,1.2"
        const val DEFAULT_ACK = "auto"
    }

    suspend fun connect(_headers: List<StompHeader>? = null) {
        // Headers are replaced on every call, even when already connected; passing null clears
        // them.
        headers.clear()
        if (_headers != null)
            headers.addAll(_headers)

        if (isConnected()) {
            return
        }

        // Lifecycle events and messages are read side by side: CONNECTED arrives as a message
        // while the lifecycle flow is still open.
        coroutineScope {
            launch {
                connectionProvider.lifecycle().collect { lifecycleEvent ->
                    when (lifecycleEvent.type) {
                        LifecycleEvent.Type.OPENED -> {
                            val headers: MutableList<StompHeader> = ArrayList()
                            headers.add(StompHeader("accept-version", SUPPORTED_VERSIONS))
                            // With clientHeartbeat at 0 and a serverHeartbeat of 10000, this header is
                            // "0,10000".
                            headers.add(
                                StompHeader(
                                    "heart-beat",
                                    heartBeatTask.clientHeartbeat.toString() + "," + heartBeatTask.serverHeartbeat
                                )
                            )
                            // Caller headers follow the two defaults in the CONNECT frame.
                            headers.addAll(_headers ?: emptyList())
                            try {
                                val frame = StompMessage(StompCommand.CONNECT, headers, null).compile(legacyWhitespace)
                                connectionProvider.send(frame)
                                // OPENED is forwarded only after CONNECT was sent; if sending fails, ERROR
                                // carrying the exception is emitted instead.
                                lifecyclePublishSubject.emit(lifecycleEvent)
                            } catch (e: Exception) {
                                val message = "Error sending CONNECT frame: ${e.message}"
                                println(message)
                                lifecyclePublishSubject.emit(LifecycleEvent(LifecycleEvent.Type.ERROR, e))
                            }
                        }
                        LifecycleEvent.Type.CLOSED -> {
                            // disconnect emits its own CLOSED event, so this one is not forwarded.
                            disconnect()
                        }
                        LifecycleEvent.Type.ERROR -> {
                            lifecyclePublishSubject.emit(lifecycleEvent)
                        }
                        LifecycleEvent.Type.FAILED_SERVER_HEARTBEAT -> {

                        }
                    }
                }
            }

            connectionProvider.messages().collect { message ->
                val stompMessage = StompMessage.from(message)
                if (heartBeatTask.consumeHeartBeat(stompMessage)) {
                    // not a heartbeat message
                    messageStream.send(stompMessage)
                } else {
                    println("Heartbeat message received.")
                    return@collect
                }

                // Heartbeats return early above, so only real frames reach this check; CONNECTED is
                // also forwarded to messageStream before the state flips.
                if (stompMessage.stompCommand == StompCommand.CONNECTED) {
                    connectionStream.emit(true)
                }
            }
        }
    }

    /**
     * Disconnect the client.
     */
    suspend fun disconnect() {
        // Stopped first so no heartbeat is sent during teardown.
        heartBeatTask.shutdown()
        lifecyclePublishSubject.emit(LifecycleEvent(LifecycleEvent.Type.CLOSED))
        connectionStream.emit(false)
        // Closing the stream ends every topic loop, which then unsubscribes its path; a fresh one
        // serves the next connect.
        messageStream.close()
        messageStream = BroadcastChannel(Channel.BUFFERED)
        streamMap.clear()
    }

    /**
     * Whether the client is currently connected.
     */
    fun isConnected(): Boolean {
        // The replay cache is empty until the first emit, so this reads false before any CONNECTED
        // frame.
        return connectionStream.replayCache.firstOrNull() ?: false
    }

    fun lifecycle(): SharedFlow<LifecycleEvent> {
        return lifecyclePublishSubject
    }

    /**
     * Send a message to the STOMP server. Only the destination header is added.
     */
    suspend fun send(destination: String, data: String? = null) {
        try {
            val frame = StompMessage(StompCommand.SEND,
                listOf(StompHeader("destination", destination)),
                data).compile(legacyWhitespace)
            connectionProvider.send(frame)
        } catch (e: Throwable) {
            println("Error sending SEND frame: ${e.message}")
            throw e
        }
    }

    /**
     * Send a STOMP message instance to the STOMP server.
     */
    suspend fun send(stompMessage: StompMessage) {
        try {
            val frame = stompMessage.compile(legacyWhitespace)
            connectionProvider.send(frame)
        } catch (e: Throwable) {
            println("Error sending STOMP message: ${e.message}")
            throw e
        }
    }

    /**
     * Subscribe to a STOMP topic. The [headerList] is optional and can be used to add additional STOMP headers.
     */
    @RequiresApi(24)
    suspend fun topic(destinationPath: String, headerList: List<StompHeader>? = null): Flow<StompMessage> {
        // computeIfAbsent keeps one entry per destination, so repeated calls for the same path
        // share one flow and send SUBSCRIBE once; it needs API 24, hence the annotation.
        return streamMap.computeIfAbsent(destinationPath) {
            val subscriptionId = UUID.randomUUID().toString()
            val headers: MutableList<StompHeader> = ArrayList()
            headers.add(StompHeader("id", subscriptionId))
            headers.add(StompHeader("destination", destinationPath))
            headers.add(StompHeader("ack", DEFAULT_ACK))
            headers.addAll(headerList ?: emptyList())
            val sharedFlow = MutableSharedFlow<StompMessage>()
            // Kept so unsubscribePath can name this subscription in its UNSUBSCRIBE frame.
            topics[destinationPath] = subscriptionId
            try {
                // openSubscription gives the loop its own cursor, opened before SUBSCRIBE so no
                // answer to it is missed.
                val subscription = messageStream.openSubscription()
                runBlocking {
                    send(StompMessage(StompCommand.SUBSCRIBE, headers, null))
                }
                // The loop runs in its own coroutine, so topic() returns once SUBSCRIBE is sent; it
                // ends when disconnect closes messageStream, and then unsubscribes the path.
                GlobalScope.launch {
                    try {
                        for (stompMessage in subscription) {
                            if (pathMatcher.matches(destinationPath, stompMessage)) sharedFlow.emit(stompMessage)
                        }
                    } finally {
                        unsubscribePath(destinationPath)
                    }
                }
            } catch (e: Throwable) {
                runBlocking {
                    unsubscribePath(destinationPath)
                    println("Error subscribing to $destinationPath: ${e.message}")
                }
            }
            sharedFlow
        }
    }

    internal suspend fun unsubscribePath(destinationPath: String) {
        // Removing the id first makes unsubscribing idempotent: a second call finds null and
        // returns.
        val subscriptionId = topics.remove(destinationPath)
        if (subscriptionId == null) return
        try {
            val message = StompMessage(
                StompCommand.UNSUBSCRIBE, listOf(StompHeader("id", subscriptionId)), null
            )
            send(message)
        } catch (e: Throwable) {
            println("Error unsubscribing from $destinationPath: ${e.message}")
        }
    }

    fun setLegacyWhitespace(legacyWhitespace: Boolean) {
        this.legacyWhitespace = legacyWhitespace
    }
}
