/*
 * Serializable token-response model; without @SerialName, its snake_case property names are the
 * serialized keys, and each field has a default.
 */
package x.tools.net.demo.api

import kotlinx.serialization.Serializable

@Serializable
class TestRes {
   var access_token = ""
   var refresh_token = ""
   var scope = ""
   var token_type = ""
   var expires_in = 0L
   var jti = ""
   var userInfo = UserInfo()
}
