/*
 * Sets the library up from a host screen and checks, without a device, what the library does next.
 * ExampleHostActivity passes init the server address from the "stub.url" system property, then
 * opens the banking path with a token and its own result launcher. The test builds that host and
 * pumps the main looper until the host starts another activity or ten seconds pass. It then builds
 * the started activity from that same intent and prints the URL its web view last loaded.
 */
package `in`.co.quarerex.library.example

import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import `in`.co.quarerex.library.PartnerLibrarySingleton
import `in`.co.quarerex.library.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A host app's screen: it sets the library up and opens a banking module for its user. */
class ExampleHostActivity : FragmentActivity() {
    /**
     * Registered in a property initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. This is the launcher handed to open() below.
     */
    private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        println("module closed with result ${result.resultCode}")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // init has to come before getInstance; LibraryTest shows that getInstance throws
        // IllegalStateException until init has run.
        PartnerLibrarySingleton.init(System.getProperty("stub.url", "http://127.0.0.1:8787"))
        PartnerLibrarySingleton.getInstance().open(this, "token-1", "/banking/abc/saving", launcher)
    }
}

/** Runs the host under Robolectric (the stand-in for a device) and prints what the library did. */
@RunWith(RobolectricTestRunner::class)
class ExampleHostRun {
    @Test
    fun run() {
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 10_000
        var started = shadowOf(host).nextStartedActivity
        // Each pass idles the main looper so queued main-thread callbacks run. It also sleeps in
        // real time so background network threads can finish.
        while (started == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            started = shadowOf(host).nextStartedActivity
        }
        if (started == null) {
            println("the library started no screen: is the stand-in server running?")
            return
        }
        println("started screen: ${started.component!!.className} (slug ${started.getStringExtra("slug")})")
        // Built from the started intent itself so the new screen receives the "slug" extra the
        // library put there.
        val screen = Robolectric.buildActivity(Class.forName(started.component!!.className).asSubclass(android.app.Activity::class.java), started).setup().get()
        screen.findViewById<WebView>(R.id.webView)?.let { println("web view loaded: ${shadowOf(it).lastLoadedUrl}") }
    }
}
