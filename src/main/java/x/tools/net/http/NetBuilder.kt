/*
 * Shared HTTP constants: a default header map for JSON requests, and the method names used when
 * building requests.
 */
package x.tools.net.http

import java.nio.charset.StandardCharsets

@JvmField
internal var commonHead = mapOf(
    "Content-Type" to "application/json",
    "Accept-Language" to "zh-CN",
    "charset" to StandardCharsets.UTF_8.name()
)


const val HttpGet = "GET"
const val HttpPost = "POST"
const val HttpDelete = "DELETE"
const val HttpPut = "PUT"
const val HttpPatch = "PATCH"
