package x.tools.net.bean

import java.io.Serializable

/**
 * Base for response envelopes. code stays a string so non-numeric codes survive, and getCodeInt
 * gives the numeric view.
 */
open class NetApiResponse<T> : Serializable {
    open val code = ""
    open val msg: String = ""
    open var data: T? = null
    val current: Int = 1
    var pageSize: Int = 0
        private set
    var total: Int = 0
        private set
    var totalPages: Int = 0
        private set
    /**
     * Always false unless a subclass overrides it, so every response counts as failed by default.
     */
    open fun isSuccess(): Boolean = false

    /** Numeric form of [code], or -1 if it is not a valid integer. */
    fun getCodeInt() =
        runCatching {
            code.toInt()
        }.getOrDefault(-1)
}
