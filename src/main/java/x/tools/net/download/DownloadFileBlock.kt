/*
 * Downloads a URL to a local file with OkHttp and resumes a partial file when one already exists.
 * For an existing file, a first GET reads the total size from a 200 response; if that size equals
 * the file's length, the function stops early. Otherwise a second request asks for the rest with a
 * Range header. The response body is appended to the file in 2048-byte chunks. Start, progress,
 * finish and each failure are reported to the listener on the main dispatcher, while the blocking
 * calls run on the caller's context.
 */
package x.tools.net.download

import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

internal suspend fun downloadFileBlock(
    savePath: String,
    url: String,
    headers: HashMap<String, String>?,
    listener: FileDownloadManager.UpDownLoadListener
) {
    val okHttpClient = OkHttpClient()
    // Bytes already on disk: 0 for a new file, then increased as each chunk is written.
    var currentDownloadPosition = 0L
    // Total size: 0 means it was never fetched, and -1 means the size check threw.
    var fileMaxSize = 0L
    val syncCall: Call
    File(savePath).let { file ->
        if (file.exists()) {
            // A partial file exists: ask for the full size first so the download can resume
            currentDownloadPosition = file.length()
            try {
                val builder = Request.Builder()
                headers?.forEach { (k, v) ->
                    builder.addHeader(k, v)
                }
                val syncResult = okHttpClient.newCall(builder.url(url).build()).execute()
                if (syncResult.code == 200) {
                    syncResult.body?.let { fileMaxSize = it.contentLength() }
                    syncResult.body?.close()
                } else {
                    syncResult.close()
                    withContext(Dispatchers.Main) { onRangeResponseFailed(listener, savePath, syncResult) }
                    return
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                // The error is reported but the download carries on with the size unknown (-1), so
                // no Range is sent.
                fileMaxSize = -1L
                withContext(Dispatchers.Main) { onRangeCheckFailed(listener, savePath, e) }
            }
            // Example: a 5000-byte file and a reported size of 5000 means there is nothing left to
            // fetch.
            if (currentDownloadPosition == fileMaxSize) {
                withContext(Dispatchers.Main) { onDownloadAlreadyComplete(listener, savePath) }
                return
            }
            val builder = Request.Builder()
            headers?.forEach { (k, v) ->
                builder.addHeader(k, v)
            }
            // Range is sent only when the size is known; a 3000-byte file of 5000 gives
            // bytes=3000-5000.
            if (fileMaxSize != 0L && fileMaxSize != -1L) {
                builder.addHeader("RANGE", "bytes=$currentDownloadPosition-$fileMaxSize")
            }
            syncCall = okHttpClient.newCall(builder.url(url).build())
        } else {
            file.parentFile?.mkdirs()
            val builder = Request.Builder()
            headers?.forEach { (k, v) ->
                builder.addHeader(k, v)
            }
            syncCall = okHttpClient.newCall(builder.url(url).build())
        }
    }

    try {
        val syncResult = syncCall.execute()
        if (syncResult.code != 200 && syncResult.code != 206) {
            syncResult.close()
            withContext(Dispatchers.Main) { onBadResponse(listener, savePath, syncResult) }
            return
        }
        val body = syncResult.body
        val buf = ByteArray(2048)
        var len = 0
        if (body == null) {
            withContext(Dispatchers.Main) { onNullBody(listener, savePath) }
            return
        }
        // For a new file, or after a failed size check, the total comes from this response's
        // content length.
        if (fileMaxSize <= 0L) {
            fileMaxSize = body.contentLength()
        }
        // With no known total, or a full body (200) instead of the range, the partial file is
        // discarded and counting restarts at zero.
        if (fileMaxSize <= 0L || syncResult.code == 200) {
            File(savePath).delete()
            currentDownloadPosition = 0L
        }
        withContext(Dispatchers.Main) { onDownloadStart(listener, savePath) }
        val data = body.byteStream()
        // Append mode lets a 206 body continue the partial file; after the delete above, it starts
        // a fresh file.
        val fos = FileOutputStream(File(savePath), true)
        var lastStep = 0
        while (data.read(buf).also { len = it } != -1) {
            fos.write(buf, 0, len)
            currentDownloadPosition += len.toLong()
            val progress =
                if (fileMaxSize > 0L) (1.0f * currentDownloadPosition / fileMaxSize * 100).toInt() else 0
            // Only rises by a whole percent reach the main thread, which keeps progress calls to
            // about 100.
            if (progress > lastStep) {
                lastStep = progress
                withContext(Dispatchers.Main) { onDownloadProgress(listener, savePath, progress) }
            }
        }
        fos.flush()
        body.close()
        data.close()
        fos.close()
        withContext(Dispatchers.Main) { onDownloadFinished(listener, savePath) }
    } catch (e: Throwable) {
        withContext(Dispatchers.Main) { onDownloadFailed(listener, savePath, e) }
    }
}
