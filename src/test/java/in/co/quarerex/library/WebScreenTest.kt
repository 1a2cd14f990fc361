/*
 * Robolectric tests of the library's web screen and helpers against the shared TestServer. Each
 * test resets the server and singleton, starts a HostActivity, and usually opens a module through
 * the library. The test then drives the WebView's client, chrome client, JavaScript bridge,
 * download listener or back dispatcher directly through shadows. Assertions check loaded URLs,
 * result codes and extras, started intents, and views or notifications the library posts. Some
 * tests need waitFor or looper idling, because the work they check finishes on other threads or
 * through posted main-thread tasks.
 */
package `in`.co.quarerex.library

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import `in`.co.quarerex.library.TestServer.waitFor
import `in`.co.quarerex.library.fragment.WebViewFragment
import `in`.co.quarerex.library.helper.LibraryHelper
import `in`.co.quarerex.library.helper.LibraryResult
import `in`.co.quarerex.library.helper.global.LibraryConstants
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import kotlin.concurrent.timerTask

@RunWith(RobolectricTestRunner::class)
class WebScreenTest {
    private lateinit var host: HostActivity
    /**
     * A getter rather than a stored value, because each reset re-inits the singleton and
     * getInstance must be asked again.
     */
    private val library get() = PartnerLibrarySingleton.getInstance()

    @Before
    fun setUp() {
        // The reset runs before the host starts, so the singleton exists when the test opens
        // anything.
        TestServer.reset()
        host = HostActivity.start()
    }

    /** Starts the opener with the intent the library launched from the host. */
    private fun openModule(slug: String): LibraryOpenerActivity {
        library.open(host, slug, host.launcher)
        // Robolectric only records the start, so the intent is taken from the host's shadow and
        // used to build the opener activity by hand.
        val intent = shadowOf(host).nextStartedActivity
        return Robolectric.buildActivity(LibraryOpenerActivity::class.java, intent).setup().get()
    }

    private fun LibraryOpenerActivity.webView(): WebView = findViewById(R.id.webView)

    /**
     * A minimal main-frame GET with a gesture and no headers, handed straight to
     * shouldOverrideUrlLoading.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun openerLoadsHostPlusSlugWithTheSessionCookies() {
        TestServer.routes["/login"] = { MockResponse().setBody("{}").addHeader("Set-Cookie", "session=s1; Path=/") }
        var done = false
        // publicApi answers on another thread; waitFor spins the looper until its callback flips
        // done.
        library.publicApi(host, "POST", TestServer.url + "/login", null) { done = true }
        waitFor { done }
        val opener = openModule("/banking/abc/saving")
        assertEquals(TestServer.url + "/banking/abc/saving", shadowOf(opener.webView()).lastLoadedUrl)
        // The test expects the session cookie under an https origin for the server's host, even
        // though the mock server speaks plain http.
        assertTrue(CookieManager.getInstance().getCookie("https://" + Uri.parse(TestServer.url).host).contains("session=s1"))
    }

    @Test
    fun backGoesBackInHistoryExceptOnNoBackPages() {
        val opener = openModule("/banking/abc/saving/1")
        // Two history entries make going back possible, so the first back press should call goBack
        // once and leave the activity open.
        shadowOf(opener.webView()).pushEntryToHistory(TestServer.url + "/banking/abc/saving/1")
        shadowOf(opener.webView()).pushEntryToHistory(TestServer.url + "/banking/abc/saving/2")
        opener.onBackPressedDispatcher.onBackPressed()
        assertFalse(opener.isFinishing)
        assertEquals(1, shadowOf(opener.webView()).goBackInvocations)

        // After loading the bare module path, the test expects back to finish the opener with
        // RESULT_BACK_REDIRECT instead of going back.
        opener.webView().loadUrl(TestServer.url + "/banking/abc/saving")
        opener.onBackPressedDispatcher.onBackPressed()
        assertTrue(opener.isFinishing)
        assertEquals(LibraryResult.RESULT_BACK_REDIRECT, shadowOf(opener).resultCode)
    }

    @Test
    fun redirectStatusEndsWith308() {
        val opener = openModule("/banking/abc/saving")
        val client = shadowOf(opener.webView()).webViewClient
        // A "/redirect" URL counts as handled: the opener finishes with RESULT_USER_EXIT, and the
        // status query value "done" is copied into the result extra "status".
        assertTrue(client.shouldOverrideUrlLoading(opener.webView(), request(TestServer.url + "/redirect?status=done")))
        assertEquals(LibraryResult.RESULT_USER_EXIT, shadowOf(opener).resultCode)
        assertEquals("done", shadowOf(opener).resultIntent.getStringExtra("status"))
        assertTrue(opener.isFinishing)
    }

    @Test
    fun hostLinksStayAndOtherLinksGoToABrowser() {
        val opener = openModule("/banking/abc/saving")
        val webView = opener.webView()
        val client = shadowOf(webView).webViewClient
        // A link on the server's host returns false, so the WebView loads it itself; the other
        // host returns true and is sent out as ACTION_VIEW through the application.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(TestServer.url + "/banking/abc/fixed")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/page")))
        val out = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, out.action)
        assertEquals("https://elsewhere.example/page", out.dataString)

        // A PDF on the server's host stays in the page, while one on another host leaves it.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(TestServer.url + "/statements/a.pdf")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/a.pdf")))
        // The match is on the URL's host, so the server URL inside a query does not keep the link.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/?next=" + TestServer.url)))
        // A host listed in LibraryConstants.whitelistedUrls is kept too, but only as the host: the
        // same name in a path still leaves.
        LibraryConstants.whitelistedUrls = arrayOf("https://partner.example")
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://partner.example/kyc")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/partner.example")))
        // With checkActivities on, starting an activity that nothing resolves throws; the link is
        // still expected to report handled.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://api.whatsapp.com/send")))
    }

    @Test
    fun aSelfiePageCancelsTheTimerItReplaces() {
        val opener = openModule("/user/kyc/selfie")
        // The timer fragment created for a selfie page is captured before any resource loads.
        val replaced = (opener.supportFragmentManager.findFragmentById(R.id.fragment_to_show) as WebViewFragment).mTimer!!
        shadowOf(opener.webView()).webViewClient.onLoadResource(opener.webView(), TestServer.url + "/a.js")
        // Timer.schedule throws IllegalStateException on a cancelled Timer, which proves the load
        // cancelled it.
        assertThrows(IllegalStateException::class.java) { replaced.schedule(timerTask {}, 0) }
    }

    @Test
    fun aCameraPhotoReturnedWithAnEmptyIntentReachesThePage() {
        val opener = openModule("/banking/abc/saving")
        val app = RuntimeEnvironment.getApplication()
        // Camera permission plus a resolvable image-capture activity let the chooser offer a
        // camera intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        // The media store's rows, in memory
        val saved = mutableMapOf<Uri, ByteArray>()
        (1..3).map { Uri.parse("content://media/external/images/media/$it") }.forEach { uri ->
            shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { object : ByteArrayOutputStream() { override fun close() { saved[uri] = toByteArray() } } }
            shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(saved[uri]) }
        }
        var picked: List<Uri>? = null
        shadowOf(opener.webView()).webChromeClient!!.onShowFileChooser(opener.webView(), { picked = it.toList() }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = true
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        })
        // The chooser wraps the camera intent in EXTRA_INTENT, and that intent's EXTRA_OUTPUT is
        // the URI where the photo must land.
        val chooser = shadowOf(opener).nextStartedActivityForResult.intent
        val photo = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Plays the camera by writing a 4x4 JPEG to that URI.
        app.contentResolver.openOutputStream(photo)!!.use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // RESULT_OK with an empty intent carries no data URI, so the page must be given the
        // capture's output URI; exactly one URI is expected.
        shadowOf(opener).receiveResult(chooser, Activity.RESULT_OK, Intent())
        waitFor { picked != null }
        assertEquals(1, picked!!.size)
    }

    @Test
    fun consoleLogoutEndsWith401AndExitCloses() {
        var opener = openModule("/banking/abc/saving")
        shadowOf(opener.webView()).webChromeClient!!
            .onConsoleMessage(ConsoleMessage("logout()", "", 1, ConsoleMessage.MessageLevel.LOG))
        assertEquals(LibraryResult.RESULT_LOGOUT, shadowOf(opener).resultCode)
        assertTrue(opener.isFinishing)

        opener = openModule("/banking/abc/saving")
        shadowOf(opener.webView()).webChromeClient!!
            .onConsoleMessage(ConsoleMessage("/exit", "", 1, ConsoleMessage.MessageLevel.LOG))
        assertTrue(opener.isFinishing)
    }

    @Test
    fun pageEventsCallTheNamedMethod() {
        val opener = openModule("/banking/abc/saving")
        val webView = opener.webView()
        // The bridge is registered under the name "android" and is called here by reflection, the
        // way page script calls it by name.
        val bridge = shadowOf(webView).getJavascriptInterface("android")
        bridge.javaClass.getMethod("dispatchEventToApp", String::class.java)
            .invoke(bridge, """{"function_name":"sendDataToWeb","params":[{"a":1}]}""")
        // The evaluation is posted to the main looper, so idling runs it before
        // lastEvaluatedJavascript is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("javascript:receiveDataFromAndroid(\"{\\\"a\\\":1}\")", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun getFragmentLoadsHostPlusSlugInTheHost() {
        host.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, library.getFragment("/banking/abc/fixed")).commitNow()
        assertEquals(TestServer.url + "/banking/abc/fixed", shadowOf(host.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun deepLinksOpenTheLoadPathOnly() {
        // For the URI host shown, the path after the load segment, query included, becomes the
        // slug: "/load/abc?x=1" gives "/abc?x=1".
        library.handleDeepLink(host, Intent(Intent.ACTION_VIEW, Uri.parse("partnerapp://spense/load/abc?x=1")), host.launcher)
        val started = shadowOf(host).nextStartedActivity
        assertEquals(LibraryOpenerActivity::class.java.name, started.component!!.className)
        assertEquals("/abc?x=1", started.getStringExtra("slug"))
        // The load segment also matches in upper case.
        library.handleDeepLink(host, Intent(Intent.ACTION_VIEW, Uri.parse("partnerapp://spense/LOAD/abc")), host.launcher)
        assertEquals("/abc", shadowOf(host).nextStartedActivity.getStringExtra("slug"))

        // Any other URI host starts no activity.
        library.handleDeepLink(host, Intent(Intent.ACTION_VIEW, Uri.parse("partnerapp://other/load/abc")), host.launcher)
        assertNull(shadowOf(host).nextStartedActivity)
    }

    /** Downloads that finish at once; Robolectric's own download cursor has no media type. */
    @Implements(DownloadManager::class)
    class FinishedDownloads {
        @Implementation
        fun enqueue(request: DownloadManager.Request) = 9L

        @Implementation
        fun query(query: DownloadManager.Query) = MatrixCursor(arrayOf(DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_MEDIA_TYPE)).apply {
            addRow(arrayOf(DownloadManager.STATUS_SUCCESSFUL, Uri.fromFile(File(Environment.getExternalStorageDirectory(), "Download/a.pdf")), "application/pdf"))
        }
    }

    @Test
    @Config(shadows = [FinishedDownloads::class])
    fun aFinishedDownloadOpensThroughTheFileProvider() {
        val opener = openModule("/banking/abc/saving")
        shadowOf(opener.webView()).downloadListener.onDownloadStart(TestServer.url + "/a.pdf", "agent", "", "application/pdf", 3)
        // The completion broadcast carries id 9, matching the enqueued download, so the opener
        // treats it as its own.
        opener.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 9L))
        shadowOf(Looper.getMainLooper()).idle()
        val view = shadowOf(opener).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The local file URI is expected to be exposed as a content URI under the
        // "<package>.provider" authority and the downloads path.
        assertEquals("content://${opener.packageName}.provider/downloads/a.pdf", view.data.toString())
    }

    @Test
    fun messagesShowOneAtATimeAtTheBottomThenGo() {
        val content = host.findViewById<ViewGroup>(android.R.id.content)
        // Two messages are posted together, but only one toast view is expected on screen at a
        // time, pinned to the bottom.
        LibraryHelper.showMessage(host, "first", 1000)
        LibraryHelper.showMessage(host, "second", 1000)
        shadowOf(Looper.getMainLooper()).idle()
        val toasts = (0 until content.childCount).map { content.getChildAt(it) }.filter { it.id == R.id.toast_layout }
        assertEquals(1, toasts.size)
        assertEquals(android.view.Gravity.BOTTOM, (toasts[0].layoutParams as android.widget.FrameLayout.LayoutParams).gravity)
        // Three seconds covers both 1000 ms messages back to back, after which no toast view
        // remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(content.findViewById<View>(R.id.toast_layout))
    }

    @Test
    fun notificationTapOpensTheOpenerWithTheSlug() {
        val context = RuntimeEnvironment.getApplication()
        // The data map supplies the title, the body and the slug that the tap intent should carry.
        LibraryHelper.showNotification(context, mapOf("title" to "Hi", "body" to "Your statement", "slug" to "/banking/abc/saving"),
            android.R.drawable.ic_dialog_info, Uri.EMPTY)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification is posted asynchronously, so the test polls until the manager holds
        // one.
        waitFor { shadowOf(manager).allNotifications.isNotEmpty() }
        val notification = shadowOf(manager).allNotifications[0]
        assertEquals("Hi", notification.extras.getCharSequence("android.title").toString())
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(LibraryOpenerActivity::class.java.name, tap.component!!.className)
        assertEquals("/banking/abc/saving", tap.getStringExtra("slug"))
        // The body is expected as the first entry of the notification's text lines.
        assertEquals("Your statement", notification.extras.getCharSequenceArray("android.textLines")!![0].toString())
    }
}
