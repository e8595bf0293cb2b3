/*
 * Reports an exception from the range check through the listener's error callback, with the save
 * path and the exception's message.
 */
package x.tools.net.download

private class CallThrowableError(
    private val listener: FileDownloadManager.UpDownLoadListener?,
    private val savePath: String,
    private val throwable: Throwable
) {
    suspend fun invokeSuspend(){
        // A throwable with no message is reported with an empty string.
        listener?.error(
            savePath,
            throwable.message ?: ""
        )
    }
}

internal suspend fun onRangeCheckFailed(listener: FileDownloadManager.UpDownLoadListener?, savePath: String, throwable: Throwable) =
    CallThrowableError(listener, savePath, throwable).invokeSuspend()
