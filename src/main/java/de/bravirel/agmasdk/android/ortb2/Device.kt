package de.bravirel.agmasdk.android.ortb2

/**
 * OpenRTB 2 device object describing the user's device.
 */
data class Device(
    var geo: Geo? = null,
    var dnt: Int? = null,
    var lmt: Int? = null,
    var ua: String? = null,
    var sua: UserAgent? = null,
    var ip: String? = null,
    var ipv6: String? = null,
    var devicetype: Int? = null,
    var make: String? = null,
    var model: String? = null,
    var os: String? = null,
    var osv: String? = null,
    var hwv: String? = null,
    var h: Int? = null,
    var w: Int? = null,
    var ppi: Int? = null,
    var pxratio: Double? = null,
    var js: Int? = null,
    var geofetch: Int? = null,
    var flashver: String? = null,
    var language: String? = null,
    var langb: String? = null,
    var carrier: String? = null,
    var mccmnc: String? = null, // MCC-MNC
    var connectiontype: Int? = null,
    var ifa: String? = null,
    var didsha1: String? = null,
    var didmd5: String? = null,
    var dpidsha1: String? = null,
    var dpidmd5: String? = null,
    var macsha1: String? = null,
    var macmd5: String? = null,
    var ext: Map<String, Any>? = null
)
