/*
 * Exercises the library's public calls, the Encryption helpers and Network's cookie jar against
 * TestServer under Robolectric. setUp clears the server and takes the singleton. Each network test
 * starts asynchronous calls, waits with waitFor until the callbacks have run on the main looper,
 * and then checks the requests TestServer recorded.
 */
package `in`.co.quarerex.library

import android.graphics.Color
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import org.robolectric.RuntimeEnvironment
import `in`.co.quarerex.library.TestServer.answer
import `in`.co.quarerex.library.TestServer.sentTo
import `in`.co.quarerex.library.TestServer.waitFor
import `in`.co.quarerex.library.helper.Encryption
import `in`.co.quarerex.library.helper.LibraryHelper
import `in`.co.quarerex.library.helper.global.LibraryConstants
import `in`.co.quarerex.library.helper.global.SharedPreferenceManager
import `in`.co.quarerex.library.helper.network.Network
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.security.spec.MGF1ParameterSpec
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var library: PartnerLibrary

    @Before
    fun setUp() {
        TestServer.reset()
        library = PartnerLibrarySingleton.getInstance()
    }

    @Test
    fun getInstanceThrowsBeforeInitAndGivesOneInstanceAfter() {
        // Resets the singleton's private "library" field by reflection to get the state before any
        // init.
        val field = PartnerLibrarySingleton::class.java.getDeclaredField("library").apply { isAccessible = true }
        field.set(PartnerLibrarySingleton, null)
        try {
            PartnerLibrarySingleton.getInstance()
            fail("getInstance before init")
        } catch (expected: IllegalStateException) {
        }
        PartnerLibrarySingleton.init(TestServer.url)
        // The second init must not win: the host name stays TestServer.url, as asserted below.
        PartnerLibrarySingleton.init("http://other.example")
        assertSame(PartnerLibrarySingleton.getInstance(), PartnerLibrarySingleton.getInstance())
        assertEquals(TestServer.url, `in`.co.quarerex.library.helper.global.EnvManager.hostName)
    }

    @Test
    fun isDevModeFollowsTheDeveloperSetting() {
        Settings.Global.putInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0)
        assertFalse(library.isDevMode(context))
        Settings.Global.putInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        assertTrue(library.isDevMode(context))
    }

    @Test
    fun aesGcmRoundTripsAndRefusesAnotherKey() {
        val key = Encryption.generateAESKey()!!
        val sealed = Encryption.encryptAES("hello", key)!!
        // 33 bytes: a 12-byte GCM nonce, 5 ciphertext bytes for the 5 characters of "hello", and a
        // 16-byte tag.
        assertEquals(12 + 5 + 16, sealed.size)
        assertEquals("hello", Encryption.decryptAES(sealed, key))
        try {
            // A fresh key fails GCM's tag check, so decryption throws instead of returning altered
            // text.
            Encryption.decryptAES(sealed, Encryption.generateAESKey()!!)
            fail("decrypted with another key")
        } catch (expected: AEADBadTagException) {
        }
    }

    @Test
    fun encryptWebDecryptsWithThePrivateKey() {
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        // Wraps the X.509 public-key encoding as PEM. Base64.DEFAULT ends with a newline, so the
        // END line starts on its own line.
        val pem = "-----BEGIN PUBLIC KEY-----\n" +
            Base64.encodeToString(pair.public.encoded, Base64.DEFAULT) + "-----END PUBLIC KEY-----\n"
        val sealed = Encryption.encryptWeb("secret", Encryption.getPublicKeyFromString(pem)!!)
        val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        // SHA-256 is given explicitly for both OAEP and MGF1. The test passes only if encryptWeb
        // pads with these same parameters.
        cipher.init(Cipher.DECRYPT_MODE, pair.private,
            OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
        assertEquals("secret", String(cipher.doFinal(Base64.decode(sealed, Base64.DEFAULT))))
    }

    @Test
    fun encryptAesUsesTheBase64Key() {
        // Key bytes 0 to 15, a 16-byte AES-128 key passed to encryptAES as Base64 text.
        val key = ByteArray(16) { it.toByte() }
        val sealed = LibraryHelper.encryptAES(Base64.encodeToString(key, Base64.DEFAULT), " data ")
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"))
        // " data " decrypts to "data", so encryptAES trims its input before encrypting it in
        // AES/ECB/PKCS5Padding.
        assertEquals("data", String(cipher.doFinal(Base64.decode(sealed, Base64.DEFAULT))))
    }

    @Test
    fun publicApiSendsTheRequestAndAnswersOnTheMainThread() {
        answer("/custom", """{"ok":true}""")
        var answer: JSONObject? = null
        var onMain = false
        library.publicApi(context, "PUT", TestServer.url + "/custom", JSONObject().put("a", 1)) {
            answer = it
            // Records the callback's thread; TaskRunner posts done() to the main looper.
            onMain = Looper.myLooper() == Looper.getMainLooper()
        }
        waitFor { answer != null }
        assertTrue(answer!!.getBoolean("ok"))
        assertTrue(onMain)
        val sent = sentTo("/custom")!!
        assertEquals("PUT", sent.method)
        assertEquals(1, JSONObject(sent.body).getInt("a"))
    }

    @Test
    fun anAnswerThatIsNotJsonOrNoAnswerGivesAnEmptyObject() {
        answer("/text", "not json")
        val answers = mutableListOf<JSONObject>()
        library.publicApi(context, "GET", TestServer.url + "/text", null) { answers.add(it) }
        library.publicApi(context, "GET", "http://127.0.0.1:1/closed", null) { answers.add(it) }
        waitFor { answers.size == 2 }
        assertTrue(answers.all { it.length() == 0 })
        assertEquals("", sentTo("/text")!!.body)
    }

    @Test
    fun aCookieSetByOneCallIsSentWithTheNext() {
        TestServer.routes["/login"] = { MockResponse().setBody("{}").addHeader("Set-Cookie", "sid=abc; Path=/") }
        var calls = 0
        library.publicApi(context, "POST", TestServer.url + "/login", JSONObject()) { calls++ }
        // The second call waits for the first to finish, so its cookie is already saved when /next
        // is requested.
        waitFor { calls == 1 }
        library.publicApi(context, "GET", TestServer.url + "/next", null) { calls++ }
        waitFor { calls == 2 }
        assertEquals("sid=abc", sentTo("/next")!!.cookie)
        // A new Network instance sees the cookie because the jar map lives in the companion
        // object.
        assertTrue(Network(context).cookies!!.any { it.name() == "sid" && it.value() == "abc" })
        // The jar is also saved under "cookies" as JSON text containing the cookie string.
        assertTrue(SharedPreferenceManager(context).get("cookies", "").toString().contains("sid=abc"))
    }

    @Test
    fun checkLogoutAndFirebaseCallTheirPaths() {
        SharedPreferenceManager(context).addDetailToSharedPreferences("primary_color", Color.RED)
        answer("/api/user/logged_in", """{"logged_in":true}""")
        var loggedIn: JSONObject? = null
        library.checkLogin(context) { loggedIn = it }
        // Checked before any waitFor, so checkLogin copies the saved primary colour into
        // LibraryConstants before returning.
        assertEquals(Color.RED, LibraryConstants.primaryColor)
        waitFor { loggedIn != null }
        assertTrue(loggedIn!!.getBoolean("logged_in"))

        var loggedOut = false
        library.logout(context) { loggedOut = true }
        waitFor { loggedOut }
        assertEquals("GET", sentTo("/api/user/logout")!!.method)

        library.sendFirebaseTokenToServer(context, "device-1", "token-1")
        waitFor { sentTo("/api/global/update/firebase") != null }
        val body = JSONObject(sentTo("/api/global/update/firebase")!!.body)
        assertEquals("device-1", body.getString("device_id"))
        assertEquals("token-1", body.getString("token"))

        // Changing hostName moves later calls under "/v2", so paths are built from the current
        // host name on each call.
        `in`.co.quarerex.library.helper.global.EnvManager.hostName = TestServer.url + "/v2"
        library.logout(context) {}
        library.checkLogin(context) {}
        waitFor { sentTo("/v2/api/user/logout") != null && sentTo("/v2/api/user/logged_in") != null }
    }

    @Test
    fun sdkLoginAddsTheDeviceSessionOnlyAfterASuccessfulLogin() {
        answer("/api/user/token", """{"code":"USER_LOGIN_SUCCESS","user_id":7}""")
        answer("/api/device/abc/session", """{"code":"DEVICE_BINDED_SESSION_SUCCESS"}""")
        var answer: JSONObject? = null
        library.sdkLogin(context, "token-1", "abc") { answer = it }
        waitFor { answer != null }
        assertEquals("DEVICE_BINDED_SESSION_SUCCESS", answer!!.getJSONObject("device").getString("code"))
        assertEquals("token-1", JSONObject(sentTo("/api/user/token")!!.body).getString("token"))
        val device = JSONObject(sentTo("/api/device/abc/session")!!.body)
        assertEquals("Android", device.getString("os"))
        assertEquals("uuid-1", device.getString("device_uuid"))

        // Cleared so the missing session call is checked for the second login alone.
        TestServer.sent.clear()
        answer("/api/user/token", """{"code":"USER_NOT_FOUND","type":"danger"}""")
        answer = null
        library.sdkLogin(context, "bad", "abc") { answer = it }
        waitFor { answer != null }
        assertFalse(answer!!.has("device"))
        assertNull(sentTo("/api/device/abc/session"))
    }

    @Test
    fun websiteKeyIsTheLatestExpiryAndIsCachedUntilThen() {
        // Two entries have a public key and an expiry, and "note" is not an object and must be
        // tolerated. The entry with the later expiry, "B", is expected.
        answer("/api/network/keys", """{"old":{"public_key":"A","expiry":"2090-01-01 00:00:00"},
            "new":{"public_key":"B","expiry":"2099-01-01 00:00:00"},"note":"x"}""")
        val keys = mutableListOf<JSONObject>()
        Encryption.getWebsiteKey(context) { keys.add(it) }
        waitFor { keys.size == 1 }
        Encryption.getWebsiteKey(context) { keys.add(it) }
        waitFor { keys.size == 2 }
        assertEquals(listOf("B", "B"), keys.map { it.getString("public_key") })
        // One request for two calls: the second getWebsiteKey answers from the cache.
        assertEquals(1, TestServer.sent.count { it.path == "/api/network/keys" })
    }
}
