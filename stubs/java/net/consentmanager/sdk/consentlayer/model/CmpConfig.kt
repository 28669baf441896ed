// Stand-in for consentmanager's CmpConfig (the consentmanager SDK is not served): the account the consent belongs to.
package net.consentmanager.sdk.consentlayer.model

object CmpConfig {
    var domain: String = ""
    var appName: String = ""
    var language: String = ""
    var id: String = ""
}
