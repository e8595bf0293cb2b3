/*
 * Starts a StandInServer on this machine and calls it twice, printing each answer: once through a
 * FlowService built by Api and run by NetOkHelper, and once as a raw POST through NetHttp with a
 * body from getReqBody.
 */
package x.tools.net.example

import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import x.tools.net.commonApi.FlowService
import x.tools.net.demo.api.TestParam
import x.tools.net.http.HttpPost
import x.tools.net.http.flow.NetOkHelper
import x.tools.net.http.flow.RetrofitHelper
import x.tools.net.util.NetHttp
import x.tools.net.util.getReqBody
import x.tools.stub.StandInServer

/** The README example: the library against the stand-in server. */
object Api : RetrofitHelper()

fun main() {
    runBlocking { run() }
    // OkHttp's idle worker threads would keep the JVM up for a minute.
    exitProcess(0)
}

private suspend fun run() {
    // File(".") makes the working directory the folder served under /files/.
    val stub = StandInServer(File("."))
    // The base url ends in "/", so base + "serv/user/open/login" gives a path that the login route
    // matches by its suffix.
    val base = stub.start()

    val service = Api.get(base, FlowService::class.java)
    val tv = NetOkHelper.instance.requestNetOther { service.httpGet("tvList5", mapOf("type" to "news")).first() }
    println("FlowService: $tv")

    val param = TestParam().apply { uniqueId = "13800000000"; password = "secret" }
    // use closes the result after the block, so the body must be read inside it.
    NetHttp.sendRequest(HttpPost, base + "serv/user/open/login", body = getReqBody(param))?.use {
        println("NetHttp: ${it.body?.string()}")
    }
    stub.stop()
}
