/*
 * Collects form fields in a FormBody builder; buildBody turns whatever was added into the request
 * body.
 */
package x.tools.net.http.dsl

import okhttp3.FormBody
import okhttp3.RequestBody

/**
 * 表单请求体，init 块用 add 添加字段
 */
class HttpBodyForm {
    private val builder = FormBody.Builder()

    fun add(name: String, value: String) {
        builder.add(name, value)
    }

    fun buildBody(): RequestBody = builder.build()
}
