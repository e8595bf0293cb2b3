/*
 * A serializable holder that pairs a name with an id, both mutable strings.
 */
package x.tools.net.demo.api

import kotlinx.serialization.Serializable

@Serializable
class Roles {
    var name: String = ""
    var id: String = ""
}
