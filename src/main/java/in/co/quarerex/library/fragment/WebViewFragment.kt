/*
 * Hosts a WebView that loads the library host URL plus a slug and bridges the page to native
 * features: cookies, downloads, file and camera uploads, permissions and closing the host
 * activity. onCreateView reads cookies from Network into CookieManager, configures the WebView,
 * installs both clients and the download listener, then loads the page. The WebViewClient keeps
 * links on trusted origins inside the WebView and hands others to external apps, while the
 * WebChromeClient answers file chooser, camera, microphone and location prompts. Each prompt that
 * needs a runtime permission is parked in a field until its registered launcher returns. File
 * picks flow from mStartForResult into WebViewInterface.handleActivityResult, which is the point
 * where mFilePathCallback is finally answered.
 */
package `in`.co.quarerex.library.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import `in`.co.quarerex.library.R
import `in`.co.quarerex.library.helper.LibraryHelper
import `in`.co.quarerex.library.helper.LibraryResult
import `in`.co.quarerex.library.helper.global.EnvManager
import `in`.co.quarerex.library.helper.global.LibraryConstants
import `in`.co.quarerex.library.helper.network.Network
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.lang.reflect.Modifier
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import org.json.JSONArray
import org.json.JSONObject

class WebViewFragment : Fragment() {
    /**
     * Assigned only in onCreateView; canGoBack, reload and onBackPressed check isInitialized so
     * they can be called before the view exists.
     */
    private lateinit var webView: WebView
    /**
     * Holds the inflated root's context and hides Fragment.getContext inside this class; the
     * clients read it with !!, so it must be set before any WebView callback runs.
     */
    private var context: Context? = null
    /**
     * Set together with geolocationCallback only when a location permission request is in flight,
     * and read back by locationPermissionRequestLauncher.
     */
    private var geolocationOrigin: String? = null
    private var geolocationCallback: GeolocationPermissions.Callback? = null
    /**
     * The page's camera or microphone request waiting on videoPermissionRequestLauncher; it is
     * overwritten by each new request that needs a runtime permission.
     */
    private var cameraRequest: PermissionRequest? = null
    /**
     * The WebView's pending file chooser callback, set in onShowFileChooser. It must receive
     * exactly one value, a URI array or null for cancel, and is set back to null after each
     * answer.
     */
    var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Base of every load: the page URL is plain concatenation of this and slug, with no separator
     * added, so an empty slug loads the host URL alone.
     */
    private var url = EnvManager.hostName
    private var slug = ""
    /**
     * MediaStore row created in callFileChooser as the camera's output target;
     * handleActivityResult reads the photo from it when the result carries no data URI.
     */
    private var cameraImageUri: Uri? = null
    private var webViewInterface: WebViewInterface? = null
    /**
     * Written in onShowFileChooser before callFileChooser reads it, including the delayed call
     * from cameraPermissionRequestLauncher, which relies on that earlier assignment.
     */
    private lateinit var acceptTypes: Array<String>
    private lateinit var loader: RelativeLayout
    /**
     * At most one receiver is registered at a time; registerDownloadReceiver replaces it and
     * onDestroyView removes it.
     */
    private var downloadReceiver: BroadcastReceiver? = null

    // Store download request details if permission is needed
    private var pendingUrl: String? = null
    private var pendingUserAgent: String? = null
    private var pendingContentDisposition: String? = null
    private var pendingMimeType: String? = null
    private var pendingContentLength: Long? = null

    /**
     * Used only on the pre-Q download path. On grant it replays the parked download arguments; on
     * denial they stay parked until the next download overwrites them.
     */
    private val storagePermissionRequestLauncher =
        registerForActivityResult<String, Boolean>(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                // Permission granted, retry the download using stored details
                startDownload(
                    pendingUrl,
                    pendingUserAgent,
                    pendingContentDisposition,
                    pendingMimeType,
                    pendingContentLength
                )
                // Cleared after the retry so a later grant cannot start the same download again.
                clearPendingDownload()
            }
        }

    /**
     * Id of the most recent enqueue, -1 before any. The receiver compares broadcasts against it,
     * so only the latest download opens automatically and earlier ones finishing later are
     * ignored.
     */
    private var lastDownloadId: Long = -1
    /**
     * Registered at construction, as the Activity Result API requires before the fragment is
     * created; every chooser or camera result is forwarded to the bridge, which answers
     * mFilePathCallback.
     */
    private val mStartForResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        webViewInterface?.handleActivityResult(result.resultCode, result.data)
    }
    /**
     * Launched from checkCameraPermission. A grant resumes the chooser through callFileChooser; a
     * denial answers the page with null, which lets the page open the chooser again.
     */
    private val cameraPermissionRequestLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) {
                // Permission granted, open the camera
                callFileChooser()
            } else {
                // Permission denied, handle it accordingly
                LibraryHelper.showMessage(
                    requireContext(),
                    "Camera permission not granted"
                )
                mFilePathCallback?.onReceiveValue(null)
                mFilePathCallback = null
            }
        }

    /**
     * Serves both the camera-plus-audio request and the camera-only request; the presence of a
     * RECORD_AUDIO key in the result map tells which one was launched.
     */
    private val videoPermissionRequestLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            if (permissions.containsKey(Manifest.permission.RECORD_AUDIO)) {
                // Check if the required permissions are granted
                if (permissions[Manifest.permission.CAMERA] == true &&
                    permissions[Manifest.permission.RECORD_AUDIO] == true
                ) {
                    // Grants every resource the page asked for, not only the ones just permitted.
                    if (cameraRequest != null) {
                        println(cameraRequest)
                        cameraRequest!!.grant(cameraRequest!!.resources)
                    } else {
                        println("cameraRequestNull")
                    }
                }
            } else if (permissions[Manifest.permission.CAMERA] == true) {
                if (cameraRequest != null) {
                    println(cameraRequest)
                    cameraRequest!!.grant(cameraRequest!!.resources)
                } else {
                    println("cameraRequestNull")

                }
            }
        }


    /**
     * Answers the parked geolocation callback with retain set to false, so the WebView asks again
     * on the next page request instead of remembering the choice.
     */
    private val locationPermissionRequestLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                if (geolocationCallback != null) {  // Ensure callback is not null before granting permission
                    geolocationCallback!!.invoke(
                        geolocationOrigin,
                        isGranted,
                        false
                    )
                }
            } else {
                geolocationCallback?.invoke(geolocationOrigin, false, false)
            }
        }
    /**
     * Created in onCreateView and replaced or cancelled by onLoadResource depending on the current
     * page URL.
     */
    var mTimer: Timer? = null
    /**
     * Records the latest WebView permission request each time onPermissionRequest runs.
     */
    var permissionRequest: PermissionRequest? = null

    private fun clearPendingDownload() {
        pendingUrl = null
        pendingUserAgent = null
        pendingContentDisposition = null
        pendingMimeType = null
        pendingContentLength = null
    }

    /**
     * Called after every enqueue. The new receiver listens for any DownloadManager completion and
     * opens the file only when the finished id equals lastDownloadId.
     */
    private fun registerDownloadReceiver() {
        // The previous download's receiver goes; it would open the same latest download again
        downloadReceiver?.let { requireContext().unregisterReceiver(it) }
        downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A broadcast without the id extra yields -1.
                val downloadId = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                if (downloadId == lastDownloadId) {
                    openDownloadedFile()
                }
            }
        }

        requireContext().registerReceiver(
            downloadReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        )
    }

    /**
     * Unregistering an unknown receiver throws, which the catch absorbs; nulling the field keeps
     * registerDownloadReceiver from unregistering it a second time.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        downloadReceiver?.let {
            try {
                requireContext().unregisterReceiver(it)
            } catch (e: Exception) {
                // Receiver not registered
            }
        }
        downloadReceiver = null
    }

    /**
     * Looks up the lastDownloadId row and, only when its status is successful, turns its file URI
     * into a FileProvider content URI under the authority "<package>.provider" and asks the system
     * to view it with read access granted.
     */
    private fun openDownloadedFile() {
        try {
            val downloadManager =
                requireContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val query = DownloadManager.Query().setFilterById(lastDownloadId)
            val cursor = downloadManager.query(query)

            if (cursor.moveToFirst()) {
                val statusColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                val status = cursor.getInt(statusColumn)

                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    val uriColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)
                    val mimeTypeColumn =
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE)

                    val localUri = cursor.getString(uriColumn)
                    val mimeType = cursor.getString(mimeTypeColumn)

                    // Create content URI using FileProvider
                    val downloadedFile = File(Uri.parse(localUri).path!!)
                    val contentUri = FileProvider.getUriForFile(
                        requireContext(),
                        "${requireContext().packageName}.provider",
                        downloadedFile
                    )

                    Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(contentUri, mimeType)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        // Added because the start may be made from a non-activity context.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }.also {
                        try {
                            startActivity(it)
                        } catch (e: ActivityNotFoundException) {
                            LibraryHelper.showMessage(
                                requireContext(),
                                "No application found to open this file"
                            )
                        }
                    }
                }
            }
            // Reached after both the successful and the non-successful status paths.
            cursor.close()
        } catch (e: Exception) {
            e.printStackTrace()
            LibraryHelper.showMessage(requireContext(), "Error opening file: ${e.message}")
        }
    }

    /**
     * Builds a DownloadManager request that carries the WebView's user agent and cookies so the
     * server sees the same session as the page. The file goes to the public Downloads folder; the
     * returned id is stored and the completion receiver re-registered.
     */
    private fun startDownload(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        contentLength: Long?,
    ) {
        try {
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mimeType)
                addRequestHeader("User-Agent", userAgent)
                // CookieManager returns the cookies it holds for this exact URL, the same ones the
                // page would send.
                addRequestHeader(
                    "Cookie",
                    CookieManager.getInstance().getCookie(url)
                )
                setDescription("Downloading file...")
                // guessFileName is called again below with the same arguments, so the title and
                // the saved file name match.
                setTitle(
                    URLUtil.guessFileName(
                        url,
                        contentDisposition,
                        mimeType
                    )
                )
                allowScanningByMediaScanner()
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    URLUtil.guessFileName(url, contentDisposition, mimeType)
                )
            }

            val downloadManager =
                requireContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // Stored before the receiver is registered, so a completion broadcast always meets the
            // new id.
            lastDownloadId = downloadManager.enqueue(request)
            registerDownloadReceiver()
        } catch (e: Exception) {
            println("Download Error: ${e.message}")
            e.printStackTrace()
            LibraryHelper.showMessage(requireContext(), "Error downloading file: ${e.message}")
        }
    }

    /**
     * Returns false when the current URL matches any pattern in cannotGoBackUrls; containsMatchIn
     * accepts a match anywhere in the URL. Returns true when the view is not created yet or has no
     * URL.
     */
    private fun canGoBack(): Boolean {
        if (::webView.isInitialized) {
            if (webView.url != null) {
                for (cannotGoBackUrl in LibraryConstants.cannotGoBackUrls) {
                    if (cannotGoBackUrl.toRegex().containsMatchIn(webView.url!!)) {
                        return false
                    }
                }
            }
        }
        return true
    }

    /**
     * Does nothing before the view exists; otherwise stores the new slug and loads host plus slug.
     */
    fun reload(slug: String) {
        if (!(::webView.isInitialized)) {
            return
        }
        this.slug = slug
        webView.loadUrl(this.url + this.slug)
    }

    /**
     * Returns false when the WebView consumed the back press by stepping back in its history, and
     * true to let the host handle it. On a URL blocked by canGoBack it returns true even when
     * history exists.
     */
    fun onBackPressed(): Boolean {

        if (!::webView.isInitialized) return true

        if (canGoBack()) {
            if (webView.canGoBack()) {
                webView.goBack()
                return false // Prevent the activity from closing
            }
        }
        return true
    }


    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The root view's context is kept in the context field for the clients and helpers below.
        val root = inflater.inflate(R.layout.fragment_banking_web, container, false)

        context = root.context
        webView = root.findViewById(R.id.webView)
        loader = root.findViewById(R.id.loader)

        val cookieManager: CookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        // Cookies are read from Network before removeAllCookies empties the WebView store; they
        // are written back further down, before the first load.
        val network: Network = Network(context)
        val cookies: List<Cookie>? = network.cookies

        cookieManager.removeAllCookies(null)

        // The bridge must exist before addJavascriptInterface exposes it.
        webViewInterface = WebViewInterface(requireActivity(), webView)
        mTimer = Timer()

        webView.settings.setDatabaseEnabled(true)

        webView.settings.domStorageEnabled = true
        webView.settings.allowFileAccess = true
        webView.settings.setGeolocationEnabled(true)

        // The page reaches the bridge as window.android, for example
        // android.dispatchEventToApp(json).
        webView.addJavascriptInterface(webViewInterface!!, "android")
        webView.settings.javaScriptEnabled = true
        webView.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        webView.settings.setGeolocationDatabasePath(requireContext().filesDir.path)

        // Appended to the WebView's default agent string, and the same value reaches downloads
        // through the listener's userAgent argument.
        webView.settings.userAgentString += "_Partner_Android"
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        setWebViewClient(webView)
        setWebViewChromeClient(webView)

        //On Download Listener
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            println("Download listener triggered for URL: $url")

            // From Q the download starts at once; below Q the arguments are parked and
            // WRITE_EXTERNAL_STORAGE is requested first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startDownload(url, userAgent, contentDisposition, mimeType, contentLength)
            } else {
                // Store download parameters for later use
                pendingUrl = url
                pendingUserAgent = userAgent
                pendingContentDisposition = contentDisposition
                pendingMimeType = mimeType
                pendingContentLength = contentLength

                // When a rationale is due, the user denied before, so only a message is shown and
                // the download is not retried.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    LibraryHelper.showMessage(
                        requireContext(),
                        "Storage permission required for downloads"
                    )
                } else {
                    storagePermissionRequestLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }
        }

        if (arguments != null) {
            // The default is an empty string, so an argument bundle without "slug" loads the host
            // URL alone.
            slug = requireArguments().getString("slug", "")
        }

        if (cookies != null) {
            for (cookie in cookies) {
                // Each cookie is stored under https plus its domain, using okhttp's header form of
                // the cookie.
                cookieManager.setCookie("https://" + cookie.domain(), cookie.toString())
            }
        }

        webView.loadUrl(this.url + this.slug)
        LibraryHelper.showMessage(requireContext(), "Loaded " + this.url + this.slug, 10000)

        // restoreState runs after the first load, so the restored history replaces what that load
        // started.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        }

        return root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the WebView's back/forward history into the bundle that onCreateView restores.
        webView.saveState(outState)
    }


    /**
     * Navigation is decided in a fixed order: file or statement links on a trusted origin, the
     * status redirect, the messaging link, any other trusted link, other http links, mail app
     * schemes, then any remaining scheme. Returning false keeps the load in the WebView; true
     * means the app handled it.
     */
    private fun setWebViewClient(webView: WebView) {
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                // Returning true blocks the load while the fragment is detached.
                if (!isAdded) return true

                val safeContext: Context = this@WebViewFragment.context ?: return true
                val url = request.url.toString()
                println("shouldOverrideUrlLoading $url")
                // The link's origin (scheme, host and port) must be the library host's or a whitelisted URL's
                val origin = request.url.run { "$scheme://$authority" }
                // Each whitelisted URL and the host name are reduced the same way and compared
                // exactly, so a subdomain does not count as trusted.
                val trusted = (LibraryConstants.whitelistedUrls + EnvManager.hostName).any {
                    Uri.parse(it).run { "$scheme://$authority" } == origin
                }

                if (trusted && (url.contains(".pdf") || url.contains("/statements/") || url.contains("/download_statements"))) {
                    return false
                } else if (url.contains("/redirect?status=")) {
                    // The text after the first "=" becomes the status, so ".../redirect?status=ok"
                    // gives "ok" and "status=ok&x=1" gives "ok&x"; the contains check guarantees
                    // split[1] exists.
                    val split = url.split("=")
                    val status = split[1]
                    // The status travels back to the activity's caller with the RESULT_USER_EXIT
                    // result code before the activity closes.
                    requireActivity().setResult(LibraryResult.RESULT_USER_EXIT, Intent().apply {
                        putExtra("status", status)
                    })
                    requireActivity().finish()
                    return true
                } else if (url.contains("api.whatsapp.com")) {
                    openWhatsapp()
                    return true
                } else if (trusted) {
                    return false
                } else if (url.startsWith("http")) {
                    val intent = Intent(Intent.ACTION_VIEW, url.toUri()).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        setPackage("com.android.chrome")
                    }
                    try {
                        // Try to open URL in Chrome
                        context!!.startActivity(intent)
                    } catch (ex: ActivityNotFoundException) {
                        // Chrome not found, try opening with default browser
                        intent.setPackage(null)
                        context!!.startActivity(intent)
                    }
                    return true
                }

                // Each mail scheme opens the matching mail app's launcher screen; nothing from the
                // URL is passed along.
                if (url.contains("ms-outlook://") || url.contains("googlegmail://") || url.contains("ymail://")) {
                    try {
                        if (url.contains("ms-outlook://")) {
                            val intent = Intent().apply {
                                action = Intent.ACTION_MAIN
                                addCategory(Intent.CATEGORY_LAUNCHER)
                                setPackage("com.microsoft.office.outlook")
                                component = ComponentName(
                                    "com.microsoft.office.outlook",
                                    "com.microsoft.office.outlook.MainActivity"
                                )
                            }
                            context!!.startActivity(intent)
                        } else if (url.contains("googlegmail://")) {
                            Intent(Intent.ACTION_MAIN).apply {
                                addCategory(Intent.CATEGORY_APP_EMAIL)
                                setPackage("com.google.android.gm")
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }.also { startActivity(it) }
                        } else if (url.contains("ymail://")) {
                            val intent = Intent()
                            intent.setClassName(
                                "com.yahoo.mobile.client.android.mail",
                                "com.yahoo.mobile.client.android.mail.activity.MainActivity"
                            )
                            startActivity(intent)
                        }
                    } catch (e: ActivityNotFoundException) {
                        LibraryHelper.showMessage(
                            safeContext,
                            "No email app found"
                        )
                    } catch (e: Exception) {
                        LibraryHelper.showMessage(safeContext, "Error launching email app:")
                        println("Error launching email app: ${e.message}")
                    }
                    return true
                }

                // Handle all other cases
                val intent = Intent(Intent.ACTION_VIEW, url.toUri()).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                try {
                    context!!.startActivity(intent)
                } catch (ex: ActivityNotFoundException) {
                    LibraryHelper.showMessage(context!!, "Application not found")
                } catch (e: Exception) {
                    e.printStackTrace()
                    LibraryHelper.showMessage(context!!, "Could not open link")
                }
                return true
            }

            // Called for every subresource, but view.url is the page URL. On a page whose URL
            // contains "user/kyc/selfie" the timer is replaced; anywhere else a cancel touch event
            // is dispatched and the timer is cancelled.
            override fun onLoadResource(view: WebView, url: String) {
                println("url onLoad: " + view.url)
                if (view.url!!.contains("user/kyc/selfie")) {
                    mTimer?.cancel()
                    mTimer = Timer()
                } else {
                    // Zero times and coordinates; ACTION_CANCEL ends any touch gesture the WebView
                    // is tracking.
                    webView.dispatchTouchEvent(
                        MotionEvent.obtain(
                            0, 0, MotionEvent.ACTION_CANCEL, 0f, 0f, 0
                        )
                    )
                    mTimer!!.cancel()
                }
            }

            // Shows the reason mapped from primaryError; the OK button calls handler.cancel, which
            // aborts the load of the failing resource.
            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError,
            ) {
                val builder: AlertDialog.Builder = AlertDialog.Builder(
                    requireContext()
                )
                val message: String = when (error.primaryError) {
                    SslError.SSL_NOTYETVALID -> "The certificate is not yet valid."
                    SslError.SSL_EXPIRED -> "The certificate has expired."
                    SslError.SSL_IDMISMATCH -> "The certificate hostname mismatch."
                    SslError.SSL_UNTRUSTED -> "The certificate authority is not trusted."
                    else -> "SSL Certificate error."
                }
                builder.setTitle("SSL Certificate Error")
                builder.setMessage(message)
                builder.setPositiveButton(
                    "OK"
                ) { dialog, which -> handler.cancel() }
                val dialog: AlertDialog = builder.create()
                dialog.show()
            }


            // Only main-frame failures close the host activity; failed subresources are ignored.
            // The super call hands main-frame errors on to the legacy overload below as well.
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                super.onReceivedError(view, request, error)
                if (!request.isForMainFrame) {
                    return
                }
                if (!isAdded) {
                    return
                }
                activity?.finish()
            }

            // Logs only; HTTP error statuses do not change navigation.
            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse,
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                println("onReceivedHttpError getUrl : " + request.url)
                println("onReceivedHttpError getRequestHeaders : " + request.requestHeaders)
                println("onReceivedHttpError isForMainFrame : " + request.isForMainFrame)
                println("onReceivedHttpError getMethod : " + request.method)
                println("onReceivedHttpError getEncoding : " + errorResponse.encoding)
                println("onReceivedHttpError getMimeType : " + errorResponse.mimeType)
                println("onReceivedHttpError getStatusCode : " + errorResponse.statusCode)
            }


            // Legacy overload; it closes the host activity on any error reported to it.
            override fun onReceivedError(
                view: WebView,
                errorCode: Int,
                description: String,
                failingUrl: String,
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                println("onReceivedError description : $description")
                if (!isAdded) {
                    return
                }
                activity?.finish()
            }
        }
    }


    private fun setWebViewChromeClient(webView: WebView) {
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
            }

            // A still pending callback is answered with null before the new one is stored, because
            // each callback must be answered once. Returns true while the permission request is
            // pending, and callFileChooser's result otherwise.
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                println("onShowFileChooser")
                acceptTypes = fileChooserParams.acceptTypes

                if (mFilePathCallback != null) {
                    mFilePathCallback!!.onReceiveValue(null)
                }
                mFilePathCallback = filePathCallback
                var permissionsGranted = true
                if (checkCameraPermission()) {
                    // Camera permission is granted, proceed with your logic
                    println("callFileChooser")
                    permissionsGranted = callFileChooser()
                } else {
                    // Permission is not granted, a request has been sent
                }
                return permissionsGranted
            }

            override fun onJsAlert(
                view: WebView,
                url: String,
                message: String,
                result: JsResult
            ): Boolean {
                println("onJsAlert url : $url")
                println("onJsAlert message : $message")
                return super.onJsAlert(view, url, message, result)
            }

            // Only the first requested resource decides the branch. A video capture request needs
            // CAMERA and RECORD_AUDIO, anything else needs CAMERA only, and a grant always passes
            // back every resource the page listed.
            override fun onPermissionRequest(request: PermissionRequest) {
                permissionRequest = request

                println("request : " + request.resources[0])

                if (request.resources[0].contains("VIDEO_CAPTURE")) {
                    val permissions = arrayOf<String>(
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                    )
                    // Check and request permissions if necessary
                    if (ContextCompat.checkSelfPermission(
                            context!!,
                            permissions[0]
                        ) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(
                            context!!,
                            permissions[1]
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        request.grant(request.resources)
                    } else {
                        println("cameraRequest1")
                        cameraRequest = request
                        videoPermissionRequestLauncher.launch(permissions)
                    }
                } else {
                    val permission = Manifest.permission.CAMERA
                    if (ContextCompat.checkSelfPermission(
                            context!!,
                            permission
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        // Permission is already granted
                        request.grant(request.resources)
                        println("cameraRequestGranted1")

                    } else {
                        // Permission not granted, request it
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                requireActivity(), permission
                            )
                        ) {
                            println("cameraRequest2")
                            cameraRequest = request

                            videoPermissionRequestLauncher.launch(
                                arrayOf<String>(
                                    permission
                                )
                            )
                        }
                    }
                }
            }

            override fun onPermissionRequestCanceled(request: PermissionRequest) {
                super.onPermissionRequestCanceled(request)
            }

            // Console output serves as a signal channel: a message containing "/exit" closes the
            // host activity, and one containing "logout()" also sets RESULT_LOGOUT first.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                println("onConsoleMessage consoleMessage : " + consoleMessage.message())
                if (consoleMessage.message().contains("/exit")) {
                    requireActivity().finish()
                }
                if (consoleMessage.message().contains("logout()")) {
                    requireActivity().setResult(LibraryResult.RESULT_LOGOUT)
                    requireActivity().finish()
                }
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onJsPrompt(
                view: WebView,
                url: String,
                message: String,
                defaultValue: String,
                result: JsPromptResult,
            ): Boolean {
                println("onJsPrompt url : $url")
                println("onJsPrompt message : $message")
                println("onJsPrompt defaultValue : $defaultValue")
                return super.onJsPrompt(view, url, message, defaultValue, result)
            }

            // Grants at once when fine location is already held; otherwise parks origin and
            // callback for the launcher, or denies when a rationale is due. Retain is always
            // false, so nothing is remembered per origin.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback
            ) {

                println("onGeolocationPermissionsShowPrompt  :  $origin")
                val permission = Manifest.permission.ACCESS_FINE_LOCATION

                // Check if permission is already granted
                if (ContextCompat.checkSelfPermission(
                        context!!,
                        permission
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    callback.invoke(origin, true, false)
                } else {
                    // Permission not granted, request it
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            requireActivity(), permission
                        )
                    ) {
                        geolocationOrigin = origin
                        geolocationCallback = callback

                        locationPermissionRequestLauncher.launch(permission)
                    } else {
                        // Denied before: the page is told so
                        callback.invoke(origin, false, false)
                    }
                }
            }

            override fun onGeolocationPermissionsHidePrompt() {
                println("onGeolocationPermissionsHidePrompt")
            }
        }
    }

    /**
     * Returns true when CAMERA is held; otherwise it starts the request and returns false, and
     * cameraPermissionRequestLauncher continues the chooser later.
     */
    private fun checkCameraPermission(): Boolean {
        println("checkCameraPermission")
        // Check if the camera permission is granted
        val permission = Manifest.permission.CAMERA
        if (ContextCompat.checkSelfPermission(
                requireActivity(),
                permission
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Permission is not granted, request it
            cameraPermissionRequestLauncher.launch(permission)
            return false
        } else {
            // Permission is already granted, proceed with your logic
            return true
        }
    }

    /**
     * The camera intent gets an EXTRA_OUTPUT row only when a camera app resolves. A single image
     * accept type opens a camera-only chooser; otherwise a GET_CONTENT picker filtered by
     * acceptTypes is offered with the camera as an extra choice. Both paths return through
     * mStartForResult.
     */
    fun callFileChooser(): Boolean {
        try {
            val takePictureIntent =
                Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(requireContext().packageManager) != null) {
                // Create the media entry where the photo should go
                val values = ContentValues()

                val timeStamp =
                    SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
                // The title is the fixed prefix, a yyyyMMdd_HHmmss timestamp and a trailing
                // underscore.
                val imageFileName = "ACME_DOCUMENT" + timeStamp + "_"
                values.put(
                    MediaStore.Images.Media.TITLE,
                    imageFileName
                ) // Use a custom name for the image
                values.put(
                    MediaStore.Images.Media.DESCRIPTION,
                    "Photo taken on " + System.currentTimeMillis()
                ) // Description
                cameraImageUri =
                    requireContext().contentResolver.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        values
                    )

                takePictureIntent.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    cameraImageUri
                )
            }
            if (acceptTypes.size == 1) {
                if (acceptTypes[0].contains("image")) {
                    mStartForResult.launch(
                        Intent.createChooser(
                            takePictureIntent,
                            "File Chooser"
                        )
                    )
                    return true
                }
            }
            val takeFileIntent = Intent(Intent.ACTION_GET_CONTENT)
            // The broad type lets pickers list files; EXTRA_MIME_TYPES then narrows the list to
            // the page's accept types.
            takeFileIntent.setType("image/*,application/pdf")
            takeFileIntent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes)
            takeFileIntent.addCategory(Intent.CATEGORY_OPENABLE)
            val chooserIntent =
                Intent.createChooser(takeFileIntent, "File Chooser")

            val intentArray =
                arrayOf(
                    takePictureIntent
                )
            chooserIntent.putExtra(
                Intent.EXTRA_INITIAL_INTENTS,
                intentArray
            )

            mStartForResult.launch(chooserIntent)
            return true
        } catch (e: ActivityNotFoundException) {
            this.mFilePathCallback = null
            LibraryHelper.showMessage(requireContext(), "Cannot open file chooser")
            return false
        }
    }

    /**
     * Sends the preset text to the preset number through an smsto URI, using the regular package
     * when installed and the business package otherwise.
     */
    private fun openWhatsapp() {
        val isWhatsAppInstalled = whatsappInstalledOrNot()
        val uri = Uri.parse("smsto:5550100199")
        val sendIntent = Intent(Intent.ACTION_SENDTO, uri)
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Hello")
        // Fall back to WhatsApp Business when the regular app is missing
        if (isWhatsAppInstalled) {
            sendIntent.setPackage("com.whatsapp")
        } else {
            sendIntent.setPackage("com.whatsapp.w4b")
        }
        try {
            startActivity(sendIntent)
        } catch (e: ActivityNotFoundException) {
            LibraryHelper.showMessage(requireContext(), "Application not found")
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which leaves the flag
     * false.
     */
    private fun whatsappInstalledOrNot(): Boolean {
        val pm = requireContext().packageManager
        var appInstalled = false
        try {
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES)
            appInstalled = true
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return appInstalled
    }


    inner class WebViewInterface(context: Activity, webView: WebView) {
        val context: Activity = context
        private val webView = webView

        fun openFileUploader() {
        }

        @JavascriptInterface()
        fun dispatchEventToApp(data: String) {
            try {
                val functionCallJson = JSONObject(data)
                val functionName = functionCallJson.getString("function_name")
                var paramsJsonArray = JSONArray()
                if (functionCallJson.has("params")) {
                    paramsJsonArray = functionCallJson.getJSONArray("params")
                }
                // Elements keep their JSON types, such as JSONObject, String, Integer, Boolean or
                // JSONObject.NULL.
                val params =
                    Array<Any?>(paramsJsonArray.length()) { i: Int -> paramsJsonArray.get(i) }
                val functionToCall =
                    // Only this bridge's own public methods, none inherited
                    this.javaClass.declaredMethods.find { it.name == functionName && Modifier.isPublic(it.modifiers) }
                // An unknown name does nothing and reports nothing.
                functionToCall?.let { function ->
                    val expectedParamTypes: Array<Class<*>> = function.parameterTypes
                    // A count mismatch yields an empty array: params [5] for a method with no
                    // parameters still invokes it, while [1,2] for a one-parameter method makes
                    // invoke throw, and the catch below prints that.
                    val castedParameters = parametersMatchingFunctionSignature(params, expectedParamTypes)
                    // Invoke the function with the correctly casted parameters
                    function.invoke(this@WebViewInterface, *castedParameters)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun openCanvasBasedCamera() {
        }

        /**
         * Posted because evaluateJavascript must run on the UI thread. For data {"a":1} the page
         * receives receiveDataFromAndroid("{\"a\":1}") and must parse that string itself.
         */
        fun sendDataToWeb(data: JSONObject) {
            // Pass the JSON text as a quoted JS string literal so its content cannot break out of the call
            webView.post {
                webView.evaluateJavascript(
                    "javascript:receiveDataFromAndroid(" + JSONObject.quote(data.toString()) + ")",
                    null
                )
            }
        }

        /**
         * Posts the script to the UI thread; its callback writes the evaluated value into the
         * local.
         */
        private fun evaluateJavaScript(script: String?): String? {
            var value: String? = null
            webView.post {
                webView.evaluateJavascript(
                    script
                ) { s -> value = s }
            }
            return value
        }

        /**
         * On RESULT_OK a missing data URI means a camera capture read from cameraImageUri, while a
         * picked file is kept only when its size is above zero. A PDF goes to the page unchanged,
         * an image is recompressed and re-saved first, and any other outcome answers null with a
         * message.
         */
        fun handleActivityResult(result: Int, data: Intent?) {
            var results = arrayOf<Uri>()
            if (result == Activity.RESULT_OK) {
                if (data?.data == null) {
                    // Capture image using camera (some camera apps return an empty intent)
                    try {
                        val mImageBitmap = MediaStore.Images.Media.getBitmap(
                            requireContext().contentResolver,
                            cameraImageUri
                        )
                        // Cleared so the next capture gets a fresh MediaStore row.
                        cameraImageUri = null

                        if (mImageBitmap != null) {
                            println("From camera")
                            results = arrayOf(getImageUri(context, mImageBitmap))
                        }
                    } catch (e: IOException) {
                        println(e.message)
                    }
                } else {
                    println("From file")
                    // A zero-byte or unreadable pick is dropped, which leads to the null answer
                    // and the message below.
                    if (getImageSize(data.data)) {
                        results =
                            if (data.data != null) arrayOf(data.data!!) else results
                    }
                }
            }

            if (results.isNotEmpty()) {
                val uri = results[0]
                val type: String? = requireContext().contentResolver.getType(uri)
                println("type : $type")
                println("uri image : " + uri.path)
                // The type comes from the content resolver, for example application/pdf.
                if (type?.contains("pdf") == true) {
                    mFilePathCallback?.onReceiveValue(results)
                    results = arrayOf()
                    mFilePathCallback = null
                } else {
                    // Compress the image off the main thread before handing it to the page
                    CoroutineScope(Dispatchers.Main).launch {
                        val bitmap = MediaStore.Images.Media.getBitmap(
                            requireContext().contentResolver,
                            results[0]
                        )
                        val compressedBitmap = compressBitmap(bitmap)
                        // When decoding fails, the original URI is sent unchanged.
                        if (compressedBitmap != null) {
                            results = arrayOf(getImageUri(context, compressedBitmap))
                        }
                        mFilePathCallback?.onReceiveValue(results)
                        mFilePathCallback = null
                    }
                }
            } else {
                mFilePathCallback?.onReceiveValue(null)
                mFilePathCallback = null
                LibraryHelper.showMessage(
                    requireContext(),
                    "Unable to fetch document from device"
                )
            }
        }

        /**
         * Returns an empty array unless the counts match; otherwise each value is passed through
         * Class.cast, which throws ClassCastException for a value that is not an instance of the
         * declared type, and the caller catches that.
         */
        private fun parametersMatchingFunctionSignature(params: Array<Any?>, expectedParamTypes: Array<Class<*>>): Array<Any?> {
            if (params.size != expectedParamTypes.size) return emptyArray()

            return params.mapIndexed { index, param ->
                val expectedType = expectedParamTypes[index]
                // Add necessary type casting or conversion here if needed
                expectedType.cast(param)
            }.toTypedArray()
        }

    }

    /**
     * Saves the bitmap as a new gallery image titled "title_" plus the current milliseconds
     * through insertImage, then turns the returned URI string into a Uri.
     */
    fun getImageUri(inContext: Context?, inImage: Bitmap): Uri {
        // Create a ByteArrayOutputStream to compress the bitmap
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes) // Compress to JPEG at 100% quality
        val path = MediaStore.Images.Media.insertImage(
            inContext!!.getContentResolver(),
            inImage,
            "title_" + System.currentTimeMillis(),
            null
        )
        return path.toUri()
    }

    /**
     * Reads the SIZE column of the first row the provider returns; for example a 0-byte file gives
     * false, as does a null cursor.
     */
    fun getImageSize(uri: Uri?): Boolean {
        val context = requireContext()
        val contentResolver = context.contentResolver
        val cursor = contentResolver.query(uri!!, null, null, null, null)

        if (cursor != null) {
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            cursor.moveToFirst()

            val fileSize = cursor.getLong(sizeIndex).toFloat()
            cursor.close()
            return fileSize > 0
        }
        return false
    }

    /**
     * Re-encodes as JPEG at quality 80 and decodes the bytes back on the IO dispatcher; a null
     * input leaves the stream empty and decodeByteArray returns null.
     */
    suspend fun compressBitmap(originalBitmap: Bitmap?): Bitmap? {
        return withContext(Dispatchers.IO) {
            val outputStream = ByteArrayOutputStream()
            originalBitmap?.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
            val compressedBytes = outputStream.toByteArray()
            BitmapFactory.decodeByteArray(compressedBytes, 0, compressedBytes.size)
        }
    }
}
