/*
 * Read-only access to a native ad's title, body, image URL and extra content, all of which may be
 * null.
 */
package de.evlator.ads

interface INativeAdData {
    fun getAdTitle(): String?
    fun getAdBody(): String?
    fun getAdImageUrl(): String?
    fun getAdExtraContent(): String?
}
