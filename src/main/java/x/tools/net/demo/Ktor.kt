/*
 * Builds one Ktor HttpClient on the OkHttp engine and uses it to send the same login request in
 * several ways, plus a multipart upload. Every request passes through the HttpSend interceptor
 * added after construction. It adds client headers and replaces the protocol, host and port with
 * rewriteHost, so the URLs written in the requests only supply the path. Gson turns request bodies
 * into JSON through content negotiation, and responses are read back as NetApiResponse<TestRes>
 * and logged through ViseLog.
 */
package x.tools.net.demo

import android.os.Build
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.plugin
import io.ktor.client.plugins.resources.Resources
import io.ktor.client.plugins.resources.preparePost
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.headers
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.URLBuilder
import io.ktor.http.appendPathSegments
import io.ktor.http.contentType
import io.ktor.resources.Resource
import io.ktor.serialization.gson.gson
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.Serializable
import okhttp3.OkHttpClient
import x.tools.log.ViseLog
import x.tools.net.bean.NetApiResponse
import x.tools.net.demo.api.TestParam
import x.tools.net.demo.api.TestRes
import x.tools.net.interceptor.LoggingInterceptor
import x.tools.net.util.NetHttp
import java.io.File
import java.text.DateFormat

/**
 * The client is built when a Ktor instance is created, so rewriteHost is read only later, at send
 * time, by the interceptor.
 */
class Ktor {
    /**
     * 每个请求都改写到这个地址（协议、主机、端口）
     */
    var rewriteHost = "http://192.168.0.1/"

    /**
     * Shared request body that all three login methods serialize to JSON.
     */
    val param = TestParam().apply {
        uniqueId = "13800000000"
        password = "<password>"
    }

    // 资源
    class UserService {
        /**
         * Serializable is needed for the Resources plugin to build a URL from this class; with no
         * properties it adds no query parameters, only the annotated path.
         */
        @Serializable
        @Resource("/user/open/login")
        class Login
    }

    val client = HttpClient(OkHttp) {
        engine {
            config {
                //重定向到另一个網址
                followRedirects(true)
            }
            // Runs while the engine is configured, at client construction.
            NetHttp.connectTimeout = 30000L
            //日志输出接口，自定义日志
            addNetworkInterceptor(LoggingInterceptor())
            // Ktor's OkHttp engine starts from a builder derived from this client and applies the
            // config block and the interceptor on top of it.
            preconfigured = OkHttpClient()
        }
        // Relative URLs such as the resource path or "Ulogin" are resolved against this base
        // before the interceptor changes the host.
        defaultRequest {
            url("http://192.168.131.35:9000/serv/")
        }
        // Up to 2 retries on 5xx responses, so at most 3 attempts, with waits growing
        // exponentially between them.
        install(HttpRequestRetry) {
            //重试次数
            retryOnServerErrors(maxRetries = 2)
            //指数级增加等待重试时间
            exponentialDelay()
            // Empty, so a retried request is resent unchanged.
            modifyRequest { }
        }
        install(Logging) {
            logger = object : Logger {
                override fun log(message: String) {
                    ViseLog.d(message)
                }
            }
            // ALL logs headers and bodies, each line going to ViseLog at debug level.
            level = LogLevel.ALL
        }
        install(ContentNegotiation) {
            gson {
                setDateFormat(DateFormat.LONG)
                setPrettyPrinting()
            }
        }
        install(Resources)
    }.apply {
        //拦截器
        plugin(HttpSend).intercept { request ->
            request.headers {
                append("XF-API-clienttype", "android")
                append("XF-API-osversion", Build.VERSION.RELEASE)
                append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
            }
            //url host路径处理
            request.url {
                // Parsing rewriteHost gives the target protocol, host and port, and its own path
                // becomes the prefix that the request's path segments are appended to.
                val uri = URLBuilder(rewriteHost)
                port = uri.port
                protocol = uri.protocol
                host = uri.host
                uri.appendPathSegments(encodedPathSegments)
                encodedPathSegments = uri.encodedPathSegments
            }
            // The rewritten request is sent on, and the resulting call is returned to the rest of
            // the pipeline.
            execute(request)
        }
    }

    //使用资源
    suspend fun login() {
        // Builds a POST from the annotated path. Failures are not caught here, so they reach the
        // caller.
        val response = client.preparePost(UserService.Login()) {
            setBody(param)
            headers {
                append("XF-API-clienttype", "android")
                append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
            }
        }.execute()
        val body: NetApiResponse<TestRes> = response.body()
        ViseLog.d(body)
    }

    //请求
    suspend fun login2() {
        try {
            val response = client.prepareRequest {
                url("http://192.168.131.35:9000/serv/user/open/login")
                this.method = HttpMethod.Post
                setBody(param)
                contentType(ContentType.Application.Json)
                headers {
                    append("XF-API-clienttype", "android")
                    append("XF-API-clientversion", "1.0.0")
                    append("XF-API-osversion", Build.VERSION.RELEASE)
                }
            }.execute()
            val body = response.body<NetApiResponse<TestRes>>()
            ViseLog.d(body)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    //async
    suspend fun login3() {
        coroutineScope {
            // runCatching turns a failure into a Result, so await returns it instead of throwing.
            // On failure, getOrNull makes the logged value null.
            val deferredLogin = async {
                runCatching {
                    val prepareRequest = client.prepareRequest {
                        url("Ulogin")
                        contentType(ContentType.Application.Json)
                        setBody(param)
                        method = HttpMethod.Post
                    }
                    val response = prepareRequest.execute()
                    response.body<NetApiResponse<TestRes>>()
                }.onFailure { exception ->
                    exception.printStackTrace()
                }
            }
            ViseLog.d(deferredLogin.await().getOrNull())
        }
    }

    //文件
    suspend fun upImg() {
        // The file is read whole into memory from a path relative to the process working
        // directory.
        val data = formData {
            append("description", "Ktor logo")
            append(
                "image", File("ktor_logo.png").readBytes(),
                headers = Headers.build {
                    append(HttpHeaders.ContentType, "image/png")
                    append(HttpHeaders.ContentDisposition, "filename=\"ktor_logo.png\"")
                }
            )
        }

        // The response is not read or returned.
        client.submitFormWithBinaryData(
            url = "http://localhost:8080/upload",
            formData = data
        )
    }

}
