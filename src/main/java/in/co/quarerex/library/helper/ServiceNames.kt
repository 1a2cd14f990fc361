/*
 * Builds the full URL strings for each backend endpoint by joining a host prefix, fixed slugs and
 * endpoint suffixes. Each public mapping is a getter, so it is rebuilt from EnvManager.hostName
 * every time it is read. The slugs are plain private values fixed once when the companion object
 * is set up. Path variables in braces are kept as literal text, and nothing here replaces them.
 */
package `in`.co.quarerex.library.helper

import `in`.co.quarerex.library.helper.global.EnvManager

class ServiceNames {
    companion object {
        // Hosts (read at each use, so a host set later in EnvManager is followed)
        private val HOST_URL get() = "${EnvManager.hostName}/api"

        // Slugs
        private val USER_SLUG = "/user"
        private val GLOBAL_SLUG = "/global"

        // Slugs With Path Variables
        private val BANKING_SLUG = "/banking/{bank}"
        /**
         * These nest by string templating, so a change to BANKING_SLUG moves every onboarding,
         * saving, beneficiary and fixed path with it.
         */
        private val BANKING_ONBOARDING_SLUG = "$BANKING_SLUG/onboarding"
        private val BANKING_SAVING_SLUG = "$BANKING_SLUG/saving"
        private val BANKING_SAVING_BENEFICIARY_SLUG = "$BANKING_SAVING_SLUG/beneficiary"
        private val BANKING_FIXED_SLUG = "$BANKING_SLUG/fixed"
        /**
         * The {partner} token is left in the string, to be filled in before the request is sent.
         */
        private val DEVICE_SLUG = "/device/{partner}"


        // Request Mappings
        val BANKING_FIXED get() = HOST_URL + BANKING_FIXED_SLUG
        val BANKING_FIXED_BALANCE get() = HOST_URL + "$BANKING_FIXED_SLUG/balance"
        val BANKING_FIXED_ACCOUNT_ID get() = HOST_URL + "$BANKING_FIXED_SLUG/{account_id}"

        val BANKING_ONBOARDING_NEXT get() = HOST_URL + "$BANKING_ONBOARDING_SLUG/next"
        val BANKING_ONBOARDING_JOURNEY get() = HOST_URL + "$BANKING_ONBOARDING_SLUG/journey"
        val BANKING_ONBOARDING_PHONE_INPUT get() = HOST_URL + "$BANKING_ONBOARDING_SLUG/phone/input"
        val BANKING_ONBOARDING_PHONE_OTP_VERIFY get() = HOST_URL + "$BANKING_ONBOARDING_SLUG/phone/otp_verify"
        val BANKING_ONBOARDING_EMAIL_INPUT get() = HOST_URL + "$BANKING_ONBOARDING_SLUG/email/input"
        val BANKING_ONBOARDING_EMAIL_OTP_VERIFY get() = HOST_URL + "$BANKING_ONBOARDING_SLUG/email/otp_verify"
        val BANKING_ONBOARDING_PAN get() = HOST_URL + "$BANKING_ONBOARDING_SLUG/pan"
        val BANKING_ONBOARDING_AADHAAR get() = HOST_URL + "$BANKING_ONBOARDING_SLUG/aadhaar"
        val BANKING_ONBOARDING_APPLICATION get() = HOST_URL + "$BANKING_ONBOARDING_SLUG/application"
        val BANKING_ONBOARDING_APPLICATION_VIEW get() = HOST_URL + "$BANKING_ONBOARDING_SLUG/application/view"
        val BANKING_ONBOARDING_TERMS get() = HOST_URL + "$BANKING_ONBOARDING_SLUG/terms"
        val BANKING_ONBOARDING_VKYC_SETUP get() = HOST_URL + "$BANKING_ONBOARDING_SLUG/vkyc/setup"
        val BANKING_ONBOARDING_VKYC_WEBLINK get() = HOST_URL + "$BANKING_ONBOARDING_SLUG/vkyc/weblink"
        val BANKING_ONBOARDING_VKYC_SLOT get() = HOST_URL + "$BANKING_ONBOARDING_SLUG/vkyc/slot"

        val BANKING_SAVING get() = HOST_URL + BANKING_SAVING_SLUG
        val BANKING_SAVING_BALANCE get() = HOST_URL + "$BANKING_SAVING_SLUG/balance"
        val BANKING_SAVING_BENEFICIARY get() = HOST_URL + BANKING_SAVING_BENEFICIARY_SLUG
        /**
         * With hostName "h" this reads "h/api/banking/{bank}/saving/beneficiary/{beneficiary_id}",
         * which has two tokens still to replace.
         */
        val BANKING_SAVING_BENEFICIARY_ID get() = HOST_URL + "$BANKING_SAVING_BENEFICIARY_SLUG/{beneficiary_id}"
        val BANKING_SAVING_TRANSACTIONS get() = HOST_URL + "$BANKING_SAVING_SLUG/transactions"

        val DEVICE_BIND get() = HOST_URL + "$DEVICE_SLUG/bind"
        val DEVICE_SESSION get() = HOST_URL + "$DEVICE_SLUG/session"

        val LOGOUT get() = HOST_URL + "$USER_SLUG/logout"

        val TIME get() = HOST_URL + "$GLOBAL_SLUG/time"

        /**
         * Requested by Encryption.getWebsiteKeys. Unlike the other endpoints, this path has no
         * slug constant or path variable.
         */
        val WEBSITE_KEYS get() = HOST_URL + "/network/keys"
    }
}
