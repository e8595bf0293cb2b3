/*
 * Wraps a failed download so that invoke() can report it to the manager's download listener.
 */
package x.tools.net.download

/**
 * @description 下载错误
 */
internal class DownloadErrorAction {

    private var resultFilePath: String
    private var e: Exception
    private var manager: FileDownloadManager

    constructor(manager: FileDownloadManager, e: Exception, resultFilePath: String) {
        this.manager = manager
        this.e = e
        this.resultFilePath = resultFilePath
    }

    fun invoke() {
        // Nothing is reported when the listener is absent or the exception has no message.
        if (null != manager.downloadListener && null != e.message) {
            manager.downloadListener?.onDownLoadError(resultFilePath, e.message!!)
        }
    }
}
