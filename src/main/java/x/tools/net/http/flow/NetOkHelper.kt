/*
 * Runs a suspend request block on Dispatchers.IO, either as a one-item Flow or as a direct call.
 * The listener-based requestNet and requestNetOther build a NetResultBuilder, collect the Flow and
 * send start, error, completion and result through the protected do* hooks, which subclasses can
 * override. The listener-free overloads print any exception and return null instead. Results
 * wrapped in NetApiResponse are split by isSuccess into success or failure callbacks, while plain
 * results go straight to onSuccessData.
 */
package x.tools.net.http.flow

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.withContext
import x.tools.net.bean.NetApiResponse
import x.tools.net.http.NetResultBuilder

open class NetOkHelper {

    companion object {
        /**
         * Created once on first access, under a lock; it is always a plain NetOkHelper, so
         * overridden hooks only take effect through a subclass instance.
         */
        val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            NetOkHelper()
        }
    }

    /**
     * 简易网络请求，返回Flow<NetApiResponse<T>>
     * @param requestBlock SuspendFunction0<NetApiResponse<T>>
     * @return Flow<NetApiResponse<T>>
     */
    suspend fun <T> getFlow(requestBlock: suspend () -> NetApiResponse<T?>): Flow<NetApiResponse<T?>> {
        // flowOn moves only this builder, and so the request itself, to Dispatchers.IO; operators
        // added downstream run in the collector's context.
        return flow {
            emit(requestBlock.invoke())
        }.flowOn(Dispatchers.IO)
    }

    /**
     * 简易网络请求，返回Flow<T>
     * @param requestBlock SuspendFunction0<T>
     * @return Flow<T>
     */
    suspend fun <T> getFlowOther(requestBlock: suspend () -> T?): Flow<T?> {
        return flow {
            emit(requestBlock.invoke())
        }.flowOn(Dispatchers.IO)
    }

    /**
     * 网络请求，返回NetApiResponse<T>,回调方式参见x.tools.net.http.NetResultBuilder<T>
     * @param requestBlock SuspendFunction0<NetApiResponse<T>>
     * @param listenerBuilder Function1<NetResultBuilder<T>, Unit>
     */
    suspend fun <T> requestNet(
        requestBlock: suspend () -> NetApiResponse<T?>,
        listenerBuilder: (NetResultBuilder<T?>.() -> Unit)
    ) {
        val listener = NetResultBuilder<T?>().apply(listenerBuilder)
        // Order matters: onStart and the request sit upstream of catch, so their exceptions reach
        // doThrowable; onCompletion comes after catch, so doCompletion runs after success or a
        // handled error, and also when doSuccess in collect throws, after which that exception
        // still propagates.
        getFlow(requestBlock)
            .onStart {
                doStart(listener)
            }.catch {
                doThrowable(it, listener)
            }.onCompletion {
                doCompletion(listener)
            }.collect {
                doSuccess(it, listener)
            }
    }

    /**
     * 网络请求，返回T,回调方式参见x.tools.net.http.NetResultBuilder<T>
     * @param requestBlock SuspendFunction0<T>
     * @param listenerBuilder Function1<NetResultBuilder<T>, Unit>
     */
    suspend fun <T> requestNetOther(
        requestBlock: suspend () -> T?,
        listenerBuilder: (NetResultBuilder<T?>.() -> Unit)
    ) {
        val listener = NetResultBuilder<T?>().apply(listenerBuilder)
        // Same chain as requestNet, but the plain result goes to the single-argument doSuccess and
        // onSuccessData with no code check.
        getFlowOther(requestBlock)
            .onStart {
                doStart(listener)
            }.catch {
                doThrowable(it, listener)
            }.onCompletion {
                doCompletion(listener)
            }.collect {
                doSuccess(it, listener)
            }
    }

    /**
     * 网络请求，返回NetApiResponse<T>,当没有NetResultBuilder<T>时，直接返回请求结果
     * @param requestBlock SuspendFunction0<NetApiResponse<T>>
     */
    suspend fun <T> requestNet(requestBlock: suspend () -> NetApiResponse<T?>): NetApiResponse<T?>? {
        // Runs requestBlock on Dispatchers.IO as a child of the caller, so cancelling the caller
        // cancels it; any other exception is printed and turned into null instead of being thrown.
        return withContext(Dispatchers.IO) {
            runCatching {
                requestBlock()
            }.onFailure {
                it.printStackTrace()
            }.getOrNull()
        }.apply {
            // Because this is nullable, the call resolves to the generic doSuccess overload, which
            // with a null listener returns the response unchanged; the return leaves requestNet
            // itself, so a failed request gives null.
            return doSuccess(this, null)
        }
    }

    /**
     * 网络请求，返回T,当没有NetResultBuilder<T>时，直接返回请求结果
     * @param requestBlock SuspendFunction0<T>
     */
    suspend fun <T> requestNetOther(requestBlock: suspend () -> T?): T? {
        // A null result from requestBlock and a caught exception both come back as null, so the
        // caller cannot tell them apart.
        return withContext(Dispatchers.IO) {
            runCatching {
                requestBlock()
            }.onFailure {
                it.printStackTrace()
            }.getOrNull()
        }
    }

    /**
     * 可以重写该方法
     * 网络请求开始，默认直接回调给请求方
     */
    protected open fun <T> doStart(listener: NetResultBuilder<T>) {
        listener.onStart()
    }

    /**
     * 可以重写该方法
     * 网络请求完成，默认直接回调给请求方
     */
    protected open fun <T> doCompletion(listener: NetResultBuilder<T>) {
        listener.onComplete()
    }

    /**
     * 网络请求返回参数为NetApiResponse<T>时，可以重写该方法
     * 如果listener==null，直接返回请求结果
     * 如果listener!=null，可根据返回码处理结果，然后返回
     */
    protected open fun <T> doSuccess(
        response: NetApiResponse<T?>,
        listener: NetResultBuilder<T?>? = null
    ): T? {
        // Without a listener no code is checked and only data is returned, whatever the response
        // code.
        if (listener == null) return response.data
        if (response.isSuccess()) {
            listener.onSuccessData(response.data)
        } else {
            listener.onFailed(response.getCodeInt(), response.msg, response.data)
        }
        // onSuccess gets the whole response after either branch, so an error code fires
        // onFailed(code, msg, data) and then onSuccess; the Flow callers ignore the null return.
        listener.onSuccess(response)
        return null
    }

    /**
     * 网络请求返回参数为T时，可以重写该方法
     * 如果listener==null，直接返回入参response数据
     * 如果listener!=null，可根据业务需求处理response数据，然后返回，默认返回null
     */
    protected open fun <T> doSuccess(
        response: T?,
        listener: NetResultBuilder<T?>? = null
    ): T? {
        // Listener callers get the value through onSuccessData, so the null returned here only
        // matters to an override or a direct caller.
        if (listener == null) return response
        listener.onSuccessData(response)
        return null
    }

    /**
     * 网络请求异常，可以重写该方法
     * 默认捕获后直接回调给请求方
     */
    protected open fun <T> doThrowable(throwable: Throwable, listener: NetResultBuilder<T>) {
        // The listener hears of the error before the stack trace is printed; nothing is rethrown,
        // so the flow ends normally and doCompletion follows.
        listener.onThrowable(throwable)
        throwable.printStackTrace()
    }
}
