package x.tools.net.stomp2

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * STOMP heart-beating. [clientHeartbeat] is how often this client can send a heart-beat and
 * [serverHeartbeat] how often it wants one from the server, in ms; 0 means none. The CONNECTED
 * frame's heart-beat header settles both intervals.
 */
class HeartBeatTask(
    private val sendCallback: SendCallback,
    private val failedListener: FailedListener?
) {
    var clientHeartbeat = 10_000
    var serverHeartbeat = 10_000

    @Volatile
    private var lastServerActivity = 0L

    private var scheduler: ScheduledExecutorService? = null

    /**
     * @return false for a heart-beat frame, true for any other
     */
    fun consumeHeartBeat(msg: StompMessage): Boolean {
        lastServerActivity = System.currentTimeMillis()
        if (msg.stompCommand == StompCommand.CONNECTED) {
            msg.findHeader("heart-beat")?.let { schedule(it) }
        }
        return !(msg.stompCommand == StompCommand.UNKNOWN && msg.payload.isNullOrBlank())
    }

    private fun schedule(header: String) {
        val (serverCanSend, serverWants) = header.split(",").map { it.trim().toIntOrNull() ?: 0 } + listOf(0, 0)
        val pingInterval = interval(clientHeartbeat, serverWants)
        val checkInterval = interval(serverHeartbeat, serverCanSend)
        shutdown()
        val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "stomp-heartbeat").apply { isDaemon = true } }
        scheduler = executor
        if (pingInterval > 0) {
            executor.scheduleAtFixedRate({ sendCallback.sendClientHeartBeat("\n") },
                pingInterval, pingInterval, TimeUnit.MILLISECONDS)
        }
        if (checkInterval > 0) {
            executor.scheduleAtFixedRate({
                if (System.currentTimeMillis() - lastServerActivity > checkInterval * SERVER_MISSES) {
                    lastServerActivity = System.currentTimeMillis()
                    failedListener?.onServerHeartBeatFailed()
                }
            }, checkInterval, checkInterval, TimeUnit.MILLISECONDS)
        }
    }

    /** The larger of what one side offers and the other wants; 0 when either is 0. */
    private fun interval(offered: Int, wanted: Int): Long =
        if (offered <= 0 || wanted <= 0) 0L else maxOf(offered, wanted).toLong()

    fun shutdown() {
        scheduler?.shutdownNow()
        scheduler = null
    }

    interface FailedListener {
        fun onServerHeartBeatFailed()
    }

    interface SendCallback {
        fun sendClientHeartBeat(pingMessage: String)
    }

    private companion object {
        /** Intervals without any frame from the server before it counts as gone. */
        const val SERVER_MISSES = 3
    }
}
