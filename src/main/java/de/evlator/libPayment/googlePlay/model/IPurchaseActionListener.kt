/*
 * Callback contract for purchase, consume, SKU-detail, purchase-query and cross-device-coupon
 * outcomes. Success and failure arrive on separate methods.
 */
package de.evlator.libPayment.googlePlay.model

interface IPurchaseActionListener {
    /**
     * extraData and purchase may be null; the other arguments are always given.
     */
    fun onPurchaseFinished(sku: String, extraData: String?, orderId: String, token: String, purchase: Any?)

    fun onConsumeItemFinished()

    fun onConsumeItemFailed(error: String?)

    fun onPurchaseFailed(error: String?)

    fun onPurchaseAbort()

    fun onPurchaseAlreadyOwned()

    fun onTrackPurchaseDone(sku: String)

    fun onSkuDetailsUpdated()

    fun onQueryPurchasesDone()

    fun onPurchasesUpdated()

    /**
     * coupon may be null.
     */
    fun onCrossDeviceCouponFinished(coupon: CrossDeviceCoupon?)

    fun onCrossDeviceCouponFailed(error: String?)
}
