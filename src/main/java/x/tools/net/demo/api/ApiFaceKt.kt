/*
 * Declares one suspend GET, tvList5, sending its type argument as the type query parameter.
 */
package x.tools.net.demo.api

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Retrofit 协程接口示例，返回原始文本
 */
interface ApiFaceKt {

    @GET("tvList5")
    suspend fun tvList5(@Query("type") type: String): String
}
