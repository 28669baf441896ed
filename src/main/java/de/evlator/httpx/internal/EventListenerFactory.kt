/*
 * Writes a verbose Android log trace of each OkHttp call, one line per lifecycle event followed by
 * indented detail lines, all prefixed with the call's id in brackets. The class serves both as the
 * factory OkHttp asks for a listener and as that listener. create picks one of three listeners:
 * this instance for requests that carry their own CallLogTag, a new instance bound to a fresh
 * numbered tag, or EventListener.NONE. The tag also carries state between events: connectEnd
 * stores the proxy type that requestHeadersEnd uses. responseHeadersEnd stores the response so
 * responseBodyStart can peek its body, and callEnd or callFailed clear it.
 */
package de.evlator.httpx.internal

import android.util.Log

import de.evlator.httpx.HttpClient

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.http.RequestLine
import okhttp3.internal.toHexString

import okio.Buffer

/**
 * mCallLogTag is null on the factory itself and set on listeners that create builds for numbered
 * calls. Because create can return this, one instance may receive events from many calls at once,
 * so all per-call state lives in the tag rather than in fields here.
 */
internal class EventListenerFactory(private val mCallLogTag: CallLogTag?) : EventListener(), EventListener.Factory {

    override fun callStart(call: Call) {
        // Every callback resolves the tag this way: the constructor tag comes first, then the
        // CallLogTag attached to the request, and with neither the event is dropped.
        val callLogTag = mCallLogTag ?: call.request().tag(CallLogTag::class.java)
        if (callLogTag != null) {
            Log.v(callLogTag.tag, "[" + callLogTag.id + "] callStart")
            Log.v(callLogTag.tag, "[" + callLogTag.id + "]   " + call.request().method + " " + call.request().url)
        }
    }

    override fun proxySelectStart(call: Call, url: HttpUrl) {
        val callLogTag = mCallLogTag ?: call.request().tag(CallLogTag::class.java)
        if (callLogTag != null) {
            Log.v(callLogTag.tag, "[" + callLogTag.id + "] proxySelectStart")
            // The escaped dollar sign makes detail lines read literally as "$url=...", which sets
            // them apart from the event-name line above.
            Log.v(callLogTag.tag, "[" + callLogTag.id + "]  \$url=" + url)
        }
    }

    override fun proxySelectEnd(call: Call, url: HttpUrl, proxies: List<Proxy>) {
        val callLogTag = mCallLogTag ?: call.request().tag(CallLogTag::class.java)
        if (callLogTag != null) {
            Log.v(callLogTag.tag, "[" + callLogTag.id + "] proxySelectEnd")
            Log.v(callLogTag.tag, "[" + callLogTag.id + "]  \$url=" + url)
            Log.v(callLogTag.tag, "[" + callLogTag.id + "]  \$proxies=" + proxies)
        }
    }

    override fun dnsStart(call: Call, domainName: String) {
        val callLogTag = mCallLogTag ?: call.request().tag(CallLogTag::class.java)
        if (callLogTag != null) {
            Log.v(callLogTag.tag, "[" + callLogTag.id + "] dnsStart")
            Log.v(callLogTag.tag, "[" + callLogTag.id + "]  \$domainName=" + domainName)
        }
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        val callLogTag = mCallLogTag ?: call.request().tag(CallLogTag::class.java)
        if (callLogTag != null) {
            Log.v(callLogTag.tag, "[" + callLogTag.id + "] dnsEnd")
            Log.v(callLogTag.tag, "[" + callLogTag.id + "]  \$domainName=" + domainName)
            Log.v(callLogTag.tag, "[" + callLogTag.id + "]  \$inetAddressList=" + inetAddressList)
        }
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        val callLogTag = mCallLogTag ?: call.request().tag(CallLogTag::class.java)
        if (callLogTag != null) {
            Log.v(callLogTag.tag, "[" + callLogTag.id + "] connectStart")
            Log.v(callLogTag.tag, "[" + callLogTag.id + "]  \$inetSocketAddress=" + inetSocketAddress)
            Log.v(callLogTag.tag, "[" + callLogTag.id + "]  \$proxy=" + proxy)
        }
    }

    override fun secureConnectStart(call: Call) {
        val callLogTag = mCallLogTag ?: call.request().tag(CallLogTag::class.java)
        if (callLogTag != null) {
            Log.v(callLogTag.tag, "[" + callLogTag.id + "] secureConnectStart")
        }
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        val callLogTag = mCallLogTag ?: call.request().tag(CallLogTag::class.java)
        if (callLogTag != null) {
            Log.v(callLogTag.tag, "[" + callLogTag.id + "] secureConnectEnd")
            Log.v(callLogTag.tag, "[" + callLogTag.id + "]  \$handshake=" + handshake)
        }
    }

    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
        val callLogTag = mCallLogTag ?: call.request().tag(CallLogTag::class.java)
        if (callLogTag != null) {
            Log.v(callLogTag.tag, "[" + callLogTag.id + "] connectEnd")
            Log.v(callLogTag.tag, "[" + callLogTag.id + "]  \$inetSocketAddress=" + inetSocketAddress)
            Log.v(callLogTag.tag, "[" + callLogTag.id + "]  \$proxy=" + proxy)
            Log.v(callLogTag.tag, "[" + callLogTag.id + "]  \$protocol=" + protocol)
            // The proxy type is saved on the tag so requestHeadersEnd can format the request line
            // for that proxy type. A call that fires no connectEnd leaves whatever value the tag
            // already held.
            callLogTag.proxyType = proxy.type()
        }
    }

    override fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
        ioe: IOException
    ) {
        val callLogTag = mCallLogTag ?: call.request().tag(CallLogTag::class.java)
        if (callLogTag != null) {
            Log.v(callLogTag.tag, "[" + callLogTag.id + "] connectFailed")
            Log.v(callLogTag.tag, "[" + callLogTag.id + "]  \$inetSocketAddress=" + inetSocketAddress)
            Log.v(callLogTag.tag, "[" + callLogTag.id + "]  \$proxy=" + proxy)
            // The exception is attached only to the last detail line, so its stack trace is logged
            // once, after the address, proxy and protocol.
            Log.v(callLogTag.tag, "[" + callLogTag.id + "]  \$protocol=" + protocol, ioe)
        }
    }

    override fun connectionAcquired(call: Call, connection: Connection) {
        val callLogTag = mCallLogTag ?: call.request().tag(CallLogTag::class.java)
        if (callLogTag != null) {
            Log.v(callLogTag.tag, "[" + callLogTag.id + "] connectionAcquired")
            // The identity hash tells apart connection objects whose toString output is the same,
            // so an acquired line can be matched to its released line.
            Log.v(callLogTag.tag, "[" + callLogTag.id + "]  \$connection=" + connection + " [0x" + System.identityHashCode(
                connection).toHexString() + "]")
        }
    }

    override fun connectionReleased(call: Call, connection: Connection) {
        val callLogTag = mCallLogTag ?: call.request().tag(CallLogTag::class.java)
        if (callLogTag != null) {
            Log.v(callLogTag.tag, "[" + callLogTag.id + "] connectionReleased")
            Log.v(callLogTag.tag, "[" + callLogTag.id + "]  \$connection=" + connection + " [0x" + System.identityHashCode(
                connection).toHexString() + "]")
        }
    }

    override fun requestHeadersStart(call: Call) {
        val callLogTag = mCallLogTag ?: call.request().tag(CallLogTag::class.java)
        if (callLogTag != null) {
            Log.v(callLogTag.tag, "[" + callLogTag.id + "] requestHeadersStart")
        }
    }

    override fun requestHeadersEnd(call: Call, request: Request) {
        val callLogTag = mCallLogTag ?: call.request().tag(CallLogTag::class.java)
        if (callLogTag != null) {
            Log.v(callLogTag.tag, "[" + callLogTag.id + "] requestHeadersEnd")
            // RequestLine.get receives the proxy type saved by connectEnd, so the logged line
            // follows the request-target form OkHttp picks for that proxy.
            Log.v(callLogTag.tag, "[" + callLogTag.id + "]   " + RequestLine.get(request, callLogTag.proxyType))
            // Headers destructure into name/value pairs, and a repeated header name is logged once
            // per value.
            for ((first, second) in request.headers) {
                Log.v(callLogTag.tag, "[" + callLogTag.id + "]   " + first + ": " + second)
            }
        }
    }

    /**
     * An IOException from writeTo below leaves this callback unhandled.
     */
    @Throws(IOException::class)
    override fun requestBodyStart(call: Call) {
        val callLogTag = mCallLogTag ?: call.request().tag(CallLogTag::class.java)
        if (callLogTag != null) {
            // Content length -1 means unknown and still qualifies, while 0 is skipped as an empty
            // body. Only type "application" with subtype "x-www-form-urlencoded" or "json" passes
            // the last check.
            Log.v(callLogTag.tag, "[" + callLogTag.id + "] requestBodyStart")
            // Only form and JSON bodies that can be written more than once are logged
            call.request().body
                ?.takeIf { !it.isOneShot() }
                ?.takeIf { it.contentLength().let { length -> length == -1L || length > 0 } }
                ?.takeIf { body ->
                    body.contentType()
                        ?.takeIf { it.type == "application" }
                        ?.takeIf { it.subtype == "x-www-form-urlencoded" || it.subtype == "json" } != null
                }
                ?.let {
                    // writeTo runs here in addition to the real send, which is why one-shot bodies
                    // are excluded. The whole body is copied into memory regardless of its size.
                    val buffer = Buffer()
                    it.writeTo(buffer)
                    Log.v(callLogTag.tag, "[" + callLogTag.id + "]   " + buffer.readUtf8())
                }
        }
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        val callLogTag = mCallLogTag ?: call.request().tag(CallLogTag::class.java)
        if (callLogTag != null) {
            Log.v(callLogTag.tag, "[" + callLogTag.id + "] requestBodyEnd")
            Log.v(callLogTag.tag, "[" + callLogTag.id + "]  \$byteCount=" + byteCount)
        }
    }

    override fun requestFailed(call: Call, ioe: IOException) {
        val callLogTag = mCallLogTag ?: call.request().tag(CallLogTag::class.java)
        if (callLogTag != null) {
            Log.v(callLogTag.tag, "[" + callLogTag.id + "] requestFailed", ioe)
        }
    }

    override fun responseHeadersStart(call: Call) {
        val callLogTag = mCallLogTag ?: call.request().tag(CallLogTag::class.java)
        if (callLogTag != null) {
            Log.v(callLogTag.tag, "[" + callLogTag.id + "] responseHeadersStart")
        }
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        val callLogTag = mCallLogTag ?: call.request().tag(CallLogTag::class.java)
        if (callLogTag != null) {
            Log.v(callLogTag.tag, "[" + callLogTag.id + "] responseHeadersEnd")
            // The reason phrase is appended only when non-empty, so a response with message "OK"
            // logs like "http/1.1 200 OK", and one with an empty message logs like "h2 200"
            // without a trailing space.
            Log.v(callLogTag.tag, "[" + callLogTag.id + "]   " + response.protocol + " " + response.code + response.message.takeIf { it.isNotEmpty() }?.let { " $it" }.orEmpty())
            for ((first, second) in response.headers) {
                Log.v(callLogTag.tag, "[" + callLogTag.id + "]   " + first + ": " + second)
            }
            // The response is kept on the tag for responseBodyStart, since that callback receives
            // only the call.
            callLogTag.response = response
        }
    }

    /**
     * An IOException from the peeked read leaves this callback unhandled.
     */
    @Throws(IOException::class)
    override fun responseBodyStart(call: Call) {
        val callLogTag = mCallLogTag ?: call.request().tag(CallLogTag::class.java)
        if (callLogTag != null) {
            Log.v(callLogTag.tag, "[" + callLogTag.id + "] responseBodyStart")
            // Nothing is logged when no response was stored or it has no body.
            callLogTag.response
                ?.body
                ?.source()
                ?.peek()
                ?.let {
                    // peek reads ahead without consuming the real source, so the caller still
                    // receives the full body. A single read takes at most 4096 bytes and may
                    // return fewer. At end of stream it returns -1 and an empty line is logged.
                    val buffer = Buffer()
                    it.read(buffer, 4096L)
                    Log.v(callLogTag.tag, "[" + callLogTag.id + "]   " + buffer.readUtf8())
                }
        }
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        val callLogTag = mCallLogTag ?: call.request().tag(CallLogTag::class.java)
        if (callLogTag != null) {
            Log.v(callLogTag.tag, "[" + callLogTag.id + "] responseBodyEnd")
            Log.v(callLogTag.tag, "[" + callLogTag.id + "]  \$byteCount=" + byteCount)
        }
    }

    override fun responseFailed(call: Call, ioe: IOException) {
        val callLogTag = mCallLogTag ?: call.request().tag(CallLogTag::class.java)
        if (callLogTag != null) {
            Log.v(callLogTag.tag, "[" + callLogTag.id + "] responseFailed", ioe)
        }
    }

    override fun callEnd(call: Call) {
        val callLogTag = mCallLogTag ?: call.request().tag(CallLogTag::class.java)
        if (callLogTag != null) {
            Log.v(callLogTag.tag, "[" + callLogTag.id + "] callEnd")
            // Clearing the stored response stops the tag from holding it after the call. This
            // matters when a request-supplied tag outlives the call.
            callLogTag.response = null
        }
    }

    override fun callFailed(call: Call, ioe: IOException) {
        val callLogTag = mCallLogTag ?: call.request().tag(CallLogTag::class.java)
        if (callLogTag != null) {
            Log.v(callLogTag.tag, "[" + callLogTag.id + "] callFailed", ioe)
            callLogTag.response = null
        }
    }

    override fun canceled(call: Call) {
        val callLogTag = mCallLogTag ?: call.request().tag(CallLogTag::class.java)
        if (callLogTag != null) {
            Log.v(callLogTag.tag, "[" + callLogTag.id + "] canceled")
        }
    }

    override fun satisfactionFailure(call: Call, response: Response) {
        val callLogTag = mCallLogTag ?: call.request().tag(CallLogTag::class.java)
        if (callLogTag != null) {
            Log.v(callLogTag.tag, "[" + callLogTag.id + "] satisfactionFailure")
        }
    }

    override fun cacheHit(call: Call, response: Response) {
        val callLogTag = mCallLogTag ?: call.request().tag(CallLogTag::class.java)
        if (callLogTag != null) {
            Log.v(callLogTag.tag, "[" + callLogTag.id + "] cacheHit")
        }
    }

    override fun cacheMiss(call: Call) {
        val callLogTag = mCallLogTag ?: call.request().tag(CallLogTag::class.java)
        if (callLogTag != null) {
            Log.v(callLogTag.tag, "[" + callLogTag.id + "] cacheMiss")
        }
    }

    override fun cacheConditionalHit(call: Call, cachedResponse: Response) {
        val callLogTag = mCallLogTag ?: call.request().tag(CallLogTag::class.java)
        if (callLogTag != null) {
            Log.v(callLogTag.tag, "[" + callLogTag.id + "] cacheConditionalHit")
        }
    }

    /**
     * Called once per call. The returned listener receives every event of that call.
     */
    override fun create(call: Call): EventListener {
        val request = call.request()
        // A request with its own tag is handled by this instance, and each callback reads the tag
        // from the request. Calls that use that tag share its response and proxy type fields.
        if (request.tag(CallLogTag::class.java) != null) {
            return this
        }

        // Requests tagged with KnownTag skip numbering and always get NONE.
        if (request.tag(KnownTag::class.java) == null) {
            val callId: Int
            // Locking on HttpClient makes the increment and the read one step, so concurrent calls
            // never share an id. For example, if ID is 7, this call takes 8. The id is used up
            // even when logging then turns out to be disabled.
            synchronized(HttpClient) {
                HttpClient.ID++
                callId = HttpClient.ID
            }

            val otherTag = HttpClient.otherCallLogTag
            // A numbered listener is built only when verbose logging is enabled for the tag.
            // Otherwise the call gets NONE and no per-event work is done.
            if (Log.isLoggable(otherTag, Log.VERBOSE)) {
                return EventListenerFactory(CallLogTag(otherTag, callId))
            }
        }

        // EventListener.NONE ignores every event, so such calls produce no log output.
        return NONE
    }
}
