/*
 * Wraps a finished download so that invoke() passes the result path to the manager's
 * downloadFinish.
 */
package x.tools.net.download

/**
 * @description 下载完成
 */
internal class DownloadFinishAction {

    private var resultFilePath: String
    private var manager : FileDownloadManager

    constructor(manager: FileDownloadManager, resultFilePath: String) {
        this.manager = manager
        this.resultFilePath = resultFilePath
    }

    fun invoke() {
        manager.downloadFinish(resultFilePath)
    }
}
