/*
 * Models a JSON payload for Gson, with @SerializedName mapping camelCase properties to snake_case
 * keys such as gdpr_consent and maid_type.
 */
package de.bravirel.agmasdk.android.id5

import com.google.gson.annotations.SerializedName

/**
 * Every field from gdpr down is nullable, so a payload may carry any subset of the regulation data
 * and signals; ts, partner, bundle, ver and ua cannot be null.
 */
data class Id5Payload(
    val ts: String,
    val partner: Int,
    val bundle : String,
    val ver: String,
    val ip: String?,
    val ua: String,
    val signature: String?,
    //Optional Regulation Information
    val gdpr: Int?,
    @SerializedName("gdpr_consent")
    val gdprConsent: String?,
    @SerializedName("allowed_vendors")
    val allowedVendors: List<String>?,
    @SerializedName("us_privacy")
    val usPrivacy: String?,
    @SerializedName("gpp_sid")
    val gppSid: String?,
    @SerializedName("gpp_string")
    val gppString: String?,

    //Optional Signals
    val name: String?,
    val domain: String?,
    val maid: String?,
    @SerializedName("maid_type")
    val maidType: String?,
    val hem: String?,
    val phone: String?,
    val idfv: String?,
    val puid: String?,
    val ipv6: String?,
    val country: String?,
    val region: String?,
    val city: String?,
    @SerializedName("accept_language")
    val acceptLanguage: String?


)
