/*
 * Mutable location holder whose fields all start null, so callers set only what they know.
 */
package de.bravirel.agmasdk.android.ortb2

class Geo {
    var accuracy: Int? = null
    var city: String? = null
    var country: String? = null
    var ext: Map<String, Any>? = null
    var ipservice: Int? = null
    var lastfix: Int? = null
    /**
     * Coordinates are Float, so they carry single precision only.
     */
    var lat: Float? = null
    var lon: Float? = null
    var metro: String? = null
    var region: String? = null
    var regionfips104: String? = null
    var type: Int? = null
    var utcoffset: Int? = null
    var zip: String? = null
}
