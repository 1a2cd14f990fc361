/*
 * Binds this device to a partner account by sending an SMS from a chosen SIM and then polling the
 * server for the binding result. The continue button starts a chain: the phone-state and SMS
 * permissions are requested, then `loadSIMInfo` either shows the no-SIM sheet, starts binding at
 * once, or lets the user pick a SIM. `initiateDeviceBinding` posts the device details and gets
 * back a device id and auth code, and `sendSms` sends that code with sent and delivered reports
 * under a 15-second watchdog. A successful sent report starts `callGetDeviceBindingStatusInLoop`,
 * while failures go to `failDeviceBinding`. State passes between the steps through
 * `subscriptionInfoList`, `selectedSim`, `deviceId`, `deviceAuthCode`, `deviceBindingId`, `status`
 * and `smsTimeoutJob`, and the SMS receivers are live only between `onResume` and `onPause`.
 */
package `in`.co.quarerex.library.device_binding

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telephony.SmsManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.material.bottomsheet.BottomSheetDialog

import `in`.co.quarerex.library.BuildConfig
import `in`.co.quarerex.library.R
import `in`.co.quarerex.library.databinding.ActivityDeviceBindingWaitingBinding
import `in`.co.quarerex.library.helper.APICall
import `in`.co.quarerex.library.helper.LibraryHelper
import `in`.co.quarerex.library.helper.LibraryResult
import `in`.co.quarerex.library.helper.ServiceNames
import `in`.co.quarerex.library.helper.global.LibraryConstants
import `in`.co.quarerex.library.helper.global.SharedPreferenceManager

import java.util.UUID

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

class DeviceBindingWaitingActivity : AppCompatActivity() {
    private lateinit var binding: ActivityDeviceBindingWaitingBinding

    /**
     * Filled in `loadSIMInfo`. `showSimSelectionBottomSheet` and `sendSms` index into it, and both
     * are reached only after `loadSIMInfo` has assigned it.
     */
    private lateinit var subscriptionInfoList: List<SubscriptionInfo>

    private lateinit var noSimBottomSheetDialog: BottomSheetDialog

    private lateinit var simSelectionBottomSheetDialog: BottomSheetDialog

    private lateinit var sharedPreferenceManager: SharedPreferenceManager

    private lateinit var sim1Card: CardView
    private lateinit var sim2Card: CardView
    private lateinit var sim1Radio: ImageView
    private lateinit var sim2Radio: ImageView
    private lateinit var sim1Text: TextView
    private lateinit var sim2Text: TextView

    /**
     * An index into `subscriptionInfoList`, not a slot number. It stays 0 unless the user taps the
     * second card, so a single-SIM device always sends from entry 0.
     */
    private var selectedSim = 0

    /**
     * Set from the POST reply. `failDeviceBinding` sends this value, so a failure reported before
     * the reply arrives sends 0.
     */
    private var deviceId = 0
    /**
     * Server-issued code that `sendSms` places in the SMS body. It stays empty until the POST
     * succeeds.
     */
    private var deviceAuthCode = ""

    companion object{
        /**
         * These actions are shared by the PendingIntents in `sendSms` and the IntentFilters in
         * `onResume`. Both sides must use the same strings, or the reports never reach the
         * receivers.
         */
        private const val SENT = "SMS_SENT"
        private const val DELIVERED = "SMS_DELIVERED"
    }

    private lateinit var partner : String
    private lateinit var slug : String

    // Custom Back Button
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // Result code 307 is what the launching screen receives when the user backs out of
            // this one.
            setResult(LibraryResult.RESULT_BACK_REDIRECT)
            finish()
        }
    }

    /**
     * When the next screen returns, its result code is passed straight through as this activity's
     * result and this activity closes, so the caller sees one outcome for the whole chain.
     */
    private val deviceBindingLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        setResult(result.resultCode)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDeviceBindingWaitingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The callback is created enabled, so system back always runs the custom handler above.
        onBackPressedDispatcher.addCallback(onBackPressedCallback)

        // Calling `toString` on a missing extra gives the text "null" rather than failing, so
        // `partner` and `slug` are never null afterwards.
        partner = (intent.getStringExtra("partner") as String?).toString()
        slug = (intent.getStringExtra("slug") as String?).toString()

        sharedPreferenceManager = SharedPreferenceManager(this)

        // Both sheets are built up front so the SIM card views and click handlers exist before
        // `loadSIMInfo` can show either sheet.
        initializeBottomSheetDialogs()

        binding.continueButtonLabel.setBackgroundColor(LibraryConstants.secondaryColor);

        // This click is the only entry point into the permission and binding chain.
        binding.continueButton.setOnClickListener {
            requestReadPhoneStatePermission()
        }
    }

    private fun initializeBottomSheetDialogs() {

        // Bottom Sheet Dialogs
        noSimBottomSheetDialog = BottomSheetDialog(this, R.style.SpenseBottomSheetDialog)
        // The sheet layout is inflated with this container as its parent. If the lookup returns
        // null, it is inflated without a parent.
        val noSimBottomSheetLayout = findViewById<LinearLayout>(R.id.noSimBottomSheetContainer)
        noSimBottomSheetDialog.setContentView(
            LayoutInflater.from(applicationContext).inflate(
                R.layout.no_sim_layout,
                noSimBottomSheetLayout
            )
        )

        val noSimBottomSheetPositiveButtonLabel =
            noSimBottomSheetDialog.findViewById<TextView>(R.id.continue_button_label)!!
        noSimBottomSheetPositiveButtonLabel.setBackgroundColor(LibraryConstants.secondaryColor);

        var noSimBottomSheetPositiveButton =
            noSimBottomSheetDialog.findViewById<CardView>(R.id.back_button)!!
        // Leaving the no-SIM sheet closes the activity without setting a result.
        noSimBottomSheetPositiveButton.setOnClickListener {
            noSimBottomSheetDialog.dismiss()
            finish()
        }
        // The sheet cannot be cancelled, so its button, which ends the activity, is the only way
        // out.
        noSimBottomSheetDialog.setCancelable(false)


        simSelectionBottomSheetDialog =
            BottomSheetDialog(this, R.style.SpenseBottomSheetDialog)
        val simSelectionBottomSheetLayout =
            findViewById<LinearLayout>(R.id.simSelectionBottomSheetContainer)
        simSelectionBottomSheetDialog.setContentView(
            LayoutInflater.from(applicationContext).inflate(
                R.layout.sim_selection_bottom_sheet,
                simSelectionBottomSheetLayout
            )
        )

        // Each `!!` lookup throws during `onCreate` if the sheet layout lacks that id.
        sim1Card = simSelectionBottomSheetDialog.findViewById(R.id.sim_1_card)!!
        sim2Card = simSelectionBottomSheetDialog.findViewById(R.id.sim_2_card)!!
        sim1Radio = simSelectionBottomSheetDialog.findViewById(R.id.sim_1_radio)!!
        sim2Radio = simSelectionBottomSheetDialog.findViewById(R.id.sim_2_radio)!!
        sim1Text = simSelectionBottomSheetDialog.findViewById(R.id.sim_1_text)!!
        sim2Text = simSelectionBottomSheetDialog.findViewById(R.id.sim_2_text)!!

        setupRadioToggle()

        val simSelectionBottomSheetPositiveButtonLabel =
            simSelectionBottomSheetDialog.findViewById<TextView>(R.id.continue_button_label)!!
        simSelectionBottomSheetPositiveButtonLabel.setBackgroundColor(LibraryConstants.secondaryColor);

        var simSelectionBottomSheetPositiveButton =
            simSelectionBottomSheetDialog.findViewById<CardView>(R.id.continue_button)!!
        // Dismisses the sheet, shows the loader and starts binding with the current `selectedSim`.
        // If the user tapped no card, that is entry 0.
        simSelectionBottomSheetPositiveButton.setOnClickListener {
            simSelectionBottomSheetDialog.dismiss()
            binding.loader.gifRelativeLayout.visibility = View.VISIBLE
            initiateDeviceBinding()
        }

    }

    private fun setupRadioToggle() {
        // Each card sets its own radio checked and the other unchecked, so exactly one shows as
        // chosen, and stores its list index.
        sim1Card.setOnClickListener {
            sim1Radio.setImageResource(R.drawable.radio_checked)
            sim2Radio.setImageResource(R.drawable.radio_unchecked)
            selectedSim = 0
        }

        sim2Card.setOnClickListener {
            sim2Radio.setImageResource(R.drawable.radio_checked)
            sim1Radio.setImageResource(R.drawable.radio_unchecked)
            selectedSim = 1
        }

    }

    // Ask Read Phone State permission
    private fun requestReadPhoneStatePermission() {
        // If phone-state access is already granted, the flow goes straight on to the SMS
        // permission.
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            requestSmsPermission()
        } else {
            // The request is launched only when the system reports no rationale is due. Otherwise
            // only a message is shown and nothing is requested.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_PHONE_STATE)) {
                readPhoneStateRequestPermissionLauncher.launch(
                    arrayOf(
                        android.Manifest.permission.READ_PHONE_STATE
                    )
                )
            } else {
                LibraryHelper.showMessage(
                    this,
                    "Allow permission to read phone state to move ahead"
                )
            }
        }
    }

    /**
     * Registered as a property so registration happens while the activity is being constructed,
     * before it starts. A missing map entry counts as denied, and on denial the chain simply
     * stops.
     */
    private val readPhoneStateRequestPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            val hasPhoneStatePermission =
                permissions[android.Manifest.permission.READ_PHONE_STATE] ?: false

            if (hasPhoneStatePermission) {
                requestSmsPermission()
            }
        }

    /**
     * SIM loading starts only when SEND_SMS is already granted or is granted in the dialog.
     */
    private fun requestSmsPermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.SEND_SMS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            loadSIMInfo()
        } else {
            // When a rationale is due, nothing is shown or requested and the flow ends here.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.SEND_SMS)) {
                smsRequestPermissionLauncher.launch(
                    arrayOf(
                        android.Manifest.permission.SEND_SMS
                    )
                )
            }
        }
    }

    private val smsRequestPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            if (permissions.containsKey(android.Manifest.permission.SEND_SMS) &&
                permissions[android.Manifest.permission.SEND_SMS] == true
            ) {
                // SEND_SMS is granted, proceed with SMS functionality
                loadSIMInfo()
            }
        }


    /**
     * The lint suppression relies on the explicit READ_PHONE_STATE check below.
     */
    @SuppressLint("MissingPermission")
    private fun loadSIMInfo() {
        val subscriptionManager =
            getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager

        // Without the permission this returns silently, so no sheet or loader appears.
        if (ActivityCompat.checkSelfPermission(
                this,
                android.Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // Zero active subscriptions, or none reported (null), shows the no-SIM sheet. One starts
        // binding at once with `selectedSim` at 0. Two or more let the user pick.
        subscriptionInfoList = subscriptionManager.activeSubscriptionInfoList ?: emptyList()
        if (subscriptionInfoList.isEmpty()) {
            noSimBottomSheetDialog.show()
        } else if (subscriptionInfoList.size == 1) {
            binding.loader.gifRelativeLayout.visibility = View.VISIBLE
            initiateDeviceBinding()
        } else {
            showSimSelectionBottomSheet()
        }
    }

    /**
     * Only the first two subscriptions are offered. Labels add 1 to the zero-based slot, so slot 0
     * reads "SIM 1, <carrier>".
     */
    private fun showSimSelectionBottomSheet() {

        sim1Text.text =
            "SIM ${subscriptionInfoList[0].simSlotIndex + 1}, ${subscriptionInfoList[0].carrierName}"
        sim2Text.text =
            "SIM ${subscriptionInfoList[1].simSlotIndex + 1}, ${subscriptionInfoList[1].carrierName}"

        simSelectionBottomSheetDialog.show()
    }

    /**
     * POSTs the device details, and on a normal reply stores the device id and auth code and sends
     * the SMS.
     */
    private fun initiateDeviceBinding() {
        val params = JSONObject()
        params.put("partner", partner)

        val parameterObject = JSONObject()

        // A fresh id is made for each attempt. It is saved to shared preferences only after
        // polling reports SUCCESS.
        deviceBindingId = UUID.randomUUID().toString()
        parameterObject.put("device_binding_id", deviceBindingId)
        parameterObject.put("manufacturer", Build.MANUFACTURER)
        parameterObject.put("model", Build.MODEL)
        parameterObject.put(
            "device_uuid", Settings.Secure.getString(
                contentResolver,
                Settings.Secure.ANDROID_ID
            )
        )
        parameterObject.put("os", "Android")
        parameterObject.put("app_version", BuildConfig.SDK_VERSION)
        parameterObject.put("os_version", Build.VERSION.RELEASE)

        // `partner` travels in the URL query, while the device details go in the request body.
        val urlString = LibraryHelper.createUrlWithParams(ServiceNames.DEVICE_BIND, params)
        APICall.callAPI(
            this,
            "POST",
            urlString,
            parameterObject,
            object : APICall.Callback {
                override fun onResult(response: JSONObject) {
                    println(response)
                    try {
                        if (response != null && response.length() > 0) {
                            // Replies typed "danger" show their message to the user. The loader
                            // shown earlier stays visible in that case.
                            if (response.has("type") && response["type"] == "danger") {
                                LibraryHelper.showMessage(
                                    this@DeviceBindingWaitingActivity,
                                    response["message"].toString()
                                )
                            } else {
                                // These casts throw if the fields are missing or of another type.
                                // The catch below only prints the stack trace, and no SMS is sent.
                                deviceId = response["device_id"] as Int
                                deviceAuthCode = response["device_auth"] as String
                                sendSms()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }

    /**
     * Holds the pending watchdog; any sent or delivered report cancels it.
     */
    private var smsTimeoutJob: Job? = null

    private fun sendSms() {
        try {
            // From Android 12 the manager comes from the system service bound to the chosen
            // subscription. Older versions use the static per-subscription factory.
            val smsManager: SmsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                getSystemService(SmsManager::class.java)
                    .createForSubscriptionId(subscriptionInfoList[selectedSim].subscriptionId)
            } else {
                // For older versions, use the deprecated method
                @Suppress("DEPRECATION")
                SmsManager.getSmsManagerForSubscriptionId(subscriptionInfoList[selectedSim].subscriptionId)
            }

            // Both PendingIntents use request code 0, but their actions differ, so they remain
            // separate intents that target only this package.
            val sentPI: PendingIntent = PendingIntent.getBroadcast(
                this, 0, Intent(SENT).setPackage(packageName),
                PendingIntent.FLAG_IMMUTABLE
            )

            val deliveredPI: PendingIntent = PendingIntent.getBroadcast(
                this, 0, Intent(DELIVERED).setPackage(packageName),
                PendingIntent.FLAG_IMMUTABLE
            )

            // The body is a fixed prefix followed by `deviceAuthCode`. The PendingIntents route
            // the outcome to `sentReceiver` and `deliveredReceiver`.
            smsManager.sendTextMessage(
                "+910000000000",
                null,
                "CGFWT $deviceAuthCode",
                sentPI,
                deliveredPI
            )

            // Cancelling any earlier watchdog means repeated sends leave only one running.
            smsTimeoutJob?.cancel()

            // Treat the SMS as failed if no sent/delivered report arrives in time
            smsTimeoutJob = lifecycleScope.launch {
                delay(15_000)
                runOnUiThread {
                    LibraryHelper.showMessage(this@DeviceBindingWaitingActivity,"Failed to send SMS")
                    failDeviceBinding()
                }
            }

        } catch (ex: Exception) {
            // Errors from getting the manager or sending the message surface as a message. In that
            // case no watchdog is started.
            LibraryHelper.showMessage(this, ex.message.toString())
            ex.printStackTrace()
        }
    }

    /**
     * Every sent report cancels the watchdog. RESULT_OK starts polling; generic failure and every
     * other error code (no service, radio off, ...) delete the binding.
     */
    private val sentReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            println(resultCode)
            smsTimeoutJob?.cancel()
            when (resultCode) {
                RESULT_OK -> callGetDeviceBindingStatusInLoop()

                // Generic failure, no service, radio off and the other error codes
                else -> failDeviceBinding()
            }
        }
    }

    /**
     * Sends a DELETE for `deviceId`. The loader is hidden only when the reply reports a FAILURE
     * status.
     */
    private fun failDeviceBinding() {
        val params = JSONObject()
        params.put("partner", partner)

        val parameterObject = JSONObject()
        parameterObject.put("device_id", deviceId)

        val urlString = LibraryHelper.createUrlWithParams(ServiceNames.DEVICE_BIND, params)
        APICall.callAPI(this, "DELETE", urlString, parameterObject, object : APICall.Callback {
            override fun onResult(response: JSONObject) {
                println(response)
                if (response.length() > 0) {
                    if (response.has("device_binding_status") && response["device_binding_status"] == "FAILURE") {
                        binding.loader.gifRelativeLayout.visibility = View.GONE
                    }
                }
            }
        })
    }

    /**
     * Shared by all polls. Each polling loop starts it at PENDING.
     */
    internal var status: String = "PENDING"
    /**
     * Assigned in `initiateDeviceBinding`. It is read only after polling succeeds, which can
     * happen only after that POST has run.
     */
    private lateinit var deviceBindingId : String
    private fun callGetDeviceBindingStatusInLoop() {
        status = "PENDING"
        lifecycleScope.launch {
            // Six rounds of a 5-second delay add up to 30 s; the timeout leaves room for their
            // replies. If it fires, `withTimeoutOrNull` yields null.
            val result = withTimeoutOrNull(40_000) {
                repeat(6) {
                    delay(5_000)
                    // The request runs asynchronously. `status` is written in the callback, and the
                    // check below waits for that reply.
                    val answered = CompletableDeferred<Unit>()
                    getDeviceBindingStatus { response ->
                        println(response)
                        if (response.has("type") && response["type"] == "danger") {
                            status = "FAILURE"
                        } else {
                            if (response.has("status")) {
                                status = response["status"] as String
                            }
                        }
                        answered.complete(Unit)
                    }
                    answered.await()
                    // A terminal state ends the loop early: SUCCESS gives true and FAILURE gives
                    // false.
                    if (status == "SUCCESS" || status == "FAILURE") {
                        return@withTimeoutOrNull (status == "SUCCESS")
                    }
                }
                // Finishing all six rounds without a terminal state counts as failure.
                false
            }

            // A null result, meaning the timeout fired, is a failure too.
            if (result != true) {
                failDeviceBinding()
            } else {
                // The binding id is persisted only on success, before moving to the next screen.
                sharedPreferenceManager.addDetailToSharedPreferences("device_binding_id", deviceBindingId)
                navigateToSetMPIN()
            }
        }
    }

    /**
     * Sends a GET with an empty body. The caller's callback interprets the JSON reply.
     */
    internal fun getDeviceBindingStatus(callback: APICall.Callback) {
        val params = JSONObject()
        params.put("partner", partner)

        val urlString = LibraryHelper.createUrlWithParams(ServiceNames.DEVICE_BIND, params)

        APICall.callAPI(this, "GET", urlString, JSONObject(), callback)
    }

    /**
     * Delivery reports also cancel the watchdog. RESULT_OK only logs, while RESULT_CANCELED
     * deletes the binding.
     */
    private val deliveredReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            println(resultCode)
            smsTimeoutJob?.cancel()
            when (resultCode) {
                RESULT_OK -> println("SMS Delivered")

                RESULT_CANCELED -> failDeviceBinding()
            }
        }
    }

    /**
     * Registered on every resume and removed in `onPause`, so the pair stays balanced. Reports
     * that arrive while the activity is paused are not received.
     */
    override fun onResume() {
        super.onResume()
        // From Android 13 the framework method takes the export flag directly. Older versions go
        // through ContextCompat with the same not-exported setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                sentReceiver,
                IntentFilter(SENT),
                RECEIVER_NOT_EXPORTED
            )
            registerReceiver(
                deliveredReceiver,
                IntentFilter(DELIVERED),
                RECEIVER_NOT_EXPORTED
            )
        } else {
            ContextCompat.registerReceiver(
                this,
                sentReceiver,
                IntentFilter(SENT),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            ContextCompat.registerReceiver(
                this,
                deliveredReceiver,
                IntentFilter(DELIVERED),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
    }

    /**
     * Removes the receivers added in `onResume`. Unregistering a receiver that was never
     * registered would throw, which this pairing avoids.
     */
    override fun onPause() {
        super.onPause()
        unregisterReceiver(sentReceiver)
        unregisterReceiver(deliveredReceiver)
    }

    /**
     * Passes `partner` and `slug` on. The result comes back through `deviceBindingLauncher`.
     */
    private fun navigateToSetMPIN(){
        val intent = Intent(this@DeviceBindingWaitingActivity, DeviceBindingActivity::class.java)
        intent.putExtra("partner", partner)
        intent.putExtra("slug", slug)
        deviceBindingLauncher.launch(intent)
    }
}
