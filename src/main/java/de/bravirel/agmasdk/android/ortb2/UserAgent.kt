package de.bravirel.agmasdk.android.ortb2

/**
 * Structured user agent in the ortb2 model. Every field defaults to null so that absent data stays
 * distinct from 0 or empty values.
 */
data class UserAgent(
    var browsers: List<BrandVersion>? = null, // optional array of objects with properties following the structure from BrandVersion
    var platform: BrandVersion? = null, // optional object of type BrandVersion used to inform about the platform
    var mobile: Int? = null, // set to 1 if on a mobile device and explicitly use 0 otherwise
    var architecture: String? = null, // optional String that specified architecture, us silicon for ARM for example
    var bitness: String? = null, // optional String that specifies architecture bit size
    var model: String? = null, // optional string of the model of the device
    var source: Int? = null, // optional number indicating the source of this data
    var ext: Map<String, Any>? = null, // optional object for additional information
)
