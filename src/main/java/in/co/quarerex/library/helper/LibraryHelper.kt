/*
 * Starts the library's opener activity with a "slug" extra, posts notifications built from a
 * string map, fills placeholders in URLs, AES-encrypts text and shows custom toasts. For
 * notifications, showNotification builds the tap intent, then a coroutine on the IO dispatcher
 * optionally downloads an image through getBitmapFromUrl. It then switches to the main thread and
 * calls createNotification. That method picks an id, gets a configured builder from
 * getNotificationBuilder, registers the channel on Android O and later, and posts the
 * notification. The builder and the channel are tied together only by sharing CHANNEL_ID.
 */
package `in`.co.quarerex.library.helper

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.NotificationCompat
import `in`.co.quarerex.library.LibraryOpenerActivity
import `in`.co.quarerex.library.helper.widgets.CustomToast
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Random
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object LibraryHelper {

    private const val CHANNEL_ID = "spense_default_channel"
    private const val CHANNEL_NAME = "Spense Channel"
    private const val CHANNEL_IMPORTANCE = NotificationManager.IMPORTANCE_HIGH

    /**
     * The activity is started through the caller's launcher so its result returns to that caller,
     * which means the launcher must already be registered.
     */
    fun startLibraryOpenerActivity(context: Context, slug: String, launcher: ActivityResultLauncher<Intent>) {
        try {
            val intent = Intent(context, LibraryOpenerActivity::class.java)
            intent.putExtra("slug", slug)
            launcher.launch(intent)
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start the activity from a context that is not an activity,
     * such as a service or the application.
     */
    fun startLibraryOpenerActivity(context: Context, slug: String) {
        try {
            val intent = Intent(context, LibraryOpenerActivity::class.java)
            intent.putExtra("slug", slug)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Reads the payload keys "slug", "imageUrl", "title" and "body"; "title" and "body" must be
     * present, or the non-null assertions throw inside the coroutine. The method returns at once,
     * and the notification appears later.
     */
    fun showNotification(
        context: Context,
        notificationPayload: Map<String, String>,
        notificationIcon: Int,
        notificationSoundUri: Uri
    ) {
        // If the data payload is not null, add it to the intent
        // as extras
        val intent = Intent(context, LibraryOpenerActivity::class.java)
        // With no "slug" key, the extra is stored as null.
        intent.putExtra("slug", notificationPayload["slug"])

        // show notification with image
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            var notificationImage: Bitmap? = null
            // A missing or empty "imageUrl" skips the download. A failed download also leaves the
            // image null, so the notification falls back to the text-only style.
            if (notificationPayload["imageUrl"]?.isNotEmpty() == true) {
                withContext(Dispatchers.IO) {
                    getBitmapFromUrl(
                        notificationPayload["imageUrl"]!!
                    ).also { notificationImage = it }
                }
            }
            // The notification is built and posted only after any download has finished.
            withContext(Dispatchers.Main) {
                createNotification(
                    notificationPayload["title"]!!,
                    notificationPayload["body"]!!,
                    notificationImage,
                    notificationIcon,
                    notificationSoundUri,
                    intent,
                    context
                )
            }
        }
    }

    private fun createNotification(
        title: String,
        body: String,
        notificationImage: Bitmap?,
        notificationIcon: Int,
        notificationSoundUri: Uri,
        intent: Intent?,
        context: Context
    ) {
        // The id is drawn from 0 to 1048575 and also serves as the PendingIntent request code, so
        // each notification keeps its own extras under FLAG_UPDATE_CURRENT. If two notifications
        // draw the same id, the later one replaces the earlier.
        val notificationId = Random().nextInt(1048576)
        val notificationBuilder =
            getNotificationBuilder(
                title,
                body,
                notificationImage,
                notificationIcon,
                notificationSoundUri,
                notificationId,
                intent,
                context
            )
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // check if the Android Oreo device
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs for every notification, and re-creating a channel with an existing ID does
            // not add a second channel.
            val notificationChannel = NotificationChannel(
                CHANNEL_ID, CHANNEL_NAME, CHANNEL_IMPORTANCE
            )
            notificationManager.createNotificationChannel(notificationChannel)
        }
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    private fun getNotificationBuilder(
        notificationTitle: String,
        notificationBody: String,
        notificationImage: Bitmap?,
        notificationIcon: Int,
        notificationSoundUri: Uri,
        notificationId: Int,
        intent: Intent?,
        context: Context
    ): NotificationCompat.Builder {
        val inboxStyle = NotificationCompat.InboxStyle()
        inboxStyle.addLine(notificationBody)

        // From Android 12 a mutability flag is required. Earlier versions use FLAG_ONE_SHOT, so
        // the intent can be sent only once.
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
        } else {
            PendingIntent.getActivity(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_ONE_SHOT
            )
        }

        val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
        notificationBuilder.setContentIntent(pendingIntent)
        // The same resource id supplies both the decoded large icon and the small icon.
        notificationBuilder.setLargeIcon(
            BitmapFactory.decodeResource(
                context.resources,
                notificationIcon
            )
        )
        notificationBuilder.setContentTitle(notificationTitle)
        notificationBuilder.setSound(notificationSoundUri)
        notificationBuilder.setStyle(inboxStyle)
        notificationBuilder.setAutoCancel(true)
        notificationBuilder.setSmallIcon(notificationIcon)
        if (notificationImage != null) {
            val notificationStyle = NotificationCompat.BigPictureStyle()
            // With a picture, the body moves into the summary text beneath it.
            notificationStyle.setSummaryText(notificationBody)
            notificationStyle.bigPicture(notificationImage)
            notificationBuilder.setStyle(notificationStyle)
        }
        return notificationBuilder
    }

    /**
     * The URL is parsed, the connection opened and connected, and the stream decoded. A malformed
     * URL or a network error is an IOException and yields null. decodeStream can also return null
     * for data that is not an image.
     */
    private suspend fun getBitmapFromUrl(src: String): Bitmap? {
        return try {
            val url = URL(src)
            val connection =
                withContext(Dispatchers.IO) { url.openConnection() } as HttpURLConnection
            connection.doInput = true
            withContext(Dispatchers.IO) { connection.connect() }
            val input: InputStream = connection.inputStream
            // use closes the stream once decoding ends, even if decoding throws.
            input.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Each "{key}" is replaced with that key's value. For example, "/users/{id}/items" with {"id":
     * 42} becomes "/users/42/items". Placeholders with no matching key stay unchanged, and
     * getString turns non-string values into text.
     */
    fun createUrlWithParams(url: String, params: JSONObject): String {
        var url = url
        params.keys().forEach {
            url = url.replace("{$it}", params.getString(it))
        }
        return url
    }

    fun encryptAES(key: String, data: String): String {
        // The decoded key length chooses AES-128, 192 or 256 for 16, 24 or 32 bytes; any other
        // length makes init throw.
        val keyBytes = Base64.decode(key, Base64.DEFAULT)
        val secretKey: SecretKey = SecretKeySpec(keyBytes, "AES")

        // Leading and trailing whitespace is removed before encryption.
        val dataBytes = data.trim().toByteArray(StandardCharsets.UTF_8)

        // PKCS5 padding fills the input up to whole 16-byte blocks, so 5 bytes of input give 16
        // bytes of ciphertext and 16 bytes give 32.
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)

        val cipherText = cipher.doFinal(dataBytes)

        // Base64.DEFAULT wraps the output at 76 characters and appends a newline.
        return Base64.encodeToString(cipherText, Base64.DEFAULT)
    }

    fun showError(context: Context, duration: Long = CustomToast.LENGTH_SHORT) {
        // The context must be an Activity, or the cast throws ClassCastException.
        CustomToast.show(context as Activity, "Something went wrong, please try again!", duration)
    }

    fun showMessage(
        context: Context,
        message: String,
        duration: Long = CustomToast.LENGTH_LONG
    ) {
        // Same Activity requirement as showError, with a longer default duration.
        CustomToast.show(context as Activity, message, duration)
    }
}
