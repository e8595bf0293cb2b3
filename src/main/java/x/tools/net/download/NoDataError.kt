/*
 * Reports a response that has no body by passing the save path and a fixed message to the
 * listener's error callback.
 */
package x.tools.net.download

private class NoDataError(
    private val listener: FileDownloadManager.UpDownLoadListener?,
    private val savePath: String,
) {
    suspend fun invokeSuspend(){
        listener?.error(savePath, "没有找到文件数据")
    }
}

internal suspend fun onNullBody(listener: FileDownloadManager.UpDownLoadListener?, savePath: String) =
    NoDataError(listener, savePath).invokeSuspend()
