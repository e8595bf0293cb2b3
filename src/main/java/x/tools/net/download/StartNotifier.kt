/*
 * Announces a new download to the listener: it calls start first, then reports progress 0 for the
 * save path.
 */
package x.tools.net.download

private class StartNotifier(
    private val listener: FileDownloadManager.UpDownLoadListener?,
    private val savePath: String,
) {
    suspend fun invokeSuspend() {
        listener?.start()
        // Sending 0 right after start gives the listener a progress baseline before any data
        // arrives.
        listener?.progress(savePath, 0)
    }
}

internal suspend fun onDownloadStart(listener: FileDownloadManager.UpDownLoadListener?, savePath: String) =
    StartNotifier(listener, savePath).invokeSuspend()
