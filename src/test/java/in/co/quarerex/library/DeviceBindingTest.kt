/*
 * Drives the device-binding waiting screen and the MPIN screen under Robolectric against
 * TestServer. setUp clears the server and the static SmsManager cache, grants phone-state and SMS
 * permissions, and routes the bind, session and time endpoints. Helpers fake SIM subscriptions,
 * build either screen with partner "abc" and a slug, and find which SmsManager sent text. They
 * also deliver the SMS_SENT broadcast with a chosen result code and pump the looper until a
 * condition holds. Tests combine these into full flows: SMS send, status polling, deleting a
 * binding on failure, and setting, entering, locking and changing the MPIN.
 */
package `in`.co.quarerex.library

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.telephony.SmsManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import `in`.co.quarerex.library.TestServer.answer
import `in`.co.quarerex.library.TestServer.sentTo
import `in`.co.quarerex.library.TestServer.waitFor
import `in`.co.quarerex.library.device_binding.DeviceBindingActivity
import `in`.co.quarerex.library.device_binding.DeviceBindingWaitingActivity
import `in`.co.quarerex.library.helper.LibraryResult
import `in`.co.quarerex.library.helper.global.SharedPreferenceManager
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DeviceBindingTest {
    private val context = RuntimeEnvironment.getApplication()
    private val preferences get() = SharedPreferenceManager(context)
    /**
     * Reads SmsManager's static per-subscription instance map by reflection. sentSms looks only
     * through the managers in this map, so clearing it isolates one send from the next.
     */
    private val smsManagers = SmsManager::class.java.getDeclaredField("sSubInstances")
        .apply { isAccessible = true }.get(null) as MutableMap<*, *>

    @Before
    fun setUp() {
        TestServer.reset()
        // The map is static and outlives a test, so it is emptied before each one.
        smsManagers.clear()
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS)
        // One route serves three methods. POST creates the binding with device_id 5 and
        // device_auth "XY12", GET is the status poll answering SUCCESS, and any other method, such
        // as DELETE, gets a FAILURE body.
        TestServer.routes["/api/device/abc/bind"] = {
            when (it.method) {
                "POST" -> MockResponse().setBody("""{"device_id":5,"device_auth":"XY12"}""")
                "GET" -> MockResponse().setBody("""{"status":"SUCCESS"}""")
                else -> MockResponse().setBody("""{"device_binding_status":"FAILURE"}""")
            }
        }
        answer("/api/device/abc/session", """{"code":"DEVICE_BINDED_SESSION_SUCCESS"}""")
        // The time answer is taken when setUp runs, so MPIN lock checks measure against the
        // current clock.
        answer("/api/global/time", """{"time":${System.currentTimeMillis()}}""")
    }

    private fun sims(vararg carriers: String) {
        // Each carrier gets subscription id 10 plus its slot. ("Jio", "Airtel") gives ids 10 and
        // 11 in slots 0 and 1; those are the ids asserted as the sending subscription.
        shadowOf(context.getSystemService(android.telephony.SubscriptionManager::class.java))
            .setActiveSubscriptionInfoList(carriers.mapIndexed { slot, carrier ->
                SubscriptionInfoBuilder.newBuilder().setId(10 + slot).setSimSlotIndex(slot).setCarrierName(carrier).buildSubscriptionInfo()
            })
    }

    /**
     * Partner "abc" is what puts the calls under /api/device/abc/..., and the slug is expected to
     * be carried through to later screens.
     */
    private fun intent(type: Class<out Activity>) =
        Intent(context, type).putExtra("partner", "abc").putExtra("slug", "/banking/abc/saving")

    private fun waiting() = Robolectric.buildActivity(DeviceBindingWaitingActivity::class.java, intent(DeviceBindingWaitingActivity::class.java)).setup().get()

    private fun mpin() = Robolectric.buildActivity(DeviceBindingActivity::class.java, intent(DeviceBindingActivity::class.java)).setup().get()

    /** The SMS sent, with the subscription it was sent from. */
    private fun sentSms() = smsManagers.values.map { it as SmsManager }
        .firstNotNullOfOrNull { manager -> shadowOf(manager).lastSentTextMessageParams?.let { manager.subscriptionId to it } }

    /**
     * The initial result code of the ordered broadcast is what a receiver reads as the send
     * outcome. setPackage keeps the broadcast inside the app, and idle() delivers it before
     * returning.
     */
    private fun report(activity: Activity, action: String, code: Int) {
        activity.sendOrderedBroadcast(Intent(action).setPackage(activity.packageName), null, null, null, code, null, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Continue, the SMS goes out, then the status polls run until done. */
    private fun sendAndPollUntil(activity: Activity, done: () -> Boolean) {
        activity.findViewById<View>(R.id.continue_button).performClick()
        // The SMS goes out only after the bind POST returns on a background thread, so this polls
        // instead of idling once.
        waitFor { sentSms() != null }
        report(activity, "SMS_SENT", Activity.RESULT_OK)
        waitFor {
            // Each check advances the main looper's clock 250 ms, so delayed status polls fire
            // without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            done()
        }
    }

    /** The status polls answer with the given status; the other binding calls as set up. */
    private fun answerPolls(status: () -> String) {
        // Keeps the existing handler so POST and DELETE still get their set-up answers; only GET
        // is overridden.
        val other = TestServer.routes["/api/device/abc/bind"]!!
        TestServer.routes["/api/device/abc/bind"] = {
            if (it.method == "GET") MockResponse().setBody("""{"status":"${status()}"}""") else other(it)
        }
    }

    /**
     * Null when the screen has no toast_message view.
     */
    private fun Activity.message() = findViewById<TextView>(R.id.toast_message)?.text?.toString()

    private fun DeviceBindingActivity.enter(pin: String) {
        // Needs at least four characters in pin: box i gets pin[i].
        listOf(R.id.pin_digit_1, R.id.pin_digit_2, R.id.pin_digit_3, R.id.pin_digit_4)
            .forEachIndexed { i, id -> findViewById<EditText>(id).setText(pin[i].toString()) }
        findViewById<View>(R.id.continue_button).performClick()
        // Runs the work the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun oneSimBindsBySmsAndPollsUntilSuccess() {
        sims("Jio")
        val activity = waiting()
        var started: Intent? = null
        // nextStartedActivity removes the intent from Robolectric's queue, so it is kept in
        // started for the asserts below.
        sendAndPollUntil(activity) { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        val (subscription, sms) = sentSms()!!
        assertEquals(10, subscription)
        assertEquals("CGFWT XY12", sms.text)
        val bind = JSONObject(sentTo("/api/device/abc/bind")!!.body)
        assertEquals("uuid-1", bind.getString("device_uuid"))
        assertEquals(DeviceBindingActivity::class.java.name, started!!.component!!.className)
        assertEquals("abc", started!!.getStringExtra("partner"))
        assertEquals("/banking/abc/saving", started!!.getStringExtra("slug"))
        assertEquals(bind.getString("device_binding_id"), preferences.get("device_binding_id", ""))
    }

    @Test
    fun aFailedSmsDeletesTheBindingAndADangerAnswerIsShown() {
        sims("Jio")
        var activity = waiting()
        activity.findViewById<View>(R.id.continue_button).performClick()
        waitFor { sentSms() != null }
        report(activity, "SMS_SENT", SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        waitFor { TestServer.sent.any { it.method == "DELETE" } }
        assertEquals(5, JSONObject(TestServer.sent.first { it.method == "DELETE" }.body).getInt("device_id"))
        // Clearing lets the next waitFor see only the retry's SMS, not the first one.
        smsManagers.clear()
        activity.findViewById<View>(R.id.continue_button).performClick()
        waitFor { sentSms() != null }
        report(activity, "SMS_SENT", SmsManager.RESULT_ERROR_NO_SERVICE)
        waitFor { TestServer.sent.count { it.method == "DELETE" } == 2 }

        smsManagers.clear()
        // This plain answer replaces the method-split route, so every bind call now gets the
        // danger body.
        answer("/api/device/abc/bind", """{"type":"danger","message":"Device already bound"}""")
        activity = waiting()
        activity.findViewById<View>(R.id.continue_button).performClick()
        waitFor { activity.message() != null }
        assertEquals("Device already bound", activity.message())
        // Null because the managers were cleared just above and no new send happened.
        assertNull(sentSms())
    }

    @Test
    fun twoSimsOfferAChoiceNoneShowsTheNoSimSheetAndBackGives307() {
        sims("Jio", "Airtel")
        var activity = waiting()
        activity.findViewById<View>(R.id.continue_button).performClick()
        // No waitFor here: with two SIMs the sheet appears within the click itself.
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(sheet.isShowing)
        assertEquals("SIM 1, Jio", sheet.findViewById<TextView>(R.id.sim_1_text)!!.text.toString())
        assertEquals("SIM 2, Airtel", sheet.findViewById<TextView>(R.id.sim_2_text)!!.text.toString())
        sheet.findViewById<View>(R.id.sim_2_card)!!.performClick()
        sheet.findViewById<View>(R.id.continue_button)!!.performClick()
        waitFor { sentSms() != null }
        // The second card is slot 1, so its id is 10 + 1 = 11.
        assertEquals(11, sentSms()!!.first)

        sims()
        activity = waiting()
        activity.findViewById<View>(R.id.continue_button).performClick()
        val noSim = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(noSim.isShowing)
        assertTrue(noSim.findViewById<View>(R.id.back_button) != null)
        // A null subscription list must also end in a shown dialog, just like the empty list from
        // sims().
        shadowOf(context.getSystemService(android.telephony.SubscriptionManager::class.java)).setActiveSubscriptionInfoList(null)
        waiting().findViewById<View>(R.id.continue_button).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        activity = waiting()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(LibraryResult.RESULT_BACK_REDIRECT, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun continueAsksForTheSmsPermissionWhenOnlyPhoneStateIsGranted() {
        shadowOf(context).denyPermissions(Manifest.permission.SEND_SMS)
        sims("Jio")
        val activity = waiting()
        activity.findViewById<View>(R.id.continue_button).performClick()
        assertTrue(Manifest.permission.SEND_SMS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun eachPollReadsItsOwnAnswerUpToTheSixth() {
        var polls = 0
        // polls counts GET calls: calls 1 to 5 answer PENDING and call 6 answers SUCCESS. A screen
        // that reused an earlier answer would stop at another count.
        answerPolls { if (++polls < 6) "PENDING" else "SUCCESS" }
        sims("Jio")
        val activity = waiting()
        // The loop stops on success or on a DELETE, so a wrongly failed binding also ends it, and
        // the asserts then catch it.
        sendAndPollUntil(activity) { shadowOf(activity).nextStartedActivity != null || TestServer.sent.any { it.method == "DELETE" } }
        assertEquals(6, polls)
        assertTrue(TestServer.sent.none { it.method == "DELETE" })
    }

    @Test
    fun aPollThatNeverEndsTimesOutAndDeletesTheBinding() {
        // Every method gets this body. POST still finds device_id and device_auth, and every poll
        // stays PENDING until the screen gives up.
        answer("/api/device/abc/bind", """{"status":"PENDING","device_id":5,"device_auth":"XY12"}""")
        sims("Jio")
        val activity = waiting()
        sendAndPollUntil(activity) { TestServer.sent.any { it.method == "DELETE" } }
        // A timed-out binding must not open the MPIN screen.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aRetryAfterAFailedPollStartsPending() {
        // The lambda reads answer on each poll, so changing it below affects only later polls.
        var answer = "FAILURE"
        answerPolls { answer }
        sims("Jio")
        val activity = waiting()
        sendAndPollUntil(activity) { TestServer.sent.any { it.method == "DELETE" } }

        answer = "SUCCESS"
        smsManagers.clear()
        sendAndPollUntil(activity) { shadowOf(activity).nextStartedActivity != null }
        // One DELETE in total means the second round ended in success without deleting again.
        assertEquals(1, TestServer.sent.count { it.method == "DELETE" })
    }

    @Test
    fun newMpinIsEnteredTwiceThenTheSessionOpensTheModule() {
        var activity = mpin()
        activity.enter("1234")
        assertEquals("Re-enter MPIN", activity.findViewById<TextView>(R.id.title).text.toString())
        activity.enter("1234")
        assertEquals("1234", preferences.get("mpin", ""))
        var started: Intent? = null
        waitFor { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(LibraryOpenerActivity::class.java.name, started!!.component!!.className)
        assertEquals("/banking/abc/saving", started!!.getStringExtra("slug"))
        assertEquals("uuid-1", JSONObject(sentTo("/api/device/abc/session")!!.body).getString("device_uuid"))

        // Without a saved pin the next screen starts the set-new-pin flow again.
        preferences.removeSpecificValueFromSharedPreferences("mpin")
        activity = mpin()
        activity.enter("1234")
        activity.enter("4321")
        assertEquals("Incorrect Pin", activity.message())
        // "" is the default passed to get, so no pin was stored.
        assertEquals("", preferences.get("mpin", ""))
    }

    @Test
    fun savedMpinLogsInAndThreeWrongPinsDisableItForHalfAnHour() {
        preferences.addDetailToSharedPreferences("mpin", "1234")
        // Stored as Long because currentTimeMillis returns Long, so the preference takes the Long
        // branch.
        preferences.addDetailToSharedPreferences("mpin_time", System.currentTimeMillis())
        var activity = mpin()
        waitFor { sentTo("/api/global/time") != null && activity.findViewById<View>(R.id.loader).visibility == View.GONE }
        activity.enter("1234")
        waitFor { shadowOf(activity).nextStartedActivity != null }

        activity = mpin()
        waitFor { activity.findViewById<View>(R.id.loader).visibility == View.GONE }
        repeat(3) { activity.enter("0000") }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pin_disabled_text).visibility)
        assertFalse(activity.findViewById<View>(R.id.pin_digit_1).isFocusable)

        activity = mpin()
        waitFor { activity.findViewById<View>(R.id.pin_disabled_text).visibility == View.VISIBLE }

        answer("/api/global/time", "{}")
        activity = mpin()
        waitFor { activity.findViewById<View>(R.id.loader).visibility == View.GONE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pin_disabled_text).visibility)
    }

    @Test
    fun anMpinOlderThan90DaysMustBeChangedToAnotherPin() {
        preferences.addDetailToSharedPreferences("mpin", "1234")
        // The L keeps the product in Long: 91 × 24 × 60 × 60 × 1000 = 7,862,400,000, more than Int
        // can hold. That puts mpin_time one day past 90 days.
        preferences.addDetailToSharedPreferences("mpin_time", System.currentTimeMillis() - 91L * 24 * 60 * 60 * 1000)
        val activity = mpin()
        val title = activity.findViewById<TextView>(R.id.title)
        waitFor { title.text.toString() == "Enter old MPIN" }
        activity.enter("0000")
        assertEquals("Wrong PIN", activity.message())
        assertEquals("Enter old MPIN", title.text.toString())
        // Advances the main looper four seconds so delayed work queued after the wrong entry runs
        // before the next entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        activity.enter("1234")
        assertEquals("Enter new MPIN", title.text.toString())
        activity.enter("1234")
        assertEquals("New pin can't be same as the old pin", activity.message())
        assertEquals("Re-enter new MPIN", title.text.toString())
    }

    @Test
    fun changePinUnbindsNoSimGives417AndBackGives307() {
        preferences.addDetailToSharedPreferences("mpin", "1234")
        var activity = mpin()
        activity.findViewById<View>(R.id.change_pin_text).performClick()
        assertEquals("", preferences.get("mpin", ""))
        val unbound = shadowOf(activity).nextStartedActivity
        assertEquals(DeviceBindingWaitingActivity::class.java.name, unbound.component!!.className)
        assertTrue(activity.isFinishing)
        sims("Jio")
        // Built from the intent the MPIN screen started, so its partner and slug extras carry
        // over.
        Robolectric.buildActivity(DeviceBindingWaitingActivity::class.java, unbound).setup().get()
            .findViewById<View>(R.id.continue_button).performClick()
        waitFor { sentTo("/api/device/abc/bind") != null }
        // Built with no extras and not asserted on; the test only needs its setup to complete.
        Robolectric.buildActivity(DeviceBindingActivity::class.java, Intent(context, DeviceBindingActivity::class.java)).setup()

        sims()
        // With no SIM the sheet appears on creation, with no click needed.
        activity = mpin()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(R.id.back_button)!!.performClick()
        assertEquals(LibraryResult.RESULT_EXPECTATION_FAILED, shadowOf(activity).resultCode)

        activity = mpin()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(LibraryResult.RESULT_BACK_REDIRECT, shadowOf(activity).resultCode)
    }
}
