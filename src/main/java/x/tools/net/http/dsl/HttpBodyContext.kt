/*
 * Creates OkHttp request bodies. form and json take either a DSL block or a ready string and use
 * fixed media types, while string, file and bytes use the mediaType given to the constructor.
 */
package x.tools.net.http.dsl

import java.io.File

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import x.tools.net.util.FORM
import x.tools.net.util.JSON

class HttpBodyContext(val mediaType: String?, ) {

    fun form(init: HttpBodyForm.() -> Unit): RequestBody {
        val form = HttpBodyForm()
        init.invoke(form)
        return form.buildBody()
    }

    fun form(content: String): RequestBody {
        return content.toRequestBody(FORM)
    }

    fun json(init: HttpBodyJson.() -> Unit): RequestBody {
        val json = HttpBodyJson()
        init.invoke(json)
        // The body is whatever HttpBodyJson's toString returns.
        return json.toString().toRequestBody(JSON)
    }

    fun json(content: String): RequestBody {
        return content.toRequestBody(JSON)
    }

    fun string(content: String): RequestBody {
        // Here and in file and bytes, a null mediaType gives a body with no content type, and a
        // malformed type string makes toMediaType throw.
        return content.toRequestBody(mediaType?.toMediaType())
    }

    fun file(content: File): RequestBody {
        return content.asRequestBody(mediaType?.toMediaType())
    }

    fun bytes(content: ByteArray): RequestBody {
        return content.toRequestBody(mediaType?.toMediaType())
    }
}
