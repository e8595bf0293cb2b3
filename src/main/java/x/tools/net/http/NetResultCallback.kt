/*
 * Receives an OkHttp call's outcome: either an IOException or the Response.
 */
package x.tools.net.http

import java.io.IOException

import okhttp3.Response

interface NetResultCallback {
    fun onFailure(e: IOException)
    fun onResponse(response: Response)
}
