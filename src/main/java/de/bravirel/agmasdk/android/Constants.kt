/*
 * Compile-time values shared by the package, including the TCF vendor codes that the consent
 * string checks look up.
 */
package de.bravirel.agmasdk.android

class Constants {
    companion object {
        const val AgmaVendorCode = 1122
        const val Id5VendorCode = 131
        const val AgmaVersionHeaderValue = "android-1.2.2"
        const val BatchIdRotationInteral: Long = 1000
        const val DispatchTimerInterval: Long = 10000
        const val SdkLoggingTag = "agma-sdk"
    }
}
