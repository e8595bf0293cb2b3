/*
 * Downloads a url to a file on a background coroutine and forwards what happens to
 * downloadListener. Each download call builds its own UpDownLoadListener bound to savePath and
 * hands it to downloadFileBlock on the IO scope. start goes straight to the listener with progress
 * 0, progress goes through notifyDownloadProgress, and error and finish go through
 * DownloadErrorAction and DownloadFinishAction, which receive this manager.
 */
package x.tools.net.download

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 文件下载（支持断点续传），事件在主线程交给 downloadListener
 */
class FileDownloadManager {

    var downloadListener: DownloadListener? = null

    /**
     * SupervisorJob keeps one failed download from cancelling the other downloads launched on this
     * shared scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * 在后台下载 url 到 savePath；savePath 已有文件时从其末尾续传
     */
    fun download(url: String, savePath: String, headers: HashMap<String, String>? = null) {
        val listener = object : UpDownLoadListener {
            override fun start() {
                downloadListener?.onDownLoadStart(savePath, 0)
            }

            override fun progress(savePath: String, progress: Int) {
                notifyDownloadProgress(savePath, progress)
            }

            override fun error(savePath: String, error: String) {
                DownloadErrorAction(this@FileDownloadManager, Exception(error), savePath).invoke()
            }

            override fun finish(savePath: String) {
                DownloadFinishAction(this@FileDownloadManager, savePath).invoke()
            }
        }
        scope.launch {
            downloadFileBlock(savePath, url, headers, listener)
        }
    }

    /**
     * 下载完成，通知 downloadListener
     */
    fun downloadFinish(resultFilePath: String) {
        downloadListener?.onDownloadFinish(resultFilePath)
    }

    /**
     * downloadFileBlock 的内部回调
     */
    interface UpDownLoadListener {
        fun start()

        fun progress(savePath: String, progress: Int)

        fun error(savePath: String, error: String)

        fun finish(savePath: String)
    }
}
