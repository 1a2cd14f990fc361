/*
 * Provides AES-GCM encryption whose output is the 12-byte IV followed by the ciphertext, RSA-OAEP
 * encryption returning Base64, and parsing of PEM public keys. encryptAES and decryptAES share
 * that byte layout, so one reads the other's output only when given the same key. getWebsiteKey
 * first returns a key JSON cached in SharedPreferences while its stored expiry is still in the
 * future. Otherwise it calls the WEBSITE_KEYS service through a TaskRunner task, keeps the entry
 * with the latest expiry, caches it with that expiry and passes it to the callback.
 */
package `in`.co.quarerex.library.helper

import android.content.Context
import android.util.Base64

import `in`.co.quarerex.library.helper.global.SharedPreferenceManager
import `in`.co.quarerex.library.helper.network.Network
import `in`.co.quarerex.library.helper.taskrunner.Task
import `in`.co.quarerex.library.helper.taskrunner.TaskRunner

import java.security.Key
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

import org.json.JSONObject

object Encryption {
    /**
     * Generate a new AES encryption key.
     *
     * @return The generated secret key.
     */
    fun generateAESKey(): SecretKey? {
        val keyGen = KeyGenerator.getInstance("AES")
        keyGen.init(256) // Specify the key size (128, 192, or 256 bits)
        return keyGen.generateKey()
    }

    /**
     * Encrypt data using AES/GCM.
     *
     * @param data The plaintext data to encrypt.
     * @param key  The secret key for encryption.
     * @return The encrypted data, including the IV.
     */
    fun encryptAES(data: String, key: SecretKey): ByteArray? {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")

        // A new random IV is made on every call, because GCM must never reuse an IV with the same
        // key.
        val iv = ByteArray(12) // 12 bytes for AES/GCM
        val random = SecureRandom()
        random.nextBytes(iv)

        val spec = GCMParameterSpec(128, iv) // 128-bit tag length
        cipher.init(Cipher.ENCRYPT_MODE, key, spec)

        // doFinal appends the 16-byte authentication tag after the ciphertext.
        val encryptedData = cipher.doFinal(data.toByteArray())

        // Layout is IV, then ciphertext, then tag, so "hello" (5 bytes) gives 12 + 5 + 16 = 33
        // bytes.
        val combinedIvAndEncryptedData = ByteArray(iv.size + encryptedData.size)
        System.arraycopy(iv, 0, combinedIvAndEncryptedData, 0, iv.size)
        System.arraycopy(encryptedData, 0, combinedIvAndEncryptedData, iv.size, encryptedData.size)

        return combinedIvAndEncryptedData    }

    /**
     * Decrypt data using AES/GCM.
     *
     * @param encryptedIvData The encrypted data, including the IV.
     * @param key             The secret key for decryption (must match the key used for encryption).
     * @return The decrypted data.
     */
    fun decryptAES(encryptedIvData: ByteArray, key: SecretKey): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")

        // Extract IV from the combined array (first 12 bytes)
        val iv = encryptedIvData.copyOfRange(0, 12)

        // Extract encrypted data (remaining bytes after IV)
        val encryptedData = encryptedIvData.copyOfRange(12, encryptedIvData.size)

        // The tag length must match the 128 used in encryptAES, or authentication fails.
        val spec = GCMParameterSpec(128, iv) // 128-bit tag length
        cipher.init(Cipher.DECRYPT_MODE, key, spec)

        // Throws if the key differs or any byte was altered, since GCM checks the tag before
        // returning plaintext.
        val decryptedData = cipher.doFinal(encryptedData)

        // Kotlin decodes these bytes as UTF-8, matching the toByteArray call in encryptAES.
        return String(decryptedData)
    }

    /**
     * Encrypt data using RSA with OAEP padding and SHA-256 digest.
     *
     * @param data     The plaintext data to encrypt.
     * @param publicKey The public key for encryption.
     * @return The encrypted data as a Base64-encoded string.
     */

    fun encryptWeb(data: String, publicKey: Key): String? {
        val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        // Pins both the OAEP digest and the MGF1 digest to SHA-256 instead of leaving them to the
        // provider default, so the receiver must use the same pair.
        val oaepParams = OAEPParameterSpec(
            "SHA-256",
            "MGF1",
            MGF1ParameterSpec.SHA256,
            PSource.PSpecified.DEFAULT
        )

        cipher.init(Cipher.ENCRYPT_MODE, publicKey, oaepParams)

        val encryptedData = cipher.doFinal(data.toByteArray())

        // NO_WRAP gives one unbroken line; with a 2048-bit key the 256 output bytes become 344
        // Base64 characters.
        return Base64.encodeToString(encryptedData, Base64.NO_WRAP)
    }

    /**
     * The callback runs at once on a valid cached key, or later when the fetch task finishes.
     */
    fun getWebsiteKey(context: Context, callback: APICall.Callback) {
        getWebsiteKeys(context) {
            callback.onResult(it)
        }
    }

    private fun getWebsiteKeys(context: Context, callback: APICall.Callback) {
        val sharedPreferenceManager = SharedPreferenceManager(context)
        val webKey = sharedPreferenceManager.get("key_web", "")
        val webKeyExpiry = sharedPreferenceManager.get("key_web_expiry", "")
        // Both values must be present. A non-numeric expiry throws, the error is printed, and the
        // key is fetched again.
        if (webKey != "" && webKeyExpiry != "") {
            try {
                val expiryInMillis = webKeyExpiry.toString().toLong()
                val currentTimeInMillis = System.currentTimeMillis()
                if (currentTimeInMillis < expiryInMillis) {
                    callback.onResult(JSONObject(webKey.toString()))
                    return
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // A one-element array lets execute store the response where done can read it.
        val response = arrayOf(JSONObject())
        TaskRunner().also {
            it.setTask(object : Task{
                override fun execute() {
                    response[0] = Network(context).call(
                        ServiceNames.WEBSITE_KEYS,
                        "GET",
                        JSONObject()
                    )
                }

                override fun done() {
                    try {
                        val keyData = response[0]
                        // Finds the entry with the largest expiry; with entries expiring at 1000
                        // and 2000 ms, the 2000 one is kept. Starting at 0 skips entries whose
                        // expiry failed to parse.
                        var currentDateTime = 0L
                        var latestKey: JSONObject? = null
                        for (key in keyData.keys()){
                            // Only object values count. An object without "expiry" makes getString
                            // throw, and the catch below ends done without calling back.
                            if(keyData.get(key) is JSONObject){
                                val keyObj = keyData.get(key) as JSONObject
                                val expiryInMillis = parseExpiryDate(keyObj.getString("expiry"))
                                if(expiryInMillis > currentDateTime) {
                                    currentDateTime = expiryInMillis
                                    latestKey = keyObj
                                }
                            }
                        }
                        // The callback is reached only when some entry had an expiry above 0.
                        if (latestKey != null) {
                            sharedPreferenceManager.addDetailToSharedPreferences(
                                "key_web",
                                latestKey.toString()
                            )
                            // Stores the chosen maximum expiry, which the cache check above
                            // compares with the current time.
                            sharedPreferenceManager.addDetailToSharedPreferences(
                                "key_web_expiry",
                                currentDateTime.toString()
                            )
                            callback.onResult(latestKey)

                        }
                    }
                    catch (e:Exception){
                        e.printStackTrace()
                    }

                }

            })
        }
    }

    fun getPublicKeyFromString(key: String): PublicKey? {
        // Strips the PEM header, footer and newlines, leaving only the Base64 body.
        val publicKeyContent = key
                .replace(Regex("-----BEGIN PUBLIC KEY-----"),"")
                .replace(Regex("-----END PUBLIC KEY-----"),"")
                .replace(Regex("\n"),"")

        val encodedKey = Base64.decode(publicKeyContent, Base64.DEFAULT)
        // The decoded bytes are read as X.509 SubjectPublicKeyInfo, the usual content of a PUBLIC
        // KEY PEM.
        val X509publicKey = X509EncodedKeySpec(encodedKey)

        val kf = KeyFactory.getInstance("RSA")
        return kf.generatePublic(X509publicKey)
    }

    private fun parseExpiryDate(expiryStr: String): Long {
        return try {
            // Reads "yyyy-MM-dd HH:mm:ss" as UTC. A new formatter is made on each call, so none is
            // shared between calls.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            val date = sdf.parse(expiryStr)
            // A parse failure or null date returns 0, which can never be picked as the latest key.
            date?.let { it.time } ?: 0
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
    }

}
