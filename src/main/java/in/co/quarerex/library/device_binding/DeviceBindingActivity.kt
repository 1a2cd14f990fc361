/*
 * Gates entry to the library behind a 4-digit MPIN or a biometric prompt, then registers the
 * device with the backend before opening the library screen. When an MPIN is stored, onCreate asks
 * the server for its time; otherwise it switches the screen to MPIN setup. The continue button
 * then drives a small state machine, keyed on pinEntries and resetPinFlow, that sets up, checks or
 * changes the PIN. Every successful path ends in setupDeviceSession, whose success response opens
 * LibraryOpenerActivity through launcher, and that activity's result code is passed back as this
 * activity's own result. The stored MPIN, its save time and any lock-out time are kept in
 * SharedPreferenceManager under "mpin", "mpin_time" and "mpin_disabled_time".
 */
package `in`.co.quarerex.library.device_binding

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetDialog

import `in`.co.quarerex.library.BuildConfig
import `in`.co.quarerex.library.LibraryOpenerActivity
import `in`.co.quarerex.library.PartnerLibrarySingleton
import `in`.co.quarerex.library.R
import `in`.co.quarerex.library.databinding.ActivityDeviceBindingBinding
import `in`.co.quarerex.library.helper.APICall
import `in`.co.quarerex.library.helper.LibraryHelper
import `in`.co.quarerex.library.helper.LibraryResult
import `in`.co.quarerex.library.helper.ServiceNames
import `in`.co.quarerex.library.helper.global.LibraryConstants
import `in`.co.quarerex.library.helper.global.SharedPreferenceManager

import org.json.JSONObject

class DeviceBindingActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDeviceBindingBinding
    /**
     * Counts accepted four-digit submissions in the current flow. The continue handler reads it as
     * the step number (1, 2 or 3), and several paths set it back to 0 or 1 to restart or repeat a
     * step.
     */
    private var pinEntries = 0
    /**
     * Holds the first PIN typed in a flow, which is compared against the stored value or against
     * the re-entry. In the change flow the second submission overwrites it with the new PIN.
     */
    private var mPIN = ""
    private lateinit var sharedPreferenceManager: SharedPreferenceManager
    private lateinit var noSimBottomSheetDialog:BottomSheetDialog
    private lateinit var biometricPrompt: BiometricPrompt
    /**
     * Set only by resetPin, once the stored MPIN is at least 90 days old by server time. It
     * switches the continue handler to the old-PIN, new-PIN, re-enter sequence.
     */
    private var resetPinFlow = false
    /**
     * Failed login attempts in this activity instance; the third failure locks the digit fields
     * through disablePin.
     */
    private var wrongPinCount = 0
    private lateinit var partner: String
    private lateinit var slug: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPreferenceManager = SharedPreferenceManager(this)
        binding = ActivityDeviceBindingBinding.inflate(layoutInflater)
        // A missing extra becomes the literal string "null", because toString is called on a
        // nullable String, so partner and slug are never null afterwards.
        partner = (intent.getStringExtra("partner") as String?).toString()
        slug = (intent.getStringExtra("slug") as String?).toString()

        // A back press reports RESULT_BACK_REDIRECT to the caller and closes this screen instead
        // of the default back handling.
        onBackPressedDispatcher.addCallback(onBackPressedCallback)

        binding.continueButtonLabel.setBackgroundColor(LibraryConstants.secondaryColor)
        binding.changePinText.setTextColor(LibraryConstants.secondaryColor)
        // An empty stored MPIN means none has been set up, so the setup texts are shown and
        // biometric login and forgot-PIN are hidden. Otherwise the login texts are chosen only
        // after the server time arrives.
        if (sharedPreferenceManager.get("mpin","") != "") {
            getServerTime()
        } else {
            binding.title.setText("Setup MPIN")
            binding.subtitle.setText("Add a 4 digit pin to setup secure login")
            binding.orLayout.visibility = View.GONE
            binding.biometricLoginLayout.visibility = View.GONE
            binding.forgotPinLayout.visibility = View.INVISIBLE
        }

        // The change-PIN link hands unbinding to the singleton, together with this activity's
        // launcher, and then closes this screen.
        binding.changePinText.setOnClickListener {
            PartnerLibrarySingleton.getInstance().unbindDevice(this@DeviceBindingActivity,partner, launcher)
            finish()
        }

        // Runs after the branch above and can only hide the biometric option, never show it.
        checkBiometricAvailability()

        // The content view has to be set before the findViewById below, which looks in this
        // layout.
        setContentView(binding.root)
        noSimBottomSheetDialog = BottomSheetDialog(this@DeviceBindingActivity, R.style.SpenseBottomSheetDialog)
        val noSimBottomSheetLayout = findViewById<LinearLayout>(R.id.noSimBottomSheetContainer);
        noSimBottomSheetDialog.setContentView(
            LayoutInflater.from(applicationContext).inflate(
                R.layout.no_sim_layout,
                noSimBottomSheetLayout
            )
        )

        // Not cancelable, so the no-SIM sheet can only be left through its button, which ends the
        // activity with RESULT_EXPECTATION_FAILED.
        noSimBottomSheetDialog.setCancelable(false);

        val continueButton =
            noSimBottomSheetDialog.findViewById<CardView>(R.id.back_button);
        continueButton!!.setOnClickListener {
            noSimBottomSheetDialog.dismiss()
            setResult(LibraryResult.RESULT_EXPECTATION_FAILED)
            finish()
        }

        binding.biometricLoginLayout.setOnClickListener {
            showBiometricPrompt()
        }

        noSimBottomSheetDialog.findViewById<TextView>(R.id.continue_button_label)!!
            .setBackgroundColor(LibraryConstants.secondaryColor)

        // Runs after the sheet has been built, because loadSIMInfo may show it.
        loadSIMInfo()
        setupUI()
    }



    /**
     * Shows the blocking no-SIM sheet when the platform reports no active subscription.
     */
    private fun loadSIMInfo() {
        val subscriptionManager =
            getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Without READ_PHONE_STATE the SIM check is skipped and the flow goes on as if a SIM
            // were present.
            return
        }
        val subscriptionInfoList: List<SubscriptionInfo?>? =
            subscriptionManager.activeSubscriptionInfoList

        // Some platform versions return null instead of an empty list when no SIM is active
        if (subscriptionInfoList.isNullOrEmpty()) {
            noSimBottomSheetDialog.show()
        }
    }


    private fun setupUI() {
        configureInputInteractions()
        configureClickBehaviour()
    }

    /**
     * Restores the setup prompt and focuses the first digit once a setup attempt has finished.
     */
    private fun resetUI() {
        binding.title.setText("Setup MPIN")
        binding.subtitle.setText("Add a 4 digit pin to setup secure login")
        binding.pinDigit1.requestFocus()
    }

    private fun resetChangePinUI() {
        binding.title.setText("Setup MPIN")
        binding.subtitle.setText("Add a 4 digit pin to setup secure login")
        binding.pinDigit1.requestFocus()
    }

    /**
     * Each tap with all four fields filled counts as one submission. The incremented pinEntries
     * selects the step, and the fields are cleared afterwards.
     */
    private fun configureClickBehaviour() {
        binding.continueButton.setOnClickListener {
            // A partly filled entry is ignored entirely: the counter does not change and the
            // fields keep their digits.
            if (binding.pinDigit1.text != null && binding.pinDigit2.text != null &&
                binding.pinDigit3.text != null && binding.pinDigit4.text != null && binding.pinDigit1.text!!.isNotEmpty()
                && binding.pinDigit2.text!!.isNotEmpty()
                && binding.pinDigit3.text!!.isNotEmpty()
                && binding.pinDigit4.text!!.isNotEmpty()
            ) {
                // Change flow example: the correct old PIN 1234 makes this 1 and asks for a new
                // PIN, the new PIN 5678 makes it 2 and asks for re-entry, and 5678 again makes it
                // 3, which saves the PIN and binds the device. First setup uses only steps 1 and
                // 2. Login uses step 1, where verifyPin sets the counter back to 0.
                pinEntries++
                when (pinEntries) {
                    1 -> {
                        if(resetPinFlow) {
                            mPIN =
                                "" + binding.pinDigit1.text + binding.pinDigit2.text + binding.pinDigit3.text + binding.pinDigit4.text
                            if (sharedPreferenceManager.get("mpin","") == mPIN) {
                                binding.title.setText("Enter new MPIN")
                                binding.subtitle.setText("Enter a 4 digit pin to setup secure login")
                                binding.pinDigit1.requestFocus()
                            } else {
                                // A wrong old PIN restarts the change flow at step 1 and does not
                                // count toward the lock-out.
                                pinEntries = 0
                                LibraryHelper.showMessage(this,"Wrong PIN")
                            }
                        } else {
                            mPIN =
                                "" + binding.pinDigit1.text + binding.pinDigit2.text + binding.pinDigit3.text + binding.pinDigit4.text
                            // With no stored PIN this is the first of two setup entries; otherwise
                            // the submission is a login attempt.
                            if (sharedPreferenceManager.get("mpin","") == "") {
                                binding.title.setText("Re-enter MPIN")
                                binding.subtitle.setText("Re-enter the 4 digit pin to setup secure login")
                                binding.pinDigit1.requestFocus()
                            } else {
                                verifyPin()
                            }
                        }
                    }

                    2 -> {

                        if(resetPinFlow) {
                            mPIN =
                                "" + binding.pinDigit1.text + binding.pinDigit2.text + binding.pinDigit3.text + binding.pinDigit4.text
                            if (sharedPreferenceManager.get("mpin","") == mPIN) {
                                // Entering the old PIN as the new one keeps the counter at 1, so
                                // the next submission is again treated as the choice of a new PIN.
                                pinEntries = 1
                                binding.title.setText("Re-enter new MPIN")
                                binding.subtitle.setText("Re-enter the 4 digit pin to setup secure login")
                                binding.pinDigit1.requestFocus()
                                LibraryHelper.showMessage(this,"New pin can't be same as the old pin")
                            } else {
                                // The new PIN differs from the old one; mPIN now holds it for the
                                // comparison at step 3.
                                binding.title.setText("Re-enter MPIN")
                                binding.subtitle.setText("Re-enter the 4 digit pin to setup secure login")
                                binding.pinDigit1.requestFocus()
                            }
                        } else {
                            // Second setup entry: it is saved and the device bound only if it
                            // matches mPIN. resetUI then restores the setup prompt, which matters
                            // when the entries differed and setup starts over.
                            verifyReenteredPin()
                            resetUI()
                        }
                    }

                    3 -> {
                       // The third submission in the change flow confirms the new PIN held in
                       // mPIN.
                       verifyReenteredPin()
                       resetChangePinUI()
                    }
                }
                // Cleared after every counted submission so the next step starts from empty
                // fields.
                binding.pinDigit1.setText(null)
                binding.pinDigit2.setText(null)
                binding.pinDigit3.setText(null)
                binding.pinDigit4.setText(null)
            }
        }
    }

    /**
     * Compares the current four fields with mPIN. On a match it stores the PIN and the device's
     * current time as "mpin_time", which getServerTime later compares with the server's time for
     * the 90-day rule. The counter goes back to 0 either way, so a mismatch restarts the whole
     * setup or change sequence.
     */
    private fun verifyReenteredPin() {
        if (mPIN ==
            "" + binding.pinDigit1.text + binding.pinDigit2.text + binding.pinDigit3.text + binding.pinDigit4.text
        ) {
            sharedPreferenceManager.addDetailToSharedPreferences("mpin",mPIN)
            sharedPreferenceManager.addDetailToSharedPreferences("mpin_time",System.currentTimeMillis())
            setupDeviceSession()
        } else {
            LibraryHelper.showMessage(this,"Incorrect Pin")
        }
        pinEntries = 0
    }

    /**
     * Each text watcher gets its own field and the following one, and each key listener gets its
     * own field and the preceding one. The last field has no following field and the first has no
     * preceding field, so null is passed for those.
     */
    private fun configureInputInteractions() {
        binding.pinDigit1.addTextChangedListener(
            GenericTextWatcher(
                binding.pinDigit1,
                binding.pinDigit2
            )
        )
        binding.pinDigit2.addTextChangedListener(
            GenericTextWatcher(
                binding.pinDigit2,
                binding.pinDigit3
            )
        )
        binding.pinDigit3.addTextChangedListener(
            GenericTextWatcher(
                binding.pinDigit3,
                binding.pinDigit4
            )
        )
        binding.pinDigit4.addTextChangedListener(
            GenericTextWatcher(
                binding.pinDigit4,
                null
            )
        )

        binding.pinDigit1.setOnKeyListener(GenericKeyEvent(binding.pinDigit1, null))
        binding.pinDigit2.setOnKeyListener(GenericKeyEvent(binding.pinDigit2, binding.pinDigit1))
        binding.pinDigit3.setOnKeyListener(GenericKeyEvent(binding.pinDigit3, binding.pinDigit2))
        binding.pinDigit4.setOnKeyListener(GenericKeyEvent(binding.pinDigit4, binding.pinDigit3))
    }

    /**
     * Checks a login against the stored PIN; a match goes straight to device binding.
     */
    private fun verifyPin() {
        pinEntries = 0
        if (sharedPreferenceManager.get("mpin","") == mPIN) {
           setupDeviceSession()
        } else {
            // Example: the third mismatch in a row makes this 3, so no message is shown and the
            // fields are locked instead.
            wrongPinCount += 1
            if (wrongPinCount < 3) {
                LibraryHelper.showMessage(this,"Wrong PIN")
                binding.pinDigit1.requestFocus()
            } else {
                disablePin()
            }
        }
    }

    /**
     * Makes all four digit fields unfocusable and saves the device's current time as the start of
     * the lock-out, which getServerTime checks on later launches.
     */
    private fun disablePin() {
        binding.pinDigit1.setFocusable(false)
        binding.pinDigit2.setFocusable(false)
        binding.pinDigit3.setFocusable(false)
        binding.pinDigit4.setFocusable(false)
        sharedPreferenceManager.addDetailToSharedPreferences("mpin_disabled_time",System.currentTimeMillis())
        binding.pinDisabledText.visibility  = View.VISIBLE
    }

    /**
     * Shows the loader, hides the keyboard and starts LibraryOpenerActivity with slug through
     * launcher, so that activity's result becomes this activity's result.
     */
    private fun openSDK() {
        binding.loader.gifRelativeLayout.visibility = View.VISIBLE
        removeKeyboard(binding.rootLayout, this@DeviceBindingActivity)
        try {
            val myIntent = Intent(
                this@DeviceBindingActivity,
                LibraryOpenerActivity::class.java
            );
            myIntent.putExtra("slug", slug)
            launcher.launch(myIntent)
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Hides the soft keyboard for the layout's window and clears focus on the first EditText
     * passed, if there is one; any exception is only printed.
     */
    private fun removeKeyboard(
        mainLayout: ViewGroup,
        context: Context,
        vararg editTexts: EditText
    ) {
        mainLayout.let {
            try {
                val inputMethodManager =
                    context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager;
                inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0);
                if (editTexts.size != 0) editTexts[0].clearFocus();
            } catch (e: Exception) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Hides the biometric option unless BIOMETRIC_WEAK authentication is possible right now.
     */
    private fun checkBiometricAvailability() {
        val biometricManager = BiometricManager.from(this)
        if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) != BiometricManager.BIOMETRIC_SUCCESS) {
            binding.orLayout.visibility = View.GONE
            binding.biometricLoginLayout.visibility = View.GONE
        }
    }

    /**
     * A new prompt and callback are built on every tap. Success leads to the same device binding
     * as a correct PIN. Errors, including a tap on the "Use MPIN" negative button, are not handled
     * here.
     */
    private fun showBiometricPrompt() {
        // Create the PromptInfo object
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Use biometric for login")
            .setSubtitle("Use your biometric for an easy login to this app.")
            .setNegativeButtonText("Use MPIN")
            .setConfirmationRequired(true)
            .build()

        // Initialize the BiometricPrompt
        biometricPrompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    setupDeviceSession()
                }

                // Called when a biometric was read but not recognised; the prompt itself stays
                // open.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    LibraryHelper.showMessage(this@DeviceBindingActivity,"Authentication failed")
                }
            })

        // Show the prompt
        biometricPrompt.authenticate(promptInfo)
    }

    /**
     * POSTs the device description to DEVICE_SESSION, with partner as a URL parameter. Only the
     * response code DEVICE_BINDED_SESSION_SUCCESS opens the library; any other response shows its
     * "message".
     */
    private fun setupDeviceSession() {
        binding.loader.gifRelativeLayout.visibility = View.VISIBLE
        val params = JSONObject()
        params.put("partner", partner)
        val parameterObject = JSONObject()
        parameterObject.put("manufacturer", Build.MANUFACTURER)
        parameterObject.put("model", Build.MODEL)
        // ANDROID_ID is sent to the server as the device identifier.
        parameterObject.put("device_uuid", Settings.Secure.getString(
            contentResolver, Settings.Secure.ANDROID_ID))
        parameterObject.put("os","Android")
        parameterObject.put("app_version", BuildConfig.SDK_VERSION)
        parameterObject.put("os_version",Build.VERSION.RELEASE)
        System.out.println(parameterObject)
        APICall.callAPI(this@DeviceBindingActivity,"POST", LibraryHelper.createUrlWithParams(ServiceNames.DEVICE_SESSION,params),parameterObject){
            binding.loader.gifRelativeLayout.visibility = View.GONE
            System.out.println("setupDeviceSession "+ it)
            try {
                // A null or empty response leaves the user on this screen with the loader hidden.
                // Exceptions, such as a missing "message", are only printed.
                if(it != null && it.length()>0)
                    if (it.has("code") && it.get("code") ==
                        "DEVICE_BINDED_SESSION_SUCCESS"){
                        openSDK()
                    } else {
                        LibraryHelper.showMessage(this,it.get("message").toString())
                    }
            } catch (e: Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * Uses the server's time, not the device clock, to decide whether the PIN is older than 90
     * days and whether a lock-out is still in force.
     */
    private fun getServerTime() {
        binding.loader.gifRelativeLayout.visibility = View.VISIBLE
        APICall.callAPI(this@DeviceBindingActivity,"GET", ServiceNames.TIME,JSONObject()) { it ->
            if(it.has("time")) {
                val time = it.get("time") as Long
                val mPinTime = sharedPreferenceManager.get("mpin_time", 0L) as Long
                val timeDifference = time - mPinTime
                // 90 × 24 × 60 × 60 × 1000 = 7,776,000,000 ms. Example: if the PIN was saved at
                // time T and the server reports T + 8,000,000,000, the difference is over the
                // limit and resetPin starts the change flow. A missing "mpin_time" reads as 0,
                // which also leads to a reset.
                if(timeDifference >= 90 * 24 * 60 * 60 * 1000L) {
                    resetPin()
                } else {
                    binding.title.setText("Enter MPIN")
                    binding.subtitle.setText("Enter your 4 digit pin to login securely")
                }

                // A value of 0 means no lock-out has been recorded.
                if(sharedPreferenceManager.get("mpin_disabled_time",0L) != 0L) {
                    val mpinDisabledTime = sharedPreferenceManager.get("mpin_disabled_time", 0L) as Long
                    val disabledMpinTimeDifference = time - mpinDisabledTime
                    // 1,800,000 ms is 30 minutes. Within that window the fields stay locked; after
                    // it the record is removed and the notice hidden.
                    if (disabledMpinTimeDifference < 1800000L) {
                        disablePin()
                    } else {
                        sharedPreferenceManager.removeSpecificValueFromSharedPreferences("mpin_disabled_time")
                        binding.pinDisabledText.visibility = View.GONE
                    }
                }
            } else if (sharedPreferenceManager.get("mpin_disabled_time",0L) != 0L) {
                // Without the server's time a saved lock-out stays in force
                disablePin()
            }
            // The loader is hidden whether or not the response carried a time.
            binding.loader.gifRelativeLayout.visibility = View.GONE
        }
    }

    /**
     * Switches to the forced change flow. Biometric login is hidden so the old PIN has to be
     * typed, and the forgot-PIN link is shown.
     */
    private fun resetPin() {
        binding.title.setText("Enter old MPIN")
        binding.subtitle.setText("Your MPIN needs to be changed after 90 days")
        binding.orLayout.visibility = View.GONE
        binding.biometricLoginLayout.visibility = View.GONE
        binding.forgotPinLayout.visibility = View.VISIBLE
        resetPinFlow = true
    }

    /**
     * Created enabled, so it intercepts back presses as soon as it is added in onCreate.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            setResult(LibraryResult.RESULT_BACK_REDIRECT)
            finish()
        }
    }

    /**
     * Registered as a property initialiser so it exists before the activity starts, as the
     * Activity Result API requires. Any returned result code is passed on to this activity's
     * caller, and this screen closes.
     */
    private val launcher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        setResult(result.resultCode)
        finish()
    }
}
