/*
 * Reports an unsuccessful response through the listener's error callback, with the save path and
 * the response's status message.
 */
package x.tools.net.download

import okhttp3.Response

private class ResponseErrorNotifier(
    private val listener: FileDownloadManager.UpDownLoadListener?,
    private val savePath: String,
    private val callResult :Response,
) {
    suspend fun invokeSuspend() {
        listener?.error(savePath, callResult.message)
    }
}

/**
 * Each call builds a new notifier and runs it at once, in the caller's coroutine.
 */
internal suspend fun onBadResponse(listener: FileDownloadManager.UpDownLoadListener?, savePath: String, callResult: Response) =
    ResponseErrorNotifier(listener, savePath, callResult).invokeSuspend()
