/*
 * Decodes an IAB TCF consent string and checks its vendor consents; a decode failure yields false
 * instead of throwing.
 */
package de.bravirel.agmasdk.android

import com.iabtcf.decoder.TCString

fun String.isAllowedAgmaConsentString(): Boolean {
    val agmaVendorCode = Constants.AgmaVendorCode
    return try {
        return TCString.decode(this).vendorConsent.contains(agmaVendorCode)
    } catch (ex: Exception) {
        false
    }
}

fun String.hasRequiredConsentsForId5(): Boolean {
    return try {
        // Both vendor codes need consent; one alone gives false.
        return TCString.decode(this).vendorConsent.containsAll(Constants.AgmaVendorCode, Constants.Id5VendorCode)
    } catch (ex: Exception) {
        false
    }
}
