/*
 * Mutable record whose fields all default to null, so it can start empty.
 */
package de.bravirel.agmasdk.android.ortb2

data class BrandVersion(
    var brand: String? = null,
    var version: List<String>? = null,
    var ext: Map<String, Any>? = null
)
