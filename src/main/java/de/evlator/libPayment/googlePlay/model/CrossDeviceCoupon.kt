/*
 * Holds a coupon code, its expiry time and how many times it can be redeemed. It can be built from
 * a JSONObject that carries "coupon" and "count", either throwing or returning null when a field
 * is missing.
 */
package de.evlator.libPayment.googlePlay.model

import android.util.Log

import org.json.JSONException
import org.json.JSONObject

class CrossDeviceCoupon(
        val coupon: String,
        var expireTime: Long,
        val redeemableCount: Int
) {

    @Throws(JSONException::class)
    constructor(o: JSONObject) : this(o.getString(PROP_COUPON), 0, o.getInt(PROP_REDEEMABLE))

    companion object {
        private const val TAG = "CrossDeviceCoupon"

        private const val PROP_COUPON = "coupon"
        private const val PROP_EXPIRE_TIME= "expireTime"
        private const val PROP_REDEEMABLE= "count"

        // Shared zero-length array that callers can use when there are no coupons.
        val EMPTY = emptyArray<CrossDeviceCoupon>()

        /**
         * @see [CrossDeviceCoupon]
         */
        @Throws(JSONException::class)
        fun fromObject(o: JSONObject): CrossDeviceCoupon {
            return CrossDeviceCoupon(o)
        }

        /**
         * @see [CrossDeviceCoupon.fromObject]
         */
        fun fromObjectNoThrow(o: JSONObject): CrossDeviceCoupon? {
            // Stays null when parsing throws JSONException. The error is logged and printed, and
            // null is returned to the caller.
            var result: CrossDeviceCoupon? = null

            try {
                result = fromObject(o)
            } catch (ex: JSONException) {
                Log.e(TAG, "Error read cross device coupon")
                ex.printStackTrace()
            }

            return result
        }
    }
}
