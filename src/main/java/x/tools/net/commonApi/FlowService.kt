package x.tools.net.commonApi

import kotlinx.coroutines.flow.Flow

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.QueryMap
import retrofit2.http.Url

// Retrofit rejects the wildcards Kotlin writes for Map<String, RequestBody> and Map<String?, Any?>.
@JvmSuppressWildcards
interface FlowService {

    /**
     * 基于map参数结构的传参Get调用
     * @param path 必须是path（相对地址）
     * @param params 表单Map
     */
    @GET("{path}")
    fun httpGet(@Path("path", encoded = true) path: String, @QueryMap params: Map<String?, Any?>): Flow<String>

    /**
     * 基于map参数结构的传参POST调用
     * @param path 必须是path（相对地址）
     * @param params 表单Map
     */
    @POST("{path}")
    fun httpPost(@Path("path", encoded = true) path: String, @QueryMap params: Map<String?, Any?>): Flow<String>

    /**
     * 基于map参数结构的传参POST调用
     * Content-Type:application/x-www-form-urlencoded
     * @param path 必须是path（相对地址）
     * @param params 表单Map
     */
    @FormUrlEncoded
    @POST("{path}")
    fun httpPostForm(@Path("path", encoded = true) path: String, @FieldMap params: Map<String?, Any?>): Flow<String>

    /**
     * 基于当前url和map参数结构的传参Get调用
     * @param url url
     * @param params 表单Map
     */
    @GET
    fun httpGetUseUrl(@Url url: String, @QueryMap params: Map<String?, Any?>): Flow<String>

    /**
     * 基于当前url和map参数结构的传参POST调用
     * @param url url
     * @param params 表单Map
     */
    @POST
    fun httpPostUseUrl(@Url url: String, @QueryMap params: Map<String?, Any?>): Flow<String>

    /**
     * 基于当前url和map参数结构的传参POST调用
     * Content-Type:application/x-www-form-urlencoded
     * @param url url
     * @param params 表单Map
     */
    @FormUrlEncoded
    @POST
    fun httpPostFormUseUrl(@Url url: String, @FieldMap params: Map<String?, Any?>): Flow<String>

    /**
     * 基于map参数结构在url中的传参Get调用
     * @param path 必须是path（相对地址）
     */
    @GET("{path}")
    fun httpGet(@Path("path", encoded = true) path: String): Flow<String>

    /**
     * 基于map参数结构在url中的传参POST调用
     * @param path 必须是path（相对地址）
     */
    @POST("{path}")
    fun httpPost(@Path("path", encoded = true) path: String): Flow<String>

    /**
     * 基于map参数结构在url中的传参POST调用
     * @param path 必须是path（相对地址）
     */
    @POST("{path}")
    fun httpPostForm(@Path("path", encoded = true) path: String): Flow<String>

    /**
     * 基于当前url在url中的传参Get调用
     * @param url url（相对地址）
     */
    @GET
    fun httpGetUseUrl(@Url url: String): Flow<String>

    /**
     * 基于当前url在url中的传参POST调用
     * @param url url（相对地址）
     */
    @POST
    fun httpPostUseUrl(@Url url: String): Flow<String>

    /**
     * 基于当前url在url中的传参POST调用
     * @param url url（相对地址）
     */
    @POST
    fun httpPostFormUseUrl(@Url url: String): Flow<String>

    /**
     * 下载文件Get调用
     * @param url 必须是path（相对地址）
     * @param headerMap 自定义请求头Map
     */
    @GET
    fun httpGetDownloadUseUrl(@Url url: String, @HeaderMap headerMap: Map<String, String>): Flow<ResponseBody>

    /**
     * 下载文件Post调用
     * @param url 必须是path（相对地址）
     * @param headerMap 自定义请求头Map
     */
    @POST
    fun httpPostDownloadUseUrl(@Url url: String, @HeaderMap headerMap: Map<String, String>): Flow<ResponseBody>

    /**
     * 下载文件Get调用
     * @param url 必须是path（相对地址）
     */
    @GET
    fun httpGetDownloadUseUrl(@Url url: String): Flow<ResponseBody>

    /**
     * 下载文件Post调用
     * @param url 必须是path（相对地址）
     */
    @POST
    fun httpPostDownloadUseUrl(@Url url: String): Flow<ResponseBody>

    /**
     * 用于http单个文件上传
     * @param path url地址
     * @param params 通用参数Map
     * @param bodies 文件/字段RequestBody
     */
    @Multipart
    @POST("{path}")
    fun httpPostSingleFile(
        @Path("path", encoded = true) path: String,
        @QueryMap params: Map<String?, Any?>,
        @PartMap bodies: Map<String, RequestBody>
    ): Flow<String>

    /**
     * http多个文件上传
     * @param path url地址
     * @param params 通用参数Map
     * @param body 包装好的多个文件RequestBody
     */
    @POST("{path}")
    fun httpPostMultipleFile(
        @Path("path", encoded = true) path: String,
        @QueryMap params: Map<String?, Any?>,
        @Body body: MultipartBody
    ): Flow<String>

    /**
     * 用于http单个文件上传
     * @param url url地址
     * @param params 通用参数Map
     * @param bodies 文件/字段RequestBody
     */
    @Multipart
    @POST
    fun httpPostSingleFileUseUrl(
        @Url url: String, @QueryMap params: Map<String?, Any?>,
        @PartMap bodies: Map<String, RequestBody>
    ): Flow<String>

    /**
     * http多个文件上传
     * @param url url地址
     * @param params 通用参数Map
     * @param body 包装好的多个文件RequestBody
     */
    @POST
    fun httpPostMultipleFileUseUrl(
        @Url url: String,
        @QueryMap params: Map<String?, Any?>,
        @Body body: MultipartBody
    ): Flow<String>

    /**
     * 用于http单个文件上传
     * @param path url地址
     * @param bodies 文件/字段RequestBody
     */
    @Multipart
    @POST("{path}")
    fun httpPostSingleFile(@Path("path", encoded = true) path: String, @PartMap bodies: Map<String, RequestBody>): Flow<String>

    /**
     * http多个文件上传
     * @param path url地址
     * @param body 包装好的多个文件RequestBody
     */
    @POST("{path}")
    fun httpPostMultipleFile(@Path("path", encoded = true) path: String, @Body body: MultipartBody): Flow<String>

    /**
     * 用于http单个文件上传
     * @param url url地址
     * @param bodies 文件/字段RequestBody
     */
    @Multipart
    @POST
    fun httpPostSingleFileUseUrl(@Url url: String, @PartMap bodies: Map<String, RequestBody>): Flow<String>

    /**
     * http多个文件上传
     * @param url url地址
     * @param body 包装好的多个文件RequestBody
     */
    @POST
    fun httpPostMultipleFileUseUrl(@Url url: String, @Body body: MultipartBody): Flow<String>

    /**
     * 用于http单个文件上传
     * @param path url地址
     * @param file 文件/字段RequestBody
     */
    @Multipart
    @POST("{path}")
    fun uploadHead(@Path("path", encoded = true) path: String, @Part file: MultipartBody.Part): Flow<String>

}
