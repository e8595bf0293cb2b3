/*
 * Reports a failed download through the listener's error callback, with the save path and the
 * exception's message.
 */
package x.tools.net.download

private class ThrowableErrorNotifier(
    private val listener: FileDownloadManager.UpDownLoadListener?,
    private val savePath: String,
    private val throwable: Throwable,
) {
    suspend fun invokeSuspend() {
        // A null message is replaced by an empty string, so error always gets a non-null text.
        listener?.error(savePath, throwable.message ?: "")
    }
}

internal suspend fun onDownloadFailed(listener: FileDownloadManager.UpDownLoadListener?, savePath: String, throwable: Throwable) =
    ThrowableErrorNotifier(listener, savePath, throwable).invokeSuspend()
