/*
 * Forwards each OkHttp call outcome to a NetResultCallback, posting both failure and response
 * through NetThread.runOnUiThread rather than invoking it on the calling thread.
 */
package x.tools.net.util

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import x.tools.net.http.NetResultCallback

class RealCallCallback(private val callBack: NetResultCallback) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        NetThread.runOnUiThread {
            callBack.onFailure(e)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        NetThread.runOnUiThread {
            // The response is passed on unread and unclosed, so the NetResultCallback owns its
            // body.
            callBack.onResponse(response)
        }
    }
}
