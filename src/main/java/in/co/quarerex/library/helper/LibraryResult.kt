/*
 * Integer result codes numbered like HTTP statuses, such as 200 for success and 401 for logout.
 */
package `in`.co.quarerex.library.helper

object LibraryResult {
    // Result codes
    const val RESULT_SUCCESS = 200
    const val RESULT_RESET = 205
    const val RESULT_BACK_REDIRECT = 307
    const val RESULT_USER_EXIT = 308
    const val RESULT_LOGOUT = 401
    const val RESULT_EXPECTATION_FAILED = 417
}
