/*
 * Defines the STOMP command names as compile-time string constants, plus an extra UNKNOWN value.
 */
package x.tools.net.stomp2

object StompCommand {
    const val CONNECT = "CONNECT"
    const val CONNECTED = "CONNECTED"
    const val SEND = "SEND"
    const val MESSAGE = "MESSAGE"
    const val SUBSCRIBE = "SUBSCRIBE"
    const val UNSUBSCRIBE = "UNSUBSCRIBE"
    const val UNKNOWN = "UNKNOWN"
}
