package `in`.co.quarerex.library

import android.content.Context
import `in`.co.quarerex.library.helper.APICall
import `in`.co.quarerex.library.helper.LibraryHelper
import `in`.co.quarerex.library.helper.ServiceNames
import org.json.JSONObject

class Banking(private val context: Context) {

    inner class Onboarding {
        /**
         * Asks for the user's next onboarding step with the bank in params ("bank"); the answer
         * holds its "path".
         */
        fun getNextStep(params: JSONObject, callback: APICall.Callback) {
            APICall.callAPI(
                context,
                "GET",
                LibraryHelper.createUrlWithParams(ServiceNames.BANKING_ONBOARDING_NEXT, params),
                JSONObject(),
                callback
            )
        }
    }
}
