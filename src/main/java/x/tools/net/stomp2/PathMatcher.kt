package x.tools.net.stomp2

/**
 * Implementations decide whether a message belongs to a subscription path.
 */
interface PathMatcher {

    /**
     * Match stomp message against the given path
     */
    fun matches(path: String?, msg: StompMessage?): Boolean
}
