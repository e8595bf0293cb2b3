package x.tools.net.stomp2

/**
 * Connection state change; ERROR carries the exception that caused it.
 */
class LifecycleEvent(val type: Type, val exception: Exception? = null) {

    enum class Type {
        OPENED, CLOSED, ERROR, FAILED_SERVER_HEARTBEAT
    }
}
