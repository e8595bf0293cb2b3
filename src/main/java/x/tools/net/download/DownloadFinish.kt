/*
 * Hands the result file path to the manager's downloadFinish method when invokeSuspend runs.
 */
package x.tools.net.download

private class DownloadFinish(
    private val manager: FileDownloadManager,
    private val resultFilePath: String,
) {

    suspend fun invokeSuspend() {
        manager.downloadFinish(resultFilePath)
    }
}
