/*
 * Process-wide payment configuration kept in a singleton object. Builder writes each setting
 * straight into that object. build() then checks that payment data is present and decodes it into
 * an RSA public key. After that, the lookup methods read the configured subscriptions.
 */
package de.evlator.libPayment.googlePlay.model

import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec

object PaymentSettings {
    /**
     * Assigned only by Builder.build(). Reading it before a successful build throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var key: PublicKey
    internal val listSubscriptionsInformation = ArrayList<Subscription>()
    internal val skuListInAppProducts = ArrayList<String>()

    internal var useFeatureSubscription = true
    /**
     * Starts empty, so build() fails until setPaymentData supplies bytes.
     */
    internal var paymentData = ByteArray(0)

    internal var crossDeviceCouponUrl: String? = null
    internal var crossDeviceCouponMD5Check: String? = null

    internal var DEBUG_MODE = false

    /**
     * Linear scan that returns the first subscription whose sku matches, or null.
     */
    fun getSubscriptionInformation(sku: String): Subscription? {
        if (listSubscriptionsInformation.isNotEmpty()) {
            for (subscription in listSubscriptionsInformation) {
                if (subscription.sku == sku) {
                    return subscription
                }
            }
        }

        return null
    }

    /**
     * Builds a new list on each call, in the order of listSubscriptionsInformation.
     */
    fun getSubscriptionsSkus(): List<String> {
        val skus = mutableListOf<String>()

        for (subscription in listSubscriptionsInformation) {
            skus.add(subscription.sku)
        }

        return skus
    }

    class Builder {

        /**
         * Every Builder refers to the same singleton, so setters take effect immediately, even if
         * build() is never called or fails.
         */
        private val settings = PaymentSettings

        /**
         * Replaces any previously configured subscriptions instead of appending.
         */
        fun setSubscriptionsInformation(subs: List<Subscription>): Builder {
            settings.listSubscriptionsInformation.clear()
            settings.listSubscriptionsInformation.addAll(subs)
            return this
        }

        fun setInAppProductsSkus(skus: List<String>): Builder {
            settings.skuListInAppProducts.clear()
            settings.skuListInAppProducts.addAll(skus)
            return this
        }

        fun setFeatureSubscriptionEnabled(enabled: Boolean): Builder {
            settings.useFeatureSubscription = enabled
            return this
        }

        fun setDebugMode(enabled: Boolean): Builder {
            settings.DEBUG_MODE = enabled
            return this
        }

        fun setPaymentData(data: ByteArray): Builder {
            settings.paymentData = data
            return this
        }

        fun setCrossDeviceCouponUrl(url: String): Builder {
            settings.crossDeviceCouponUrl = url
            return this
        }

        fun setCrossDeviceCouponMD5Check(s: String): Builder {
            settings.crossDeviceCouponMD5Check = s
            return this
        }

        fun build(): PaymentSettings {
            if (settings.paymentData.isEmpty()) {
                throw IllegalStateException("PaymentData missing")
            }

            try {
                // The bytes must be an X.509 SubjectPublicKeyInfo encoding of an RSA key.
                settings.key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(settings.paymentData))
            } catch (t: Throwable) {
                // Any decoding failure, such as wrong key bytes, is rethrown as
                // IllegalArgumentException. Settings made earlier stay applied.
                throw IllegalArgumentException(t)
            }

            return settings
        }
    }

    class Subscription(internal val sku: String,
                             internal val runtimeInDays: Int)

}
