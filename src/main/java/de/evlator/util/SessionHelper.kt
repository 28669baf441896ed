/*
 * Adds a session cookie for a URL to the shared HTTP client's cookie jar, optionally clearing the
 * jar first.
 */
package de.evlator.util

import de.evlator.gong.model.session.SessionCookieJar
import de.evlator.httpx.HttpClient
import java.net.URI
import kotlin.jvm.JvmStatic
import okhttp3.Cookie

object SessionHelper {
    private const val TAG = "SessionHelper"
    @JvmStatic
    fun createAndAddSessionCookie(
        url: String,
        sessionName: String? = null,
        sessionValue: String? = null,
        clearFirst: Boolean = false
    ) {
        // Clearing happens before validation, so stored cookies are removed even when no cookie is
        // added afterwards.
        if (clearFirst) {
            (HttpClient.okHttpClient.cookieJar as? SessionCookieJar)?.clearCookies()
        }
        if (sessionName.isNullOrBlank() || sessionValue.isNullOrBlank()) {
            de.evlator.util.Log.e(TAG, "Error create cookie for url = $url")
            return
        }

        // Path and domain come from the URL, an empty path becoming "/"; URI.create throws on a malformed URL.
        val uri = URI.create(url)
        val cookie = Cookie.Builder()
            .name(sessionName)
            .value(sessionValue)
            .path(uri.path.ifEmpty { "/" })
            .domain(uri.host)
            .build()
        // Cookies are stored only when the client's jar is a SessionCookieJar; otherwise the error
        // is logged and nothing is stored.
        val jar = HttpClient.okHttpClient.cookieJar as? SessionCookieJar
        if (jar != null) {
            jar.add(cookie)
            return
        }
        de.evlator.util.Log.e(TAG, "Error create cookie for url = $url")
    }
}
