/*
 * Holds a mutable base host URL shared process-wide through this singleton.
 */
package `in`.co.quarerex.library.helper.global

object EnvManager {

    var hostName: String = "https://uat.bank.example"
}
