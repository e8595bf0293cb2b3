package x.tools.net.json.factory

import com.google.gson.Gson

/**
 * One Gson shared by the Retrofit converter and NetMJson.
 */
object NetGsonFactory {

    private val gson: Gson by lazy { Gson() }

    @JvmStatic
    fun getSingletonGson(): Gson = gson
}
