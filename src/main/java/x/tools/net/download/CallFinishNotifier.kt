/*
 * Tells the listener that a download is already complete by calling finish with the save path, and
 * does nothing when the listener is null.
 */
package x.tools.net.download

private class CallFinishNotifier(
    private val listener: FileDownloadManager.UpDownLoadListener?,
    private val savePath: String
) {
    suspend fun invokeSuspend() {
        listener?.finish(savePath)
    }
}

internal suspend fun onDownloadAlreadyComplete(listener: FileDownloadManager.UpDownLoadListener?, savePath: String) =
    CallFinishNotifier(listener, savePath).invokeSuspend()
