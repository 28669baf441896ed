/*
 * Tags OkHttp requests with a CallLogTag only when verbose logging is enabled.
 */
@file:JvmName("CallLogTagKt")

package de.evlator.httpx.internal

import android.annotation.SuppressLint
import android.util.Log
import okhttp3.Request

@SuppressLint("WrongConstant")
fun Request.Builder.attachCallLogTag(callLogTag: String, id: Int) = this.apply {
    if (Log.isLoggable(callLogTag, Log.VERBOSE)) {
        // Keyed by class, so it can be read back via tag(CallLogTag::class.java).
        tag(CallLogTag::class.java, CallLogTag(callLogTag, id))
    }
}
