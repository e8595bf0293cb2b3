/*
 * Forwards a file's download progress to the manager's listener, if one is set.
 */
package x.tools.net.download

internal fun FileDownloadManager.notifyDownloadProgress(resultFilePath: String, progress: Int) {
    downloadListener?.onDownLoadProgress(resultFilePath, progress)
}
