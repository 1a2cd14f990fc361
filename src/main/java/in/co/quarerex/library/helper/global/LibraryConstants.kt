package `in`.co.quarerex.library.helper.global

import android.graphics.Color

object LibraryConstants {
    var primaryColor = Color.parseColor("#350793")  // Default color if not provided

    var secondaryColor = Color.parseColor("#350793")  // Default color if not provided

    /**
     * Regular expression: matches "/banking/abc/saving" but not "/banking/abc/saving/1", because $
     * anchors the end.
     */
    var cannotGoBackUrls: Array<String> = arrayOf("/banking/[^/]+/(saving|fixed|credit_card)$")
    var openExternally: Array<String> = arrayOf("")
    var whitelistedUrls: Array<String> = arrayOf("")

    var deviceBindingEnabled = true;
}
