package de.evlator.httpx

import java.io.InputStream
import java.net.MalformedURLException
import java.net.URL

/**
 * Task, der die URL abruft, die empfangenen Daten aber nicht verarbeitet.
 */
public open class HttpClientNoOpTask @JvmOverloads public constructor(
    private val strUrl: String
) : HttpClientTask() {

    /**
     * The string is converted on each access, so a malformed URL surfaces when the URL is read,
     * not at construction.
     */
    @get:Throws(MalformedURLException::class)
    public override val url: URL
        get() = strUrl.toURL()

    /**
     * The body is intentionally left unread; only the request and response matter.
     */
    override fun onProcess(inputStream: InputStream) {
        // empty
    }
}
