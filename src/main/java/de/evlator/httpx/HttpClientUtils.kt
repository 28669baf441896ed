package de.evlator.httpx

import android.content.Context
import android.os.Looper
import de.evlator.httpx.internal.TestConnectionTask
import de.evlator.net.isIP4Address
import de.evlator.net.isIP6Address
import de.evlator.net.isIpAddress
import kotlin.jvm.JvmStatic

// Java friendly entry point for connection tests and IP address checks
object HttpClientUtils {

    /**
     * Receives the outcome of testConnection; exception may be null when no error was raised.
     */
    interface OnTestConnectionResultListener {
        fun onTestConnectionResult(online: Boolean, errorCode: Int, exception: Throwable?)
    }

    /**
     * Tests the connectivity of the network and runs the given listener when the test is finished.
     *
     * @param listener  Destination for the result.
     * @param flags     Optional flags passed to the test task
     * @param url       Optional URL to test connectivity against
     * @param looper    Optional looper to be used for the callback.
     * @param context   Optional context passed to the test task
     */
    fun testConnection(listener: OnTestConnectionResultListener, flags: Int = 9, url: String = "http://connectivitycheck.gstatic.com/generate_204", looper: Looper? = null, context: Context? = null) {
        // Flags, looper and context go to execute, not to the task constructor; the default url
        // targets an endpoint that answers with HTTP 204.
        TestConnectionTask(url, listener = listener).execute(flags, looper, context)
    }

    /**
     * JvmStatic lets Java callers use HttpClientUtils.isIPAddress without going through INSTANCE.
     */
    @JvmStatic
    fun isIPAddress(address: CharSequence, optionalIP6Brackets: Boolean = false): Boolean = address.isIpAddress(optionalIP6Brackets)

    @JvmStatic
    fun isIP4Address(address: CharSequence): Boolean = address.isIP4Address()

    /**
     * With optionalBrackets set, a bracketed IPv6 form may also be accepted.
     */
    @JvmStatic
    fun isIP6Address(address: CharSequence, optionalBrackets: Boolean = false): Boolean = address.isIP6Address(optionalBrackets)
}
