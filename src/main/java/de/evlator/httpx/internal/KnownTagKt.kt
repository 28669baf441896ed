/*
 * Tags a request builder with KnownTag, keyed by KnownTag's class.
 */
@file:JvmName("KnownTagKt")

package de.evlator.httpx.internal

import okhttp3.Request

fun Request.Builder.attachKnownTag(): Request.Builder {
    return tag(KnownTag::class.java, KnownTag)
}
