package x.tools.net

import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [result] gives a value; callbacks posted to the main thread run here. */
fun <T> awaitMain(timeoutMs: Long = 10_000, result: () -> T?): T {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        result()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("nothing arrived on the main thread in $timeoutMs ms")
}

/** What [block] prints to standard output (ViseLog's output), still echoed. */
fun captureOut(block: () -> Unit): String {
    val original = System.out
    val captured = ByteArrayOutputStream()
    System.setOut(PrintStream(captured, true, "UTF-8"))
    try {
        block()
    } finally {
        System.setOut(original)
    }
    return captured.toString("UTF-8").also { original.print(it) }
}
