/*
 * Holds one PartnerLibrary for the whole process: init builds it on the first call and ignores
 * later arguments, and getInstance throws until init has run.
 */
package `in`.co.quarerex.library

object PartnerLibrarySingleton {
    private var library: PartnerLibrary? = null

    /**
     * The default back-disabled pattern matches paths such as /banking/x/saving.
     */
    fun init(
        baseUrl: String, deviceBindingEnabled: Boolean = true,
        backDisabledUrls: Array<String> = arrayOf("/banking/[^/]+/(saving|fixed|credit_card)$"),
        whitelistedUrls: Array<String> = arrayOf()
    ) {
        println("SBM SDK Version ${BuildConfig.SDK_VERSION}")
        if (library == null) {
            library = PartnerLibrary(baseUrl, deviceBindingEnabled, backDisabledUrls, whitelistedUrls)
        }
    }

    fun getInstance(): PartnerLibrary {
        return library ?: throw IllegalStateException("SdkSingleton is not initialized. Call init() first.")
    }
}
