/*
 * Forwards one progress value for the given save path to the listener, and skips the call when the
 * listener is null.
 */
package x.tools.net.download

private class ProgressNotifier(
    private val listener: FileDownloadManager.UpDownLoadListener?,
    private val savePath: String,
    private val progress: Int,
) {
    suspend fun invokeSuspend() {
        // The value is passed on unchanged, with no clamping or range check.
        listener?.progress(savePath, progress)
    }
}

internal suspend fun onDownloadProgress(listener: FileDownloadManager.UpDownLoadListener?, savePath: String, progress: Int) =
    ProgressNotifier(listener, savePath, progress).invokeSuspend()
