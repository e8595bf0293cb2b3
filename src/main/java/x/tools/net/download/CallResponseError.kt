/*
 * Reports a failed range response through the listener's error callback, with the save path and
 * the response's status message as the error text.
 */
package x.tools.net.download

import okhttp3.Response

private class CallResponseError(
    private val listener: FileDownloadManager.UpDownLoadListener?,
    private val savePath: String,
    private val call: Response
) {

    suspend fun invokeSuspend(){
        listener?.error(
            savePath,
            call.message
        )
    }

}

/**
 * Builds a one-shot notifier and runs it at once, in the caller's coroutine.
 */
internal suspend fun onRangeResponseFailed(listener: FileDownloadManager.UpDownLoadListener?, savePath: String, call: Response) =
    CallResponseError(listener, savePath, call).invokeSuspend()
