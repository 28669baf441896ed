@file:JvmName("HttpClientUtilsKt")

package de.evlator.httpx

import android.net.Uri
import java.net.MalformedURLException
import java.net.URL
import java.net.URLStreamHandler
import java.util.Locale

/**
 * Defines the dummy class to just prevent URLStreamHandler based on systems known protocol classes.
 */
private val DummyURLStreamHandler = object : URLStreamHandler() { override fun openConnection(url: URL) = throw NotImplementedError() }

/**
 * Selects the [URLStreamHandler] for the given [protocol]: null (the system handler) for the known protocols
 * http, https, ftp, jar and file, otherwise the dummy handler.
 */
private fun selectURLStreamHandler(protocol: String?) = when (protocol?.lowercase(Locale.ENGLISH)) {
    // A string without a recognisable protocol still gets the dummy handler, so URL construction
    // does not fall back to a system handler.
    null -> DummyURLStreamHandler
    "http", "https" -> null
    "ftp" -> null
    "jar" -> null
    "file" -> null
    else -> DummyURLStreamHandler
}

/**
 * Returns the protocol spec of this string or null, if there is none.
 *
 * The protocol spec is examined to be complete before the first ':' and having at least 1 character, the first being
 * a letter. After an optional "url:" prefix the protocol pattern is letters, digits and the characters '+', '-'
 * and '.'.
 */
private val String.protocol: String?
    get() {
        var end = length
        // Leading and trailing characters up to ' ' are ignored, matching how java.net.URL trims a
        // spec.
        while (end > 0 && this[end - 1] <= ' ') end--
        var start = 0
        while (start < end && this[start] <= ' ') start++
        if (regionMatches(start, "url:", 0, 4, true))
            // The "url:" prefix is matched case-insensitively and skipped, so "URL:http:x" yields
            // "http".
            start += 4
        if (start < length && this[start] == '#')
            // A spec starting with '#' is a fragment reference and has no protocol.
            return null
        var index = start
        while (index < end) {
            when (get(index)) {
                '/' -> return null
                ':' -> if (start == index || !this[start].isLetter()) return null else break
            }
            index++
        }
        // no ':' found
        if (index >= end)
            // Only a ':' before the trimmed end counts; "http" alone has no protocol.
            return null
        var check = start
        // Starts after the first character, which was already checked as a letter; e.g. "svn+ssh:"
        // passes, "a_b:" fails.
        while (++check < index) {
            when (val chr = get(check)) {
                '+', '-', '.' -> Unit
                else -> if (!chr.isLetterOrDigit()) return null
            }
        }
        // Case is kept as written; callers lowercase it where needed.
        return substring(start, index)
    }


/**
 * Checks, whether this string has no protocol spec.
 *
 * The protocol spec is examined to be complete before the first ':' and having at least 1 character, the first being
 * a letter. After an optional "url:" prefix the protocol pattern is letters, digits and the characters '+', '-'
 * and '.'.
 */
inline val String.hasNoProtocol @JvmName("hasNoProtocol") get() = !hasProtocol


/**
 * Checks, whether this string has a protocol spec.
 *
 * The protocol spec is examined to be complete before the first ':' and having at least 1 character, the first being
 * a letter. After an optional "url:" prefix the protocol pattern is letters, digits and the characters '+', '-'
 * and '.'.
 */
val String.hasProtocol: Boolean
    /**
     * Same scan as the private protocol property, but returns only whether a protocol was found,
     * avoiding the substring.
     */
    @JvmName("hasProtocol")
    get() {
        var end = length
        while (end > 0 && this[end - 1] <= ' ') end--
        var start = 0
        while (start < end && this[start] <= ' ') start++
        if (regionMatches(start, "url:", 0, 4, true))
            start += 4
        if (start < length && this[start] == '#')
            return false
        var index = start
        while (index < end) {
            when (get(index)) {
                '/' -> return false
                ':' -> if (start == index || !this[start].isLetter()) return false else break
            }
            index++
        }
        // no ':' found
        if (index >= end)
            return false
        // Reuses start as the cursor since its value is no longer needed after this check.
        while (++start < index) {
            when (val chr = get(start)) {
                '+', '-', '.' -> Unit
                else -> if (!chr.isLetterOrDigit()) return false
            }
        }
        return true
    }


/**
 * Converts [this] [String] into a [URL] using the handler chosen by [selectURLStreamHandler].
 */
@Throws(MalformedURLException::class)
fun String.toURL(): URL = URL(null, this, selectURLStreamHandler(protocol))


/**
 * Converts [this] [String] to a [Uri] using [Uri.parse]
 */
@Suppress("unused")
fun String.toUri(): Uri = Uri.parse(this)


/**
 * Removes the default port from a http, https or ftp URL and any port from a jar or file URL. Other URLs are
 * returned unchanged.
 */
@Suppress("unused")
@Throws(MalformedURLException::class)
fun URL.stripDefaultPort() =
        if (port == -1) this
        else when (protocol) {
            "http" -> if (port != 80) this else URL(protocol, host, -1, "${path ?: ""}${if (query == null) "" else "?$query"}${if (ref == null) "" else "#$ref"}", selectURLStreamHandler(protocol))
            "https" -> if (port != 443) this else URL(protocol, host, -1, "${path ?: ""}${if (query == null) "" else "?$query"}${if (ref == null) "" else "#$ref"}", selectURLStreamHandler(protocol))
            "ftp" -> if (port != 21) this else URL(protocol, host, -1, "${path ?: ""}${if (query == null) "" else "?$query"}${if (ref == null) "" else "#$ref"}", selectURLStreamHandler(protocol))
            "jar" -> URL(protocol, host, -1, "${path ?: ""}${if (query == null) "" else "?$query"}${if (ref == null) "" else "#$ref"}", selectURLStreamHandler(protocol))
            "file" -> URL(protocol, host, -1, "${path ?: ""}${if (query == null) "" else "?$query"}${if (ref == null) "" else "#$ref"}", selectURLStreamHandler(protocol))
            else -> this
        }


/**
 * Joins the specified relative URL specification with this base url spec. If no protocol is included in the specification
 * a relative joined url is returned. Otherwise, the returned URL is identical to the one of the specification.
 */
@Throws(MalformedURLException::class)
fun URL.join(spec: String): URL {
    return when {
        // A data base cannot serve as a context for relative resolution, so spec is parsed on its
        // own.
        protocol == "data" -> spec.toURL()
        // Only specs without a protocol are resolved against this URL; absolute specs are parsed
        // standalone with their own handler choice.
        spec.hasNoProtocol -> URL(this, spec)
        else -> spec.toURL()
    }
}


/**
 * Joins the [relative] URL specification with the context [this]. If no protocol is included in the [relative] spec,
 * a relative joined url is returned. Otherwise, the returned URL is identical to the one of the [relative] spec.
 */
infix fun String.urlJoin(relative: String): String {
    // A data base or an absolute relative spec is returned as given, without parsing.
    if (startsWith("data:", true) || relative.hasProtocol) {
        return relative
    } else try {
        return URL(this.toURL(), relative).toExternalForm()
    } catch (e: MalformedURLException) {
        e.printStackTrace()
    }
    // On a malformed base the relative spec is returned unchanged instead of throwing.
    return relative
}


/**
 * Appends this query [key] [value] pair to the url and returns the result.
 */
@Suppress("unused")
fun String.appendQueryParameter(key: String, value: String): String {
    // Encoding of key and value follows Uri.Builder; the original string is parsed, not copied
    // verbatim.
    return Uri.parse(this).appendQueryParameter(key, value).toString()
}


/**
 * Appends this query [key] [value] pair to the url [Uri] and returns the result.
 */
fun Uri.appendQueryParameter(key: String, value: String): Uri = buildUpon().appendQueryParameter(key, value).build()


/**
 * Joins the [relative] URL specification with the context [this] and returns the new [Uri] expressed.
 */
infix fun String.uriJoin(relative: String): Uri {
    if (startsWith("data:", true)) {
        return relative.toUri()
    } else if (relative.hasProtocol) {
        return Uri.parse(relative)
    } else try {
        // Resolution goes through java.net.URL, then the external form is reparsed as Uri.
        return Uri.parse(URL(this.toURL(), relative).toExternalForm())
    } catch (e: MalformedURLException) {
        e.printStackTrace()
    }
    // Like urlJoin, a malformed base falls back to the relative spec alone.
    return Uri.parse(relative)
}
