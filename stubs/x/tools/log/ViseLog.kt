/*
 * Stand-in for the maker's ViseLog logging library, which no registry serves: d() prints the
 * message to standard output, a Throwable with its stack trace.
 */
package x.tools.log

object ViseLog {

    @JvmStatic
    fun d(message: Any?) {
        if (message is Throwable) {
            message.printStackTrace(System.out)
        } else {
            println(message)
        }
    }
}
