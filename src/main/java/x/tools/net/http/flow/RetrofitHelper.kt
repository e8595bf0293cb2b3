/*
 * Builds and holds a Retrofit instance for subclasses and hands out service proxies from it. reset
 * and create rebuild both the OkHttp client and Retrofit through the two overridable init methods,
 * so a subclass that overrides those methods changes every later instance. get reuses the stored
 * instance and builds one only when none exists.
 */
package x.tools.net.http.flow

import java.nio.charset.StandardCharsets

import okhttp3.Headers
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

import x.tools.net.interceptor.LoggingInterceptor
import x.tools.net.json.factory.NetGsonFactory

/**
 * todo  用法 1.extends RetrofitHelper()
 * todo        2.reset(baseUrl) 重置BaseUrl
 * todo        3.create()  设置baseUrl 并且 retrofit.create()
 * todo        4.get()  直接获取retrofit.create(service)，retrofit未初始化时先create()
 */
abstract class RetrofitHelper {

    /**
     * Set by reset or create. get checks isInitialized before reading it, so get cannot hit an
     * uninitialized error.
     */
    private lateinit var retrofit: Retrofit

    /**
     * 重置baseUrl
     */
    fun reset(baseURL: String) {
        val okHttpClient = initOkHttp()
        retrofit = initRetrofitWithLiveData(baseURL, okHttpClient)
    }

    /**
     * 重新创建retrofit对象，并返回service实例
     */
    fun <T> create(baseURL: String, service: Class<T>): T {
        retrofit = initRetrofitWithLiveData(baseURL, initOkHttp())
        return retrofit.create(service)
    }

    /**
     * 获取retrofit对象并返回，若不存在则创建
     */
    fun <T> get(baseURL: String, service: Class<T>): T {
        // Once the instance exists, baseURL is ignored here: a later get with another URL still
        // returns a proxy bound to the earlier base URL.
        if (!::retrofit.isInitialized) {
            return create(baseURL, service)
        }
        return retrofit.create(service)
    }

    /**
     * 初始化retrofit对象
     */
    protected open fun initRetrofitWithLiveData(baseURL: String, client: OkHttpClient): Retrofit {
        // The scalars converter is added first, so Retrofit tries it before Gson for String and
        // primitive bodies.
        return Retrofit.Builder()
            .client(client)            //使用OKhttp
            .baseUrl(baseURL)            // baseUrl
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(NetGsonFactory.getSingletonGson()))
            .addCallAdapterFactory(FlowCallAdapterFactory())
            .build()
    }

    /**
     * 初始化OkHttpClient
     * 可重写添加缓存，cookie，ssl等
     */
    protected open fun initOkHttp(): OkHttpClient {
        val builder = OkHttpClient().newBuilder()
        builder.addInterceptor(LoggingInterceptor())
        builder.retryOnConnectionFailure(true) // 尝试重新连接

        return builder.build()
    }

    /**
     * 添加公共请求头
     */
    open fun addCommonHead(): Headers {
        return Headers.Builder()
            .add("Content-Type", "application/json")
            .add("charset", StandardCharsets.UTF_8.name())
            .build()
    }
}
