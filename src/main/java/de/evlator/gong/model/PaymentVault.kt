package de.evlator.gong.model

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

import de.evlator.app.ContextProvider
import de.evlator.gong.app.AbstractApplication
import de.evlator.gong.base.R
import de.evlator.gong.model.session.AbstractSession
import de.evlator.libPayment.googlePlay.PaymentContext
import de.evlator.libPayment.googlePlay.model.CrossDeviceCoupon
import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener
import de.evlator.libPayment.googlePlay.model.PaymentSettings

import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps handling of payment requests at one place.
 *
 * Set of static methods which provide quick and easy access
 * to [de.evlator.libPayment.googlePlay.PaymentContext].
 * Also, it triggers loading of ads when loading of app config
 * finished.
 */
object PaymentVault {
    private const val DEBUG = false
    private const val TAG = "PaymentVault"

    private var paymentContext: PaymentContext? = null

    /**
     * Copy-on-write lists let callbacks iterate while other threads add or remove listeners,
     * without locking.
     */
    private val paymentListeners = CopyOnWriteArrayList<IPurchaseActionListener>()
    private val asyncDataLoadCallbacks = CopyOnWriteArrayList<IAsyncDataLoadCallback>()

    private val paymentCallback = object: IPurchaseActionListener {
        override fun onSkuDetailsUpdated() {
        }

        override fun onQueryPurchasesDone() {
        }

        // The ads decision is re-run before forwarding, so registered listeners already see the
        // updated ad state.
        override fun onPurchasesUpdated() {
            handlePaymentLoadingDone()
            for (l in paymentListeners) l.onPurchasesUpdated()
        }

        override fun onTrackPurchaseDone(sku: String) {
            AbstractApplication.trackPurchaseFinished(ContextProvider.getAnyContext(), sku)
        }

        override fun onPurchaseFinished(sku: String, extraData: String?, orderId: String, token: String, purchase: Any?) {
        }

        override fun onPurchaseAlreadyOwned() {
        }

        override fun onPurchaseAbort() {
        }

        override fun onPurchaseFailed(error: String?) {
        }

        override fun onConsumeItemFinished() {
        }

        override fun onConsumeItemFailed(error: String?) {
        }

        override fun onCrossDeviceCouponFinished(coupon: CrossDeviceCoupon?) {
        }

        override fun onCrossDeviceCouponFailed(error: String?) {
        }
    }

    /**
     * Only a successful load re-runs the decision; failures leave the current state unchanged.
     */
    private val remoteConfigCallback = object : IRemoteConfigCallback {
        override fun onConfigLoadSuccess(fromOnlineSource: Boolean) {
            handleRemoteConfigLoaded(fromOnlineSource)
        }

        override fun onConfigLoadFailed(fromOnlineSource: Boolean) {
            // No need to do anything here.
        }
    }

    /**
     * Any change to ad data in the session re-runs the ads decision.
     */
    private val appDataChangedCallback = object : IAppAdDataListener {
        override fun onAppAdDataChanged() {
            handleInitAllTheStuff()
        }
    }




//    +----------------------------------------------------------------------------------------------------------------+
//    | PUBLIC
//    +----------------------------------------------------------------------------------------------------------------+


    fun addAsyncDataLoadCallback(l: IAsyncDataLoadCallback?) {
        // Duplicates are ignored, so a callback is notified at most once per run.
        if (null != l && !asyncDataLoadCallbacks.contains(l)) asyncDataLoadCallbacks.add(l)
    }

    fun removeAsyncDataLoadCallback(l: IAsyncDataLoadCallback?) {
        if (null != l) asyncDataLoadCallbacks.remove(l)
    }

    fun onAppInit(ctx: Context, settings: PaymentSettings?) {
        // Unsynchronized fast path. The check is repeated inside the lock so that concurrent first
        // calls build the context only once.
        if (null != paymentContext) return

        synchronized(PaymentVault) {
            if (null == paymentContext) {
                // Check if the app wants to use google play payment system.
                if (ctx.resources.getBoolean(R.bool.hasGooglePlayPayment)
                    && null != settings) { paymentContext = PaymentContext.buildPaymentContext(ctx, settings) }
            }
        }
    }

    /**
     * Must follow onAppInit. Otherwise only the config and ad-data listeners are registered, and
     * no purchase callbacks ever arrive.
     */
    fun onAppUp(ctx: Context) {
        synchronized(PaymentVault) {
            // The listener is attached before create() so that callbacks fired during creation are
            // not missed.
            paymentContext?.addPurchaseActionListener(paymentCallback)
            paymentContext?.create()
            AbstractAppConfig.addAppConfigListener(remoteConfigCallback)
            AbstractSession.addAppAdDataListener(appDataChangedCallback)
        }
    }

    /**
     * Reverses onAppUp. The context object itself is kept, so a later onAppInit returns early and
     * does not rebuild it.
     */
    fun onAppDown(ctx: Context) {
        synchronized(PaymentVault) {
            paymentContext?.removePurchaseActionListener(paymentCallback)
            paymentContext?.destroy()
            AbstractAppConfig.removeAppConfigListener(remoteConfigCallback)
            AbstractSession.removeAppAdDataListener(appDataChangedCallback)
        }
    }




    // +--------------------------------------------------+
    // | Shortcuts for payment
    // +--------------------------------------------------+


    /**
     * Adds a callback to inform any component if Google Play Payment has
     * new details or purchases to show up to user.
     */
    fun addPurchaseActionListener(l:IPurchaseActionListener) { paymentContext?.addPurchaseActionListener(l) }


    /** Removes connected callback. */
    fun removePurchaseActionListener(l:IPurchaseActionListener) { paymentContext?.removePurchaseActionListener(l) }


    /** Tells if initialization of all needed service factories does finish. */
    fun isPaymentReady(): Boolean = paymentContext?.isReady() ?: false


    /** Checks if the payment subscriptions was pulled from play maket at least once. */
    fun hasSubscriptionPulledOnce(): Boolean = paymentContext?.subscriptionsPulledOnce ?: false


    /** Checks if the payment in app products was pulled from play maket at least once. */
    fun hasInAppPurchasesPulledOnce(): Boolean = paymentContext?.inAppProductsPulledOnce ?: false


    /** Triggers refresh of details and purchases from play market. */
    fun triggerRefreshData() {
        paymentContext?.updatePurchases()
        paymentContext?.updateDetails()
    }


    /** Returns list of in app purchase details. */
    fun getSkuDetailsInApp(): List<ProductDetails> = paymentContext?.getInAppProductDetails() ?: ArrayList()


    /** Returns list of subscription purchase details. */
    fun getSkuDetailsSubscriptions(): List<ProductDetails> = paymentContext?.getSubscriptionProductDetails() ?: ArrayList()


    /** Returns list of in app sku purchases. */
    fun getPurchasesInApp(): List<Purchase> = paymentContext?.getOwnedInAppProducts() ?: ArrayList()


    /** Returns list of subscription sku purchases. */
    fun getPurchasesSubscription(): List<Purchase> = paymentContext?.getOwnedSubscriptions() ?: ArrayList()


    /** Starts process to purchase a subscription product determined by sku. */
    fun startPurchaseSub(activity: Activity,
                         sku: String,
                         extraData: String? = null,
                         l: IPurchaseActionListener? = null): Boolean
        = paymentContext?.startPurchaseSubscription(activity, sku, extraData, l) ?: false


    /** Starts process to purchase an in app product determined by sku. */
    fun startPurchaseInApp(activity: Activity,
                           sku: String,
                           extraData: String? = null,
                           l: IPurchaseActionListener? = null): Boolean
        = paymentContext?.startPurchaseInAppProduct(activity, sku, extraData, l) ?: false


    /** Starts simple consumption of item without any purchase UI. */
    fun startConsumeItem(activity: Activity, sku: String, l: IPurchaseActionListener): Boolean
        = paymentContext?.startConsumeItem(activity, sku, l) ?: false


    /** Returns detail object for given sku or null. */
    fun getDetailForSku(sku: String): ProductDetails? = paymentContext?.getDetailForSku(sku)


    /** Returns expire time for subscription with given sku or 0. */
    fun getExpireTime(sku: String): Int = paymentContext?.getExpireTime(sku) ?: 0


    /** Tells if an item is already purchased or not. */
    fun isPurchased(sku: String): Boolean = paymentContext?.isPurchased(sku) ?: false


    /** Returns saved CrossDeviceCoupon or null if it's empty. */
    fun getCrossDeviceCoupon(): CrossDeviceCoupon? = paymentContext?.crossDeviceCoupon


    /** Triggers refresh of CrossDeviceCoupon from server. */
    fun refreshCrossDeviceCoupon() { paymentContext?.refreshCrossDeviceCoupon() }




//    +----------------------------------------------------------------------------------------------------------------+
//    | PRIVATE
//    +----------------------------------------------------------------------------------------------------------------+


    // +--------------------------------------------------+
    // | Payment callback handling
    // +--------------------------------------------------+


    private fun handleRemoteConfigLoaded(fromRemoteSource: Boolean) {
        handleInitAllTheStuff()
    }


    private fun handlePaymentLoadingDone() {
        handleInitAllTheStuff()
    }




    // +--------------------------------------------------+
    // | Impl
    // +--------------------------------------------------+


    /**
     * Central point of app initialization. After each creation of app config and
     * payment context this method is called and tries to collect all the relevant data
     * to decide if initialization of other factories is allowed or not.
     */
    private fun handleInitAllTheStuff() {
        // Without an application instance there is nothing to decide, and the listeners are not
        // notified on this path.
        val app = AbstractApplication.getInstance() ?: return

        // Ads are shown when no payment method is enabled, or when one is enabled, the
        // subscription list has been pulled at least once and the user holds no subscription.
        // Until the first pull, a paying app never counts as ad-free.
        val showAdsEvent = app.isAnyPaymentMethodEnabled() && hasSubscriptionPulledOnce() && !app.hasSubscription() || !app.isAnyPaymentMethodEnabled()
        // This requires the resource flag plus either the online or the default config. With only
        // the flag set, ads wait for a config load callback.
        val showAdsConfig = app.resources.getBoolean(R.bool.useRemoteConfigSettingAds) && (AbstractAppConfig.isOnlineConfigLoaded() || AbstractAppConfig.isDefaultConfigLoaded())

        // The ads factory only loads when both the purchase state and the config allow it. If only
        // the config is missing, nothing is disabled, so a later config load can still start ads.
        if (showAdsEvent && showAdsConfig) {
            AbstractApplication.loadAndInitAdsFactory(app)
            AbstractApplication.initPresentConsentTools(app)

        } else if (!showAdsEvent) {
            AbstractApplication.disableAdsFactory()
        }

        // Listeners are told after every run, whatever the ads decision was, so a caller can
        // re-check its state on each change.
        for (l in asyncDataLoadCallbacks) l.onAsyncDataLoaded()
    }
}
