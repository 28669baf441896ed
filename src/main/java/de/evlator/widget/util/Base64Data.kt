/*
 * Value wrapper for a data URI string that Base64DataSupport maps and fetches. Equality and hash
 * use only the URI. Both parts are cut from the string on each read, and mimeType skips the five
 * characters of "data:" up to the first ';'.
 */
package de.evlator.widget.util

/**
 * An image given inline as a base64 data URI ("data:image/png;base64,...").
 */
class Base64Data(val uri: String) {
    /**
     * The image type named in the URI, e.g. "image/png".
     */
    val mimeType: String
        get() = uri.substring(5, uri.indexOf(';'))

    /**
     * The base64 text after the comma.
     */
    val base64: String
        get() = uri.substring(uri.indexOf(',') + 1)

    override fun equals(other: Any?): Boolean = other is Base64Data && other.uri == uri

    override fun hashCode(): Int = uri.hashCode()
}
