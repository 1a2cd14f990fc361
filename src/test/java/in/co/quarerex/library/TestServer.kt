/*
 * One MockWebServer is shared by every test in a run. Its dispatcher records each incoming request
 * into sent and answers it from routes, which are looked up by path without the query string. A
 * test calls reset to clear both and re-init PartnerLibrarySingleton, then registers answers and
 * triggers library work. It then polls with waitFor while the main looper advances, and inspects
 * the calls with sentTo. HostActivity supplies the activity and result launcher that the library
 * is opened from.
 */
package `in`.co.quarerex.library

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** One local server for the whole run: PartnerLibrarySingleton is set up once. */
object TestServer {
    /**
     * cookie is null when the request carried no Cookie header; body is the whole request body
     * decoded as UTF-8.
     */
    data class Sent(val method: String, val path: String, val body: String, val cookie: String?)

    /**
     * Copy-on-write because the server's dispatcher thread appends while the test thread reads.
     */
    val sent = CopyOnWriteArrayList<Sent>()
    /**
     * The key is a path with no query; the lambda receives the recorded call and builds the reply.
     */
    val routes = ConcurrentHashMap<String, (Sent) -> MockResponse>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The body buffer is read once here, so sent holds the only copy of it.
                val call = Sent(request.method, request.path, request.body.readUtf8(), request.getHeader("Cookie"))
                sent.add(call)
                // An unregistered path gets a default reply with body "{}"; for example
                // "/login?x=1" is looked up as "/login".
                return routes[call.path.substringBefore('?')]?.invoke(call) ?: MockResponse().setBody("{}")
            }
        }
        /**
         * The server starts when TestServer is first touched, before url below asks it for its
         * address.
         */
        start()
    }
    /**
     * The trailing slash is dropped so that url + "/banking/..." has a single slash.
     */
    val url: String = server.url("/").toString().removeSuffix("/")

    /** A fresh library against this server, the way PartnerLibrarySingleton.init makes it. */
    fun reset(deviceBindingEnabled: Boolean = true): PartnerLibrary {
        // Clearing here keeps requests and routes from an earlier test out of the next one.
        sent.clear()
        routes.clear()
        // ANDROID_ID is set before init so every run sees the same device id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "uuid-1")
        PartnerLibrarySingleton.init(url, deviceBindingEnabled)
        // WebScreenTest ignores this returned instance and reaches the library through
        // PartnerLibrarySingleton.getInstance.
        return PartnerLibrary(url, deviceBindingEnabled, arrayOf("/banking/[^/]+/(saving|fixed|credit_card)$"), arrayOf())
    }

    fun answer(path: String, body: String) {
        // The reply ignores the request and always carries the same body.
        routes[path] = { MockResponse().setBody(body) }
    }

    /** Runs the main looper until the condition holds (server calls answer on other threads). */
    fun waitFor(condition: () -> Boolean) {
        // Five-second deadline, after which check fails with "timed out".
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Advancing the looper clock runs posted main-thread callbacks; the real sleep gives
            // server threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /**
     * Returns only the first matching call, ignores the query, and returns null if there is none.
     */
    fun sentTo(path: String) = sent.firstOrNull { it.path.substringBefore('?') == path }
}

/** The host app's activity, with the launcher it hands to the library. */
class HostActivity : FragmentActivity() {
    /**
     * Registered in a property initializer so it exists before the activity starts; the callback
     * is empty because tests read results from shadows instead.
     */
    val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {}

    companion object {
        /**
         * setup() drives the activity through create, start and resume before returning it.
         */
        fun start(): HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    }
}

/**
 * Each call consumes one recorded start intent, and returns null once none are left.
 */
fun HostActivity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity
