package x.tools.net.stomp2

import kotlinx.coroutines.flow.Flow

/**
 * The transport under StompClient: collecting lifecycle() opens the connection, messages() gives
 * every raw frame received, and send() writes one raw frame.
 */
interface ConnectionProvider {

    fun lifecycle(): Flow<LifecycleEvent>

    fun messages(): Flow<String>

    suspend fun send(stompMessage: String)
}
