/*
 * Reports a finished download by calling the listener's finish with the save path, and does
 * nothing if the listener is null.
 */
package x.tools.net.download

private class FinishNotifier(
    private val listener: FileDownloadManager.UpDownLoadListener?,
    private val savePath: String,
) {
    suspend fun invokeSuspend() {
        listener?.finish(savePath)
    }
}

internal suspend fun onDownloadFinished(listener: FileDownloadManager.UpDownLoadListener?, savePath: String) =
    FinishNotifier(listener, savePath).invokeSuspend()
