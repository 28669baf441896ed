/*
 * Holds a per-call log label and id, plus proxy type and response slots.
 */
package de.evlator.httpx.internal

import java.net.Proxy
import okhttp3.Response

class CallLogTag(@JvmField val tag: String, @JvmField val id: Int) {
    @JvmField
    var proxyType : Proxy.Type = Proxy.Type.DIRECT
    @JvmField
    var response : Response? = null
}
