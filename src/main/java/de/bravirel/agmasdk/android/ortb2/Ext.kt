/*
 * Returns the map's "consent" entry, or null when absent or not a String.
 */
package de.bravirel.agmasdk.android.ortb2

fun Map<String, Any>.consentString(): String? = this["consent"] as? String
