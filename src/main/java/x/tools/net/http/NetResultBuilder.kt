/*
 * Holds one request's result callbacks as mutable lambdas, each defaulting to a no-op so callers
 * set only the ones they need.
 */
package x.tools.net.http

import x.tools.net.bean.NetApiResponse

class NetResultBuilder<T> {
    var onSuccessData: (data: T?) -> Unit = {}
    var onSuccess: (data: NetApiResponse<T?>?) -> Unit = {}
    var onFailedMsg: (msg: String) -> Unit = {}
    var onFailed: (code: Int, message: String, data: T?) -> Unit = { _, _, _ -> }
    var onThrowable: (e: Throwable) -> Unit = {}
    var onComplete: () -> Unit = {}
    var onStart: () -> Unit = {}
}
