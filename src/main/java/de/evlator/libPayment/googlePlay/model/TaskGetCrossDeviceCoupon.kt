/*
 * Requests a cross-device coupon over HTTP and interprets the JSON reply. At construction, the
 * token, expiry time and signature are serialized into a JSON object and posted as the form field
 * "data". onProcess then reads the reply's fields. It leaves either outState true with outCoupon
 * set, or outState false with outMessage set. A companion helper computes lowercase hex MD5
 * checksums.
 */
package de.evlator.libPayment.googlePlay.model

import de.evlator.httpx.HttpClientJsonReaderTask
import de.evlator.httpx.toURL
import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import de.evlator.jsonx.JsonStringer

import java.net.MalformedURLException
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import okhttp3.FormBody

class TaskGetCrossDeviceCoupon @Throws(JsonException::class) constructor(
        val inUrl: String,
        private val inToken: String,
        private val inExpireTime: Int,
        private val inSignature: String
) : HttpClientJsonReaderTask() {

    companion object {
        /**
         * Returns 32 lowercase hex characters, or null when MD5 is unavailable. The input string
         * is encoded with Kotlin's default UTF-8.
         */
        fun buildMD5Checksum(data: String): String? {
            var result: String? = null

            try {
                val md = MessageDigest.getInstance("MD5")
                md.update(data.toByteArray())
                val digest = md.digest()
                val sb = StringBuilder()

                for (b in digest) {
                    // Masking turns a signed byte into 0..255: byte -1 becomes "ff", and byte 10
                    // becomes "a", which the loop pads to "0a".
                    var s = Integer.toHexString(b.toInt() and 0xff)

                    while (s.length < 2) {
                        s = "0$s"
                    }
                    sb.append(s)
                }

                result = sb.toString()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }

            return result
        }
    }

    internal var outCoupon: CrossDeviceCoupon? = null
    internal var outMessage: String? = null

    internal var outState = false

    /**
     * The request body is set at construction, so its values cannot change afterwards. JSON
     * building may throw JsonException, which the constructor declares.
     */
    init {
        post(FormBody.Builder()
                .add("data", JsonStringer(StringBuilder())
                        .beginObject()
                        .name("token").value(inToken)
                        .name("expireTime").value(inExpireTime)
                        .name("sig").value(inSignature)
                        .endObject()
                        .toString())
                .build())
    }

    override val url: URL
        @Throws(MalformedURLException::class)
        get() = inUrl.toURL()

    override fun onProcess(reader: JsonReader) {
        var message: String? = null
        var state = false
        var coupon: String? = null
        // -1 stays as the count when the reply has no usable "count".
        var redeemableCount = -1

        try {
            if (reader.optBeginObject()) {
                while (reader.hasNext()) {
                    // Unknown names are skipped, and either "message" or "msg" fills the message.
                    when (reader.nextName()) {
                        "coupon" -> coupon = reader.optString(null)
                        "count" -> redeemableCount = reader.optInt(-1)
                        "state" -> state = reader.optBoolean(false)
                        "message", "msg" -> message = reader.optString(null)
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
            }

            if (state) {
                outState = true
                // A missing coupon makes !! throw, which the catch below turns into the generic
                // error. The expiry time is set to -1.
                outCoupon = CrossDeviceCoupon(coupon!!, -1, redeemableCount)
                return
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            // any failure, including a missing coupon, falls back to the generic error message
            state = false
            message = null
        }

        // A missing or empty message is replaced with a fixed German error text.
        if (message.isNullOrEmpty()) {
            message = "Es ist ein Fehler bei der Überprüfung aufgetreten"
        }
        outState = false
        outMessage = message
    }

}
