/*
 * Callback contract for reporting a download's start, progress, error and finish, each identified
 * by its file path.
 */
package x.tools.net.download

interface DownloadListener {

    fun onDownLoadStart(filePath: String, startProgress: Int)

    fun onDownLoadProgress(filePath: String, progress: Int)

    fun onDownLoadError(filePath: String, error: String)

    fun onDownloadFinish(filePath: String)
}
