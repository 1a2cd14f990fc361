package `in`.co.quarerex.library.helper.network

import android.content.Context
import `in`.co.quarerex.library.helper.global.SharedPreferenceManager
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Synchronous JSON calls with one cookie jar for the whole library, kept in its preferences so
 * that the session outlives a restart.
 */
class Network(context: Context?) : CookieJar {
    private val preferences = context?.let { SharedPreferenceManager(it) }
    private val client = sharedClient.newBuilder().cookieJar(this).build()

    /** The session cookies that have not expired. */
    val cookies: List<Cookie>?
        get() = synchronized(jar) {
            load()
            jar.values.filter { it.expiresAt() > System.currentTimeMillis() }
        }

    /**
     * The JSON object that the server answers, whatever the HTTP status; an empty one when the
     * answer isn't a JSON object or the call fails. GET sends no body.
     */
    fun call(url: String?, method: String?, payload: JSONObject?): JSONObject {
        return try {
            val body = if (method == "GET") null
            else RequestBody.create(JSON, (payload ?: JSONObject()).toString())
            val request = Request.Builder().url(url!!).method(method!!, body).build()
            client.newCall(request).execute().use { JSONObject(it.body()!!.string()) }
        } catch (e: Exception) {
            e.printStackTrace()
            JSONObject()
        }
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        synchronized(jar) {
            load()
            cookies.forEach { jar[key(it)] = it }
            val saved = JSONArray()
            jar.values.forEach { saved.put(JSONArray().put("http://${it.domain()}${it.path()}").put(it.toString())) }
            preferences?.addDetailToSharedPreferences(COOKIES, saved.toString())
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> = cookies.orEmpty().filter { it.matches(url) }

    private fun load() {
        if (loaded || preferences == null) return
        loaded = true
        val saved = JSONArray(preferences.get(COOKIES, "[]").toString())
        for (i in 0 until saved.length()) {
            val entry = saved.getJSONArray(i)
            Cookie.parse(HttpUrl.get(entry.getString(0)), entry.getString(1))?.let {
                jar.putIfAbsent(key(it), it)
            }
        }
    }

    private fun key(cookie: Cookie) = "${cookie.domain()}${cookie.path()};${cookie.name()}"

    companion object {
        private const val COOKIES = "cookies"
        private val JSON = MediaType.get("application/json; charset=utf-8")
        private val sharedClient = OkHttpClient()
        private val jar = LinkedHashMap<String, Cookie>()
        private var loaded = false
    }
}
