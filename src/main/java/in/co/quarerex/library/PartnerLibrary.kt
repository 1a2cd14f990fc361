/*
 * Sets the host and URL rules in shared global objects when constructed, then drives the entry
 * flows of an embedded module: it checks a token, applies the server's theme colours, chooses
 * between device binding and a device session, and launches an activity or returns a fragment.
 * Every server request goes through APICall.callAPI with a callback, so each flow is a chain of
 * nested callbacks rather than code that runs in order. The lateinit sharedPreferenceManager is
 * assigned by login, checkLogin and unbindDevice, and bindDevice and the colour setters read it,
 * so one of those must have run first. Results reach the host through the given
 * ActivityResultLauncher or an APICall.Callback.
 */
package `in`.co.quarerex.library

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import `in`.co.quarerex.library.device_binding.DeviceBindingActivity
import `in`.co.quarerex.library.device_binding.DeviceBindingWaitingActivity
import `in`.co.quarerex.library.fragment.WebViewFragment
import `in`.co.quarerex.library.helper.APICall
import `in`.co.quarerex.library.helper.DeepLinkService
import `in`.co.quarerex.library.helper.LibraryHelper
import `in`.co.quarerex.library.helper.ServiceNames
import `in`.co.quarerex.library.helper.global.EnvManager
import `in`.co.quarerex.library.helper.global.LibraryConstants
import `in`.co.quarerex.library.helper.global.SharedPreferenceManager
import org.json.JSONObject

/**
 * The init block copies the constructor values into EnvManager and LibraryConstants, so creating a
 * second instance overwrites those settings for every reader of those objects.
 */
class PartnerLibrary(
    hostName: String, deviceBindingEnabled: Boolean = true,
    backDisabledUrls: Array<String>,
    whitelistedUrls: Array<String>,
) {
    // Read at each use, so a host set later in EnvManager is followed
    private val httpUrlForNodeJsServer: String get() = "${EnvManager.hostName}/api"
    private val userToken: String get() = "$httpUrlForNodeJsServer/user/token"
    private val loggedIn: String get() = "$httpUrlForNodeJsServer/user/logged_in"
    private val themes: String get() = "$httpUrlForNodeJsServer/themes"
    private val updateFirebaseId: String get() = "$httpUrlForNodeJsServer/global/update/firebase"
    /**
     * Reading this before login, checkLogin or unbindDevice has assigned it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sharedPreferenceManager: SharedPreferenceManager

    /**
     * It is set only when the token response has user_id, so it stays null if login has not
     * succeeded; the private setter leaves callers read-only access.
     */
    var banking: Banking? = null
        private set

    init {
        EnvManager.hostName = hostName
        LibraryConstants.deviceBindingEnabled = deviceBindingEnabled
        LibraryConstants.cannotGoBackUrls = backDisabledUrls
        LibraryConstants.whitelistedUrls = whitelistedUrls
    }

    /*
    ---------------------------------------------------
    open
    ---------------------------------------------------
    To open sub modules, we need to pass context, resultLancuer, and slug (path)
     */
    fun open(context: Context, slug: String, launcher: ActivityResultLauncher<Intent>) {
        // Opens the module at slug directly, with no login or binding check; the result comes back
        // through launcher.
        LibraryHelper.startLibraryOpenerActivity(context, slug, launcher)

    }

    /**
     * This overload takes no launcher, so no result comes back to the caller.
     */
    private fun open(context: Context, slug: String) {
        LibraryHelper.startLibraryOpenerActivity(context, slug)
    }

    /*
    ----------------------------------------------------------------------
    login
    ----------------------------------------------------------------------
    Validates the token, then applies the theme colours; the callback gets the
    login response once the theme answers, with or without colours
     */
    private fun login(context: Context, token: String, callback: APICall.Callback) {
        // This must be assigned before the theme callback, because setPrimaryColor and
        // setSecondaryColor save through it.
        sharedPreferenceManager = SharedPreferenceManager(context)
        val requestBody = JSONObject()
        requestBody.put("token", token)
        APICall.callAPI(context, "POST", userToken, requestBody) { response ->
            if (response.has("user_id")) {
                this.banking = Banking(context)
            }
            // The theme is requested whatever the login outcome, so callback fires only after this
            // second request answers.
            getTheme(context) { themeResponse ->

                if (themeResponse.has("--color-primary-500") && !themeResponse.isNull("--color-primary-500")) {
                    val primaryColorString = themeResponse.getString("--color-primary-500")
                    if (primaryColorString.isNotEmpty()) {
                        try {
                            // The primary colour is stored and saved before the secondary is read,
                            // so a missing or malformed secondary value throws after the primary
                            // is already applied.
                            setPrimaryColor(primaryColorString)
                            val secondaryColor = themeResponse.getString("--color-secondary-500")
                            setSecondaryColor(secondaryColor)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                // The caller receives the login response, not the theme response, whether or not
                // any colour was applied.
                callback.onResult(response)
            }
        }
    }
    /**************************************
        bindDevice
     **************************************/
    private fun bindDevice(context: Context, bank:String, partner: String, slug: String, launcher: ActivityResultLauncher<Intent>) {
        // A non-empty stored mpin selects DeviceBindingActivity, otherwise
        // DeviceBindingWaitingActivity; both screens receive the same partner and slug extras.
        if (sharedPreferenceManager.get("mpin", "") != "") {
            val devideBindingIntent =
                Intent(context, DeviceBindingActivity::class.java)
            devideBindingIntent.putExtra("partner", partner)
            devideBindingIntent.putExtra("slug", slug)
            launcher.launch(devideBindingIntent)
        } else {
            println("bank $bank")
            val intent =
                Intent(context, DeviceBindingWaitingActivity::class.java)
            intent.putExtra("partner", partner)
            intent.putExtra("slug", slug)
            launcher.launch(intent)
        }
    }
    /**
     * Clearing the three mpin values means a later bindDevice finds no mpin and routes to the
     * waiting screen; this launch passes only partner, with no slug.
     */
    fun unbindDevice(context: Context, partner: String, launcher: ActivityResultLauncher<Intent>) {
        sharedPreferenceManager = SharedPreferenceManager(context)
        sharedPreferenceManager.removeSpecificValueFromSharedPreferences("mpin")
        sharedPreferenceManager.removeSpecificValueFromSharedPreferences("mpin_time")
        sharedPreferenceManager.removeSpecificValueFromSharedPreferences("mpin_disabled_time")

        val devideBindingIntent =
            Intent(context, DeviceBindingWaitingActivity::class.java)
        devideBindingIntent.putExtra("partner", partner)
        launcher.launch(devideBindingIntent)

    }
    /*
    ----------------------------------------------------------------------
    open
    ----------------------------------------------------------------------
     */
    fun open(
        context: Context,
        token: String,
        module: String,
        launcher: ActivityResultLauncher<Intent>
    ) {
        // Both stay empty unless module contains "banking"; then both get the segment after
        // "banking/", so "banking/abc/saving" becomes "abc/saving" and then "abc". If "banking/"
        // itself is absent, substringAfter returns the whole module and its first segment is used.
        var partner = ""
        var bank = ""
        if (module.contains("banking")) {
            bank = module.substringAfter("banking/")
                .substringBefore("/") // path segment right after "banking/"
            partner = bank
        }
        // Any non-null login response counts as success here, whatever its content.
        login(context, token) { loginResponse ->
            println("loginResponse $loginResponse")
            if (loginResponse != null) {
                checkDeviceBinding(context, bank, partner, module, launcher)
            } else {
                LibraryHelper.showError(context)
            }

        }


    }

    /*
    ----------------------------------------------------------------------
    checkDeviceBinding
    ----------------------------------------------------------------------
     */
    private fun checkDeviceBinding(
        context: Context,
        bank: String,
        partner: String,
        slug: String,
        launcher: ActivityResultLauncher<Intent>
    ) {
        // With binding on, the onboarding step for bank decides: a path containing
        // /onboarding/success goes to bindDevice, while any other path or no path opens slug
        // directly. With binding off, a device session is registered first.
        if (LibraryConstants.deviceBindingEnabled) {
            val params = JSONObject()
            params.put("bank", bank)
            // A new Banking is built here rather than reading the banking property, so this step
            // does not depend on login having set it.
            Banking(context).Onboarding().getNextStep(params) { response ->
                if (response.has("path")) {
                    if (response.get("path")
                            .toString().contains("/onboarding/success")
                    ) {
                        bindDevice(context, bank, partner, slug, launcher)
                    } else {
                        open(context, slug, launcher)
                    }
                } else {
                    open(context, slug, launcher)
                }
            }

        } else {
            setupDeviceSession(context, partner, slug, launcher)
        }
    }

    /*
   ---------------------------------------------------
   Fragement
   ---------------------------------------------------
   To get fragment module, we only need to pass slug (path) as it doesnot opens an activty
    */
    fun getFragment(slug: String): Fragment {
        // The slug travels in the fragment arguments under "slug"; Android keeps a fragment's
        // arguments when it recreates the fragment.
        var bundle = Bundle();
        bundle.putString("slug", slug);
        val fragment = WebViewFragment()
        fragment.arguments = bundle;
        return fragment;
    }

    fun checkLogin(context: Context, callback: APICall.Callback) {
        sharedPreferenceManager = SharedPreferenceManager(context)
        // Loads the saved primary colour, or #350793 if none is saved, before any request is sent;
        // the value is cast to Int, matching the Int that setPrimaryColor saves.
        LibraryConstants.primaryColor = sharedPreferenceManager.get("primary_color", Color.parseColor("#350793")) as Int
        // Sends an empty body and passes the raw response straight to callback.
        APICall.callAPI(context, "GET", loggedIn, JSONObject(), callback)
    }

    fun handleDeepLink(context: Context, intent: Intent, launcher: ActivityResultLauncher<Intent>) {
        DeepLinkService.handleDeepLinkFromIntent(context, intent, launcher)
    }

    /**
     * The response is discarded, so the caller gets no signal of success or failure.
     */
    fun sendFirebaseTokenToServer(context: Context, deviceId: String, token: String) {
        val requestBody = JSONObject()
        requestBody.put("device_id", deviceId)
        requestBody.put("token", token)
        APICall.callAPI(context, "POST", updateFirebaseId, requestBody) { _ ->

        }
    }

    /**
     * The default of 0 makes an absent setting count as developer mode off.
     */
    fun isDevMode(context: Context): Boolean {
        return Settings.Global.getInt(
            context.contentResolver,
            Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0
        ) != 0
    }

    /*
    ---------------------------------------------------
    Get Theme
    ---------------------------------------------------
    To get theme
     */
    private fun getTheme(context: Context, callback: APICall.Callback) {
        APICall.callAPI(context, "GET", themes, JSONObject(), callback)
    }

    /**
     * Turns "r g b" into a colour: "53 7 147" gives #350793. Fewer than three parts or non-numeric
     * parts throw, and login catches that. The colour is kept in LibraryConstants and saved so
     * that checkLogin can reload it later.
     */
    private fun setPrimaryColor(rgb: String) {
        val splitValues = rgb.split(" ")
        val r = splitValues[0].toInt()
        val g = splitValues[1].toInt()
        val b = splitValues[2].toInt()
        val hex = String.format("#%02x%02x%02x", r, g, b)
        LibraryConstants.primaryColor = Color.parseColor(hex)
        sharedPreferenceManager.addDetailToSharedPreferences("primary_color", LibraryConstants.primaryColor)

    }

    /**
     * Parses the same way as setPrimaryColor but stores the result as the secondary colour.
     */
    private fun setSecondaryColor(rgb: String) {
        val splitValues = rgb.split(" ")
        val r = splitValues[0].toInt()
        val g = splitValues[1].toInt()
        val b = splitValues[2].toInt()
        val hex = String.format("#%02x%02x%02x", r, g, b)
        LibraryConstants.secondaryColor = Color.parseColor(hex)
        sharedPreferenceManager.addDetailToSharedPreferences("secondary_color", LibraryConstants.secondaryColor)

    }
    /**
     * Sends only the logout request; the stored mpin and colour values stay in place.
     */
    fun logout(context: Context, callback: APICall.Callback){
        APICall.callAPI(context, "GET", ServiceNames.LOGOUT, JSONObject(), callback)
    }
    /**************************************
     *
     * setupDeviceSession registers a device session for the partner, then opens the slug
     *
     * ************************************/
    private fun setupDeviceSession(
        context: Context,
        partner: String,
        slug: String,
        launcher: ActivityResultLauncher<Intent>
    ) {
        // partner goes into the URL query, and the device details go into the request body.
        val queryParams = JSONObject()
        queryParams.put("partner", partner)
        val parameterObject = JSONObject()
        parameterObject.put("manufacturer", Build.MANUFACTURER)
        parameterObject.put("model", Build.MODEL)
        // ANDROID_ID is sent to the server as device_uuid.
        @SuppressLint("HardwareIds") val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        parameterObject.put("device_uuid", deviceId)
        parameterObject.put("os", "Android")
        parameterObject.put("app_version", BuildConfig.SDK_VERSION)
        parameterObject.put("os_version", Build.VERSION.RELEASE)
        println(parameterObject)
        APICall.callAPI(
            context,
            "POST",
            LibraryHelper.createUrlWithParams(ServiceNames.DEVICE_SESSION, queryParams),
            parameterObject
        ) { response ->
            println("setupDeviceSession $response")
            try {
                // A null or empty response shows the error screen; any other response opens slug,
                // whatever its code.
                if (
                    response != null &&
                    response.length() > 0
                ) {
                    if (!response.has("code") || response.get("code") != "DEVICE_BINDED_SESSION_FAILURE") {
                        open(context, slug, launcher)
                    } else {
                        open(context, slug, launcher)

                    }
                } else {
                    LibraryHelper.showError(context)
                }
            } catch (e: Exception) {
                // An exception while handling the response also ends in the error screen.
                e.printStackTrace()
                LibraryHelper.showError(context)
            }
        }
    }
    /**
     * Passes every argument, nullable ones included, unchanged to APICall.callAPI.
     */
    fun publicApi(context: Context?, method: String?, url: String?, payload: JSONObject?, callback: APICall.Callback?) {
        APICall.callAPI(context, method, url, payload, callback)
    }

        /**
         * Logs in with a token for hosts that drive their own UI. On USER_LOGIN_SUCCESS it also
         * registers a device session and returns the login JSON with that result under "device";
         * any other code returns the login JSON unchanged. Unlike login, it applies no colours and
         * sets no banking.
         */
        fun sdkLogin(
        context: Context,
        token: String,
        partner: String,
        callback: APICall.Callback
    ) {
        try {
            // Build request for login endpoint (userToken uses host + /api/user/token)
            val loginRequest = JSONObject()
            loginRequest.put("token", token)

            APICall.callAPI(context, "POST", userToken, loginRequest) { loginResponse ->
                // Ensure we have a JSONObject to return
                val out = loginResponse ?: JSONObject()

                // Try to validate the response code
                val code = out.optString("code", "")
                // Because optString defaults to "", a response with no code falls to the else
                // branch.
                if (code == "USER_LOGIN_SUCCESS") {
                    // Now call device session endpoint and include its response in the returned login payload
                    val device_session_parameter = JSONObject()
                    device_session_parameter.put("partner", partner)

                    val device_session_payload = JSONObject()
                    device_session_payload.put("manufacturer", Build.MANUFACTURER)
                    device_session_payload.put("model", Build.MODEL)
                    @SuppressLint("HardwareIds")
                    val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                    device_session_payload.put("device_uuid", deviceId)
                    device_session_payload.put("os", "Android")
                    device_session_payload.put("app_version", BuildConfig.SDK_VERSION)
                    device_session_payload.put("os_version", Build.VERSION.RELEASE)

                    APICall.callAPI(
                        context,
                        "POST",
                        LibraryHelper.createUrlWithParams(ServiceNames.DEVICE_SESSION, device_session_parameter),
                        device_session_payload
                    ) { deviceResponse ->
                        try {
                            // A null device response is replaced by a failure object, so after a
                            // successful login the returned JSON always carries a device entry.
                            out.put("device", deviceResponse ?: JSONObject().put("success", false).put("message", "device session null"))
                        } catch (e: Exception) {
                            out.put("device", JSONObject().put("success", false).put("message", e.message ?: "device session error"))
                        }
                        callback.onResult(out)
                    }
                } else {
                    // Return login response with any available code/info so caller can inspect
                    callback.onResult(out)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Exceptions thrown while building or sending the first request are reported in the
            // same success/message shape used for the device result.
            callback.onResult(JSONObject().put("success", false).put("message", "sdkLogin failed: ${e.message}"))
        }
    }
}
