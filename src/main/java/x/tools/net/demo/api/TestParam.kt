/*
 * A serializable holder for a uniqueId and a password, both mutable strings.
 */
package x.tools.net.demo.api

import kotlinx.serialization.Serializable

/**
 * 用于 api 测试的参数类
 */
@Serializable
class TestParam {
    var uniqueId: String = ""
    var password: String = ""
}
