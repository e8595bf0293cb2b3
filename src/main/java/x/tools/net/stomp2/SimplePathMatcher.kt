package x.tools.net.stomp2

class SimplePathMatcher : PathMatcher {

    /**
     * @param path subscribe path , the "destination" header value
     * @param msg target stomp message, use [StompMessage.findHeader] to find the "destination" header
     */
    override fun matches(path: String?, msg: StompMessage?): Boolean {
        // msg must not be null, and a message without a destination header never matches.
        val dest = msg!!.findHeader("destination") ?: return false
        // Exact, case-sensitive comparison with no wildcard support.
        return path == dest
    }

}
