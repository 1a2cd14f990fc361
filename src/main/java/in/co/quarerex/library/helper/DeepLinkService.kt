package `in`.co.quarerex.library.helper

import android.content.Context
import android.content.Intent

import androidx.activity.result.ActivityResultLauncher

/**
 * A service class to handle deep link intents and dispatch to the relevant activity.
 */
object DeepLinkService {

    /**
     * Handle deep link data from an intent.
     *
     * @param context The context from which the method is called.
     * @param intent The intent containing the deep link data.
     * @param launcher The launcher used to start the library opener activity.
     */
    fun handleDeepLinkFromIntent(context: Context, intent: Intent, launcher: ActivityResultLauncher<Intent>) {
        val deepLinkData = extractDeepLinkData(intent)
        if (deepLinkData != null) {
            println(deepLinkData)
            if (deepLinkData[0].equals("load", true)) {
                println(intent.data)
                val loadPath = intent.data?.host + "/" + deepLinkData[0]
                // This is everything after "<host>/load", spelt as in the link, in the full URI,
                // query included:
                // "...spense/load/abc?x=1" gives "/abc?x=1".
                val slug = "${intent.data}".substringAfter(loadPath)
                LibraryHelper.startLibraryOpenerActivity(context, slug, launcher)
            }
        }
    }

    /**
     * Extract deep link data from an intent.
     *
     * @param intent The intent containing the deep link data.
     * @return A list of extracted deep link data, or null if the intent is not a matching deep link.
     */
    private fun extractDeepLinkData(intent: Intent): List<String>? {
        val data = intent.data

        // Only URIs whose host is spense, in any letter case, match; any other host or a null URI
        // gives null.
        if (data?.host.equals("spense", true)) {
            data?.path?.let {
                // The path starts with "/", so index 0 is empty and index 1 is the first segment:
                // "/load/x" gives ["load"].
                val uriSegments = it.split("/")
                val pathSegment = uriSegments.getOrNull(1)
                return pathSegment?.split("/")
            }
        }
        return null
    }

}
