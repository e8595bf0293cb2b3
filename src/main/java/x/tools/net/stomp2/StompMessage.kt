package x.tools.net.stomp2

/**
 * A STOMP frame: command, header lines, a blank line, the body and a NUL.
 */
class StompMessage(
    val stompCommand: String,
    private val stompHeaders: List<StompHeader>,
    val payload: String?
) {

    fun findHeader(key: String): String? = stompHeaders.firstOrNull { it.key == key }?.value

    /**
     * @param legacyWhitespace adds blank lines after the body, for servers that expect them
     */
    fun compile(legacyWhitespace: Boolean = false): String {
        val builder = StringBuilder(stompCommand).append('\n')
        stompHeaders.forEach { builder.append(it.key).append(':').append(it.value).append('\n') }
        builder.append('\n')
        payload?.let { builder.append(it) }
        if (legacyWhitespace) builder.append("\n\n")
        return builder.append(TERMINATE_MESSAGE_SYMBOL).toString()
    }

    companion object {
        const val TERMINATE_MESSAGE_SYMBOL = "\u0000"

        private val HEADERS_END = Regex("\r?\n\r?\n")
        private val COMMAND = Regex("[A-Z]+")

        /**
         * Parses one frame. An empty frame or a heart-beat gets [StompCommand.UNKNOWN] with no
         * payload; text that is not a frame gets UNKNOWN with the text as payload.
         */
        @JvmStatic
        fun from(data: String?): StompMessage {
            if (data.isNullOrBlank()) return StompMessage(StompCommand.UNKNOWN, emptyList(), null)
            // Heart-beat EOLs may come before a frame.
            val text = data.trimStart('\r', '\n')
            val headersEnd = HEADERS_END.find(text)
            // lines() splits on "\r\n" as well as "\n".
            val lines = text.substring(0, headersEnd?.range?.first ?: 0).lines()
            if (headersEnd == null || !COMMAND.matches(lines.first())) {
                return StompMessage(StompCommand.UNKNOWN, emptyList(), data)
            }
            val headers = lines.drop(1).filter { ':' in it }.map {
                StompHeader(it.substringBefore(':'), it.substringAfter(':'))
            }
            val body = text.substring(headersEnd.range.last + 1).substringBefore(TERMINATE_MESSAGE_SYMBOL)
            return StompMessage(lines.first(), headers, body)
        }
    }
}
