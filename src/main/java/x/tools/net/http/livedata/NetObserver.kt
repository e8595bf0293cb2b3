/*
 * Routes each value a LiveData emits to a NetObserverCallBack by its runtime type. An API response
 * body goes to success or failure by its own flag. An OkHttp response becomes failure text from
 * its status code. A throwable becomes failure text and also reaches onThrowable. Any other value
 * is passed on in its string form. onFinish runs after every value, whichever branch was taken.
 */
package x.tools.net.http.livedata

import androidx.lifecycle.Observer

import java.net.ConnectException
import java.net.UnknownHostException

import okhttp3.Response

import x.tools.net.bean.NetApiResponse

/**
 * 通用数据结果处理
 */
open class NetObserver<T>(var baseObserverCallBack: NetObserverCallBack<T>) : Observer<T> {
    override fun onChanged(t: T) {
        when (t) {
            is NetApiResponse<*> -> {
                // t is passed twice: once as the typed value for the callbacks, and once as
                // NetApiResponse so isSuccess and msg can be read.
                doSuccess(t, t, baseObserverCallBack)
            }
            is Response -> {
                doFail(t, baseObserverCallBack)
            }
            is Throwable -> {
                doThrowable(t, baseObserverCallBack)
                baseObserverCallBack.onThrowable(t)
                t.printStackTrace()
            }
            else -> doSuccess(t, baseObserverCallBack)
        }
        doCompletion(baseObserverCallBack)
    }

    /** 请求完成 */
    protected open fun doCompletion(baseObserverCallBack: NetObserverCallBack<T>) {
        baseObserverCallBack.onFinish()
    }

    /** 请求失败 */
    protected open fun doFail(t: Response, baseObserverCallBack: NetObserverCallBack<T>) {
        // Four status codes get fixed text; any other, such as 401 with message Unauthorized,
        // becomes "401:Unauthorized".
        val text = when (t.code) {
            403 -> "403:服务器拒绝"
            404 -> "404:服务器连接失败"
            500 -> "500:服务器错误"
            504 -> "504:缓存获取失败"
            else -> t.code.toString() + ":" + t.message
        }
        baseObserverCallBack.onFail(text, null)
    }

    /** 请求成功 */
    protected open fun doSuccess(
        t: T,
        apiResponse: NetApiResponse<*>,
        baseObserverCallBack: NetObserverCallBack<T>
    ) {
        if (apiResponse.isSuccess()) {
            baseObserverCallBack.onSuccess(t)
        } else {
            baseObserverCallBack.onFail(apiResponse.msg, t)
        }
    }

    /** 请求成功 */
    protected open fun doSuccess(t: T, baseObserverCallBack: NetObserverCallBack<T>) {
        baseObserverCallBack.onSuccess(t.toString())
    }

    /** 请求异常 */
    protected open fun doThrowable(t: T, baseObserverCallBack: NetObserverCallBack<T>) {
        // ConnectException and UnknownHostException get fixed text; any other throwable passes its
        // own message, which may be null.
        if (t is ConnectException) {
            baseObserverCallBack.onFail("异常:服务器连接失败", null)
        } else if (t is UnknownHostException) {
            baseObserverCallBack.onFail("异常:域名解析失败", null)
        } else {
            baseObserverCallBack.onFail((t as Throwable).message, null)
        }
    }
}
