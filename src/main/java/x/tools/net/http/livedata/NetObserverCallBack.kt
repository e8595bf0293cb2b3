package x.tools.net.http.livedata

/**
 * 结果回调类
 */
abstract class NetObserverCallBack<T> {
    /** 请求成功 */
    abstract fun onSuccess(data: T)
    /** 请求成功 数据转string */
    open fun onSuccess(data: String) {}
    /** 请求失败 */
    open fun onFail(msg: String?, data: T?) {}
    /** 请求异常 */
    open fun onThrowable(t: Throwable?) {}
    /** 请求完成 */
    open fun onFinish() {}
}
