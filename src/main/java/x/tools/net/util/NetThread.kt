package x.tools.net.util

import android.os.Handler
import android.os.Looper

/**
 * Runs blocks on Android's main thread.
 */
object NetThread {

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Runs block at once when already on the main thread, otherwise posts it there.
     */
    @JvmStatic
    fun runOnUiThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }
}
