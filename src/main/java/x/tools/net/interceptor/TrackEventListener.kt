/*
 * Declares an OkHttp event listener that holds an optional call id.
 */
package x.tools.net.interceptor

import okhttp3.EventListener

class TrackEventListener(private val callId: Long?) : EventListener()
