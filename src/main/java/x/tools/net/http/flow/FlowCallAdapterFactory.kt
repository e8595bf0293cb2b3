/*
 * Lets Retrofit service methods return Flow<T>. get claims only Flow return types, and the adapter
 * wraps each Call in a cold flow that awaits the response once per collection.
 */
package x.tools.net.http.flow

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.awaitResponse

/**
 * Retrofit 的 Flow<T> 返回类型：收集时发起请求并发出 body，非 2xx 时抛出 HttpException。
 */
class FlowCallAdapterFactory : CallAdapter.Factory() {

    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // Returning null lets Retrofit try its other adapter factories for types that are not
        // Flow.
        if (getRawType(returnType) != Flow::class.java) return null
        require(returnType is ParameterizedType) { "Flow return type must be parameterized as Flow<Foo>" }
        // The element type, e.g. String for Flow<String>, becomes the type the body converter must
        // produce.
        return FlowCallAdapter<Any>(getParameterUpperBound(0, returnType))
    }

    private class FlowCallAdapter<R>(private val responseType: Type) : CallAdapter<R, Flow<R>> {

        override fun responseType(): Type = responseType

        override fun adapt(call: Call<R>): Flow<R> = flow {
            // A clone per collection, so the flow can be collected again.
            val response = call.clone().awaitResponse()
            if (!response.isSuccessful) throw HttpException(response)
            @Suppress("UNCHECKED_CAST")
            emit(response.body() as R)
        }
    }
}
