package de.evlator.libPayment.googlePlay

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

import de.evlator.httpx.HttpClient
import de.evlator.httpx.HttpClientTask
import de.evlator.libPayment.googlePlay.model.CrossDeviceCoupon
import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener
import de.evlator.libPayment.googlePlay.model.PaymentSettings
import de.evlator.libPayment.googlePlay.model.TaskGetCrossDeviceCoupon
import de.evlator.libPayment.googlePlay.utils.Security

import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

import kotlin.jvm.JvmStatic

/**
 * Handling for all kinds of payments, consuming in app items and subscriptions
 */

class PaymentContext(private val context: Context, private val paymentSettings: PaymentSettings) : LifecycleObserver,
    PurchasesUpdatedListener, BillingClientStateListener {
    var crossDeviceCoupon: CrossDeviceCoupon? = null; private set
    private var billingClient: BillingClient? = null
    private var handler: Handler? = null

    /**
     * Volatile because the purchase callback and the calling thread both read this field. Writes
     * happen inside synchronized blocks.
     */
    @Volatile private var currentPurchaseEvent: PaymentFlowData? = null
        /**
         * Current purchase event
         * Always set to null if there is no data available
         */
        set(value) {
            // Assigning the same value again does not log.
            if (value != field) {
                field = value
                loggie("currentPurchaseEvent changed to $value")
            }
        }
    /**
     * These flags are set the first time the matching owned list is delivered to observers, and
     * reset in destroy.
     */
    var inAppProductsPulledOnce = false; private set
    var purchasesPulledOnce = false; private set
    var subscriptionsPulledOnce = false; private set

    // Task for loading up the cross device coupon, allows exclusive access to however not required to be run
    // Downloads are only done if PaymentSettings has a proper configuration
    private var taskCrossDeviceCoupon: TaskGetCrossDeviceCoupon? = null

    // LiveData of the current owned in app items by the user, those are all NON CONSUMED items
    private val ownedSubscriptions = MutableLiveData<List<Purchase>>()
    private val ownedInAppProducts = MutableLiveData<List<Purchase>>()

    private val ownedInAppProductsObserver = Observer<List<Purchase>> { triggerOnPurchasesUpdated(isSubscription = false) }
    private val ownedSubscriptionsObserver = Observer<List<Purchase>> { triggerOnPurchasesUpdated(isSubscription = true) }

    // LiveData of the product details
    private val productDetailsSubscriptionMap = MutableLiveData<Map<String, ProductDetails>>()
    private val productDetailsInAppProductsMap = MutableLiveData<Map<String, ProductDetails>>()
    private val productDetailObserver = Observer<Map<String, ProductDetails>> { triggerOnProductDetailsUpdated() }

    private val purchaseActionListeners = ArrayList<IPurchaseActionListener>()

    /**
     * Adding a purchaseActionListener object which will get all its information about the current state and all purchases that are made
     *
     * @param l the [IPurchaseActionListener] to be added
     */
    fun addPurchaseActionListener(l: IPurchaseActionListener) {
        // abort if item already exist
        if (l in purchaseActionListeners) {
            loggie("Try to adding purchaseActionListener which is already added, listener: $l")
            return
        }

        purchaseActionListeners.add(l)
    }

    /**
     * Removes an already added purchaseActionListener
     */
    fun removePurchaseActionListener(l: IPurchaseActionListener) {
        purchaseActionListeners.remove(l)
    }

    /**
     * Starting the purchase process for a inApp product
     *
     * @param activity base activity to start billing process
     * @param sku the google play sku for the inApp product
     * @param extraData a tracking extra data to identify the status of the purchase flow, can be null
     * @param callback a listener which will get called with information about the current status, can be null
     *
     * @return true if the purchase flow has been started, false otherwise
     */
    fun startPurchaseInAppProduct(activity: Activity, sku: String, extraData: String? = null, callback: IPurchaseActionListener? = null): Boolean {
        loggie("startPurchaseInAppProduct(...), start sku: $sku")

        // A sku absent from the loaded details reaches doStartPurchase as null and fails with the
        // missing-details error.
        return doStartPurchase(activity, productDetailsInAppProductsMap.value?.get(sku), extraData, callback)
    }

    /**
     * Starting the purchase process for a subscription
     *
     * @param activity base activity to start billing process
     * @param sku the google play sku for the subscription
     * @param extraData a tracking extra data to identify the status of the purchase flow, can be null
     * @param l a listener which will get called with information about the current status, can be null
     *
     * @return true if the purchase flow has been started, false otherwise
     *
     * @see isSubscriptionAvailable
     */
    fun startPurchaseSubscription(activity: Activity, sku: String, extraData: String? = null, l: IPurchaseActionListener? = null): Boolean {
        loggie("startPurchaseSubscription(...), start sku: $sku")
        return doStartPurchase(activity, productDetailsSubscriptionMap.value?.get(sku), extraData, l)
    }

    /**
     * Consuming an item from the owned purchases list. If item has been consumed the callback of IPurchaseActionListener #onConsumeItemFinished will be called.
     *
     * @param activity base activity to start billing process
     * @param sku the google play sku for the item
     * @param l a listener which will get called with information about the current status, can be null
     *
     * @return true if the consuming has been started, false otherwise
     */
    fun startConsumeItem(activity: Activity, sku: String, l: IPurchaseActionListener? = null): Boolean {
        loggie("startConsumeItem(...), start sku: $sku")
        return doConsumeItem(activity, sku, l)
    }

    /**
     * Says if a sku is in the list of owned purchases or not
     *
     * @param sku the google play sku for the item
     *
     * @return true if a purchase with the sku exist, otherwise false
     */
    fun isPurchased(sku: String) = getPurchase(sku) != null

    /**
     * Return the expire time of a subscription, if subscription has already been bought
     *
     * @param sku the google play sku for the subscription
     *
     * @return the expire time in seconds or 0 if item is not bought
     */
    fun getExpireTime(sku: String): Int {
        // check for valid item
        getPurchasedSubscription(sku)?.also {
            // Without configured subscription information, 0 is returned even for an owned
            // subscription.
            paymentSettings.getSubscriptionInformation(sku)?.also { subInfo ->
                return Calendar.getInstance().apply {
                    // Expiry is purchase time plus runtimeInDays calendar days, then truncated to
                    // whole seconds. With runtimeInDays = 30, 2,592,000 seconds are added.
                    timeInMillis = it.purchaseTime
                    add(Calendar.DAY_OF_YEAR, subInfo.runtimeInDays)
                }.timeInMillis.div(1000).toInt()
            }
        }
        // not owned or no subscription information found
        return 0
    }

    /**
     * Returns a list of all owned subscriptions
     *
     * @return a list of the products of type SkuType.SUBS
     */
    fun getOwnedSubscriptions() = ownedSubscriptions.value ?: ArrayList()

    /**
     * Returns a list of all owned inAppProducts
     *
     * @return a list of the products of type SkuType.INAPP
     */
    fun getOwnedInAppProducts() = ownedInAppProducts.value ?: ArrayList()

    /**
     * Returns a list of all ProductDetails which are provided from PorductDetail Response
     *
     * @return a list of the products details of type SkuType.INAPP
     */
    fun getInAppProductDetails() = productDetailsInAppProductsMap.value?.values?.toList() ?: ArrayList()

    /**
     * Returns a list of all ProductDetails which are provided from PorductDetail Response
     *
     * @return a list of the products details of type SkuType.SUBS
     */
    fun getSubscriptionProductDetails() = productDetailsSubscriptionMap.value?.values?.toList() ?: ArrayList()

    /**
     * Checks whether the inApp product for a given [sku] is available
     *
     * @param sku Identifier to check inApp product
     *
     * @return true if the produkt with [sku] id is available, otherwise false
     */
    fun isInAppProductAvailable(sku: String) = productDetailsInAppProductsMap.value?.any { sku == it.key } ?: false

    /**
     * Checks whether the subscription for a given [sku] is available
     *
     * @param sku Identifier to check subscription
     *
     * @return true if the produkt with [sku] id is available, otherwise false
     */
    fun isSubscriptionAvailable(sku: String) = productDetailsSubscriptionMap.value?.any { sku == it.key } ?: false

    /**
     * Call to check whether current client is connected and ready to be used
     */
    fun isReady() = isReadyToUse()

    /**
     * Call for refresh current details from server
     */
    fun updateDetails() = querySkuDetails()

    /**
     * Call for refresh current purchases from server
     */
    fun updatePurchases() = queryPurchases()

    /**
     * Returns product details for an already set [sku]
     *
     * @param sku Identifier to get the product details
     */
    fun getDetailForSku(sku: String) =
        productDetailsSubscriptionMap.value?.entries?.find { sku == it.key }?.value ?: productDetailsInAppProductsMap.value?.entries?.find { sku == it.key }?.value

    /**
     * Call for refresh private cross device coupon from server
     */
    fun refreshCrossDeviceCoupon() {
        queryCrossDeviceCoupon()
    }

    /**
     * Holds the running flow's sku, product type and caller data, so the purchase result can be
     * matched and passed back to listeners.
     */
    private class PaymentFlowData(val flowData: BillingFlowParams, val sku: String, val skuType: String, val data: String? = null)

    private fun isReadyToUse(subs: Boolean = paymentSettings.useFeatureSubscription): Boolean {
        /**
         * A null or not-yet-connected client counts as not ready.
         */
        return billingClient?.takeIf { it.isReady }?.let {
            if (subs) {
                // With useFeatureSubscription set, a device without subscription support makes
                // every ready check fail, in-app operations included.
                it.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).responseCode == BillingClient.BillingResponseCode.OK
            } else {
                true
            }
        } ?: false
    }

    private fun querySkuDetails() {
        loggie("querySkuDetails(...), start")

        // abort if client not ready yet
        if (!isReadyToUse()) {
            loggie("querySkuDetails(...), Client not ready")
            return
        }

        // start queries
        doQueryProductDetails()
    }

    private fun doQueryProductDetails() {
        // abort if client not ready yet
        if (!isReadyToUse()) {
            loggie("doQueryProductDetails(...), Client not ready")
            return
        }

        // add subs skus to query
        if (paymentSettings.listSubscriptionsInformation.isNotEmpty()) {
            loggie("doQueryProductDetails(...), subs found, build query")

            val skuList = ArrayList<QueryProductDetailsParams.Product>().apply {

                // The query includes only products from subscriptionsSkus, although it is gated on
                // listSubscriptionsInformation being non-empty.
                for (subSku in paymentSettings.getSubscriptionsSkus()) {
                    add(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(subSku)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    )
                }
            }

            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(skuList)
                .build()

            loggie("doQueryProductDetails(...), trigger queryProductDetailsAsync for subs")
            billingClient?.queryProductDetailsAsync(params) { responseCode, productList ->

                loggie("doQueryProductDetailsAsyncResponse(SUBS) for Subscription")

                when (responseCode.responseCode) {

                    BillingClient.BillingResponseCode.OK -> {
                        loggie("queryProductDetailsAsyncResponse(SUBS), code: ${responseCode.responseCode} | message: ${responseCode.debugMessage}")

                        // Keyed by product id, so a duplicated product id keeps the last entry.
                        val skuDetailsMap = HashMap<String, ProductDetails>().apply {
                            productList.forEach {
                                put(it.productId, it)
                            }
                        }

                        // good case, set to unsorted list
                        loggie("queryProductDetailsAsyncResponse(SUBS), count ${skuDetailsMap.size}")
                        // Only OK responses replace the map. On any other code the previous
                        // details stay in place.
                        productDetailsSubscriptionMap.postValue(skuDetailsMap)
                    }

                    // other results are only logged
                    BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> loggie("queryProductDetailsAsyncResponse(SUBS), ERROR! code: ${responseCode.responseCode} | message: ${responseCode.debugMessage}")
                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> loggie("queryProductDetailsAsyncResponse(SUBS), FAILED! code: ${responseCode.responseCode} | message: ${responseCode.debugMessage}")
                    BillingClient.BillingResponseCode.DEVELOPER_ERROR -> loggie("queryProductDetailsAsyncResponse(SUBS), FAILED! code: ${responseCode.responseCode} | message: ${responseCode.debugMessage}")
                    BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> loggie("queryProductDetailsAsyncResponse(SUBS), FAILED! code: ${responseCode.responseCode} | message: ${responseCode.debugMessage}")
                    BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> loggie("queryProductDetailsAsyncResponse(SUBS), ERROR! code: ${responseCode.responseCode} | message: ${responseCode.debugMessage}")
                    BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> loggie("queryProductDetailsAsyncResponse(SUBS), FAILED! code: ${responseCode.responseCode} | message: ${responseCode.debugMessage}")
                    BillingClient.BillingResponseCode.USER_CANCELED -> loggie("queryProductDetailsAsyncResponse(SUBS), ERROR! code: ${responseCode.responseCode} | message: ${responseCode.debugMessage}")
                    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> loggie("queryProductDetailsAsyncResponse(SUBS), ERROR! code: ${responseCode.responseCode} | message: ${responseCode.debugMessage}")

                    BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> loggie("queryProductDetailsAsyncResponse(SUBS), FAILED! code: ${responseCode.responseCode} | message: ${responseCode.debugMessage}")
                    BillingClient.BillingResponseCode.ERROR -> loggie("queryProductDetailsAsyncResponse(SUBS), FAILED! code: ${responseCode.responseCode} | message: ${responseCode.debugMessage}")
                }
            }
        }

        // add inApp skus to query
        if (paymentSettings.skuListInAppProducts.isNotEmpty()) {
            loggie("doQueryProductDetails(...), inApp items found, build query")

            val skuList = ArrayList<QueryProductDetailsParams.Product>().apply {

                for (skuItem in paymentSettings.skuListInAppProducts) {
                    add(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(skuItem)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    )
                }
            }

            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(skuList)
                .build()

            loggie("doQueryProductDetails(...), trigger queryProductDetailsAsync for inApp")
            billingClient?.queryProductDetailsAsync(params) { responseCode, productList ->

                loggie("doQueryProductDetailsAsyncResponse(INAPP) for InApp")

                when (responseCode.responseCode) {

                    BillingClient.BillingResponseCode.OK -> {
                        loggie("queryProductDetailsAsyncResponse(INAPP), code: ${responseCode.responseCode} | message: ${responseCode.debugMessage}")

                        val skuDetailsMap = HashMap<String, ProductDetails>().apply {
                            productList.forEach {
                                put(it.productId, it)
                            }
                        }

                        // good case, set to unsorted list
                        loggie("queryProductDetailsAsyncResponse(INAPP), count ${skuDetailsMap.size}")
                        // Same rule as for subscriptions: only OK replaces the in-app details.
                        productDetailsInAppProductsMap.postValue(skuDetailsMap)
                    }

                    // other results are only logged
                    BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> loggie("queryProductDetailsAsyncResponse(INAPP), ERROR! code: ${responseCode.responseCode} | message: ${responseCode.debugMessage}")
                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> loggie("queryProductDetailsAsyncResponse(INAPP), FAILED! code: ${responseCode.responseCode} | message: ${responseCode.debugMessage}")
                    BillingClient.BillingResponseCode.DEVELOPER_ERROR -> loggie("queryProductDetailsAsyncResponse(INAPP), FAILED! code: ${responseCode.responseCode} | message: ${responseCode.debugMessage}")
                    BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> loggie("queryProductDetailsAsyncResponse(INAPP), FAILED! code: ${responseCode.responseCode} | message: ${responseCode.debugMessage}")
                    BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> loggie("queryProductDetailsAsyncResponse(INAPP), ERROR! code: ${responseCode.responseCode} | message: ${responseCode.debugMessage}")
                    BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> loggie("queryProductDetailsAsyncResponse(INAPP), FAILED! code: ${responseCode.responseCode} | message: ${responseCode.debugMessage}")
                    BillingClient.BillingResponseCode.USER_CANCELED -> loggie("queryProductDetailsAsyncResponse(INAPP), ERROR! code: ${responseCode.responseCode} | message: ${responseCode.debugMessage}")
                    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> loggie("queryProductDetailsAsyncResponse(INAPP), ERROR! code: ${responseCode.responseCode} | message: ${responseCode.debugMessage}")

                    BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> loggie("queryProductDetailsAsyncResponse(INAPP), FAILED! code: ${responseCode.responseCode} | message: ${responseCode.debugMessage}")
                    BillingClient.BillingResponseCode.ERROR -> loggie("queryProductDetailsAsyncResponse(INAPP), FAILED! code: ${responseCode.responseCode} | message: ${responseCode.debugMessage}")
                }
            }
        }
    }

    private fun queryPurchases() {
        loggie("queryPurchases(...), start")

        // abort if client not ready yet
        if (!isReadyToUse()) {
            loggie("queryPurchases(...), Client not ready")
            return
        }

        val subsParam = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()

        billingClient?.queryPurchasesAsync(subsParam, object : PurchasesResponseListener {
            override fun onQueryPurchasesResponse(responseCode: BillingResult, purchasesList: MutableList<Purchase>) {
                loggie("queryPurchasesAsyncResponse(SUBS), code: ${responseCode.responseCode} | message: ${responseCode.debugMessage}")

                // Inside this anonymous listener, `this` is the listener object, not the
                // PaymentContext. This lock therefore does not serialize with the other
                // synchronized blocks of this class, which all lock on the PaymentContext.
                synchronized(this) {
                    // results for query have been found, process stuff
                    if (responseCode.responseCode == BillingClient.BillingResponseCode.OK) processAndReplacePurchases(purchasesList, BillingClient.ProductType.SUBS)
                    else loggie("queryPurchasesAsyncResponse(SUBS) failed with responseCode: ${responseCode.responseCode}")
                }
            }
        })

        val inAppParam = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()

        billingClient?.queryPurchasesAsync(inAppParam, object : PurchasesResponseListener {
            override fun onQueryPurchasesResponse(responseCode: BillingResult, purchasesList: MutableList<Purchase>) {
                loggie("queryPurchasesAsyncResponse(INAPP), code: ${responseCode.responseCode} | message: ${responseCode.debugMessage}")

                // As in the SUBS callback, `this` here is the anonymous listener object, so this
                // block holds a different lock from the rest of the class.
                synchronized(this) {
                    // results for query have been found, process stuff
                    if (responseCode.responseCode == BillingClient.BillingResponseCode.OK) processAndReplacePurchases(purchasesList, BillingClient.ProductType.INAPP)
                    else loggie("queryPurchasesAsyncResponse(INAPP) failed with responseCode: ${responseCode.responseCode}")
                }
            }
        })

        loggie("queryPurchases(...), done")
        // Both queries above are only dispatched at this point, and their responses arrive later.
        // The flag is set and onQueryPurchasesDone fires before either result has been stored.
        purchasesPulledOnce = true

        // trigger pull process have processed
        triggerOnQueryPurchasesDone()
    }

    /**
     * Process all purchases from a query and replace stored purchase lists
     *
     * @param purchasesList purchases from a query
     * @param skuType type identifier from where the purchases come from
     *
     * @see triggerOnPurchasesUpdated
     */
    private fun processAndReplacePurchases(purchasesList: List<Purchase>?, skuType: String) {
        loggie("processAndReplacePurchases(...), start process: ${purchasesList?.size} purchase(s) for skyType: $skuType")
        loggie("processAndReplacePurchases(...), Purchase list has changed for skyType: $skuType")

        val validPurchaseList = ArrayList<Purchase>().apply {
            if (!purchasesList.isNullOrEmpty()) {
                for (purchase in purchasesList) {
                    // Purchases in any state other than PURCHASED, such as pending ones, are
                    // dropped from the stored list.
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        loggie("processAndReplacePurchases(...), process Purchase for skyType: $skuType\nname: ${purchase.products[0]}\npurchaseTime: ${purchase.purchaseTime}\ntoken: ${purchase.purchaseToken}")
                        // only purchases with a valid signature are kept
                        if (isSignatureValid(purchase)) {
                            add(purchase)
                            if (!purchase.isAcknowledged) {
                                // Acknowledgement runs for every unacknowledged verified purchase
                                // on each query. Its result is only logged and does not change the
                                // stored list.
                                doAcknowledgePurchase(purchase.purchaseToken)
                            }
                        }
                    }
                }
            }
        }

        // set to live data to update the ui
        when (skuType) {
            // postValue delivers on the main thread later. Several posts before delivery collapse
            // into the last value, so observers may see only one update.
            BillingClient.ProductType.INAPP -> ownedInAppProducts.postValue(validPurchaseList)
            BillingClient.ProductType.SUBS -> ownedSubscriptions.postValue(validPurchaseList)
            else -> loggie("Unknown skuType found: $skuType ")
        }
    }

    /**
     * Process all purchases from a response and add purchases to already existing one
     *
     * @param purchasesList purchases from a add process
     * @param skuType type identifier from where the purchases come from
     *
     * @return true if purchases have been added, false if skipped
     */
    private fun addPurchases(purchasesList: List<Purchase>?, skuType: String): Boolean {
        loggie("addPurchases(...), start process: ${purchasesList?.size} purchase(s) for skyType: $skuType")

        val validPurchaseList = ArrayList<Purchase>().apply {
            if (!purchasesList.isNullOrEmpty()) {
                for (purchase in purchasesList) {
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        loggie("addPurchases(...), process Purchase for skyType: $skuType\nname: ${purchase.products[0]}\npurchaseTime: ${purchase.purchaseTime}\ntoken: ${purchase.purchaseToken}\norderId: ${purchase.orderId}")
                        // only purchases with a valid signature are kept
                        if (isSignatureValid(purchase)) {
                            add(purchase)
                            // The tracking event fires for each verified purchase before the owned
                            // list is posted.
                            triggerOnTrackPurchaseDone(purchase.products[0])
                            if (!purchase.isAcknowledged) {
                                doAcknowledgePurchase(purchase.purchaseToken)
                            }
                        }
                    }
                }
            }
        }

        // This logs the input count, not the number of purchases that passed verification.
        loggie("addPurchases(...), found: ${purchasesList?.size} valid purchase(s) for skyType: $skuType")
        if (validPurchaseList.size > 0) {

            // The current value is copied before extending, so the existing LiveData list is not
            // mutated.
            val listToExtend = when (skuType) {
                BillingClient.ProductType.INAPP -> ownedInAppProducts.value?.toMutableList() ?: ArrayList() // getting the inApp items list if not exist create a new one
                BillingClient.ProductType.SUBS -> ownedSubscriptions.value?.toMutableList() ?: ArrayList() // getting the subs list if not exist create a new one
                else -> ArrayList()
            }
            // extend current owned list with new items
            listToExtend.addAll(validPurchaseList)

            // set to live data to update the ui
            when (skuType) {
                BillingClient.ProductType.INAPP -> ownedInAppProducts.postValue(listToExtend)
                BillingClient.ProductType.SUBS -> ownedSubscriptions.postValue(listToExtend)
                else -> loggie("Unknown skuType found: $skuType ")
            }

            return true
        }

        return false
    }

    /**
     * Process all purchases from a response and remove them from the already existing ones
     *
     * @param purchasesList purchases to remove
     * @param skuType type identifier from where the purchases come from
     *
     * @return true if purchases have been removed, false if skipped
     */
    private fun removePurchases(purchasesList: List<Purchase>?, skuType: String): Boolean {
        loggie("removePurchases(...), start process: ${purchasesList?.size} purchase(s) for skyType: $skuType")

        val oldList = when (skuType) {
            BillingClient.ProductType.INAPP -> ownedInAppProducts.value
            BillingClient.ProductType.SUBS -> ownedSubscriptions.value
            else -> {
                loggie("Unknown skuType found: $skuType ")
                ArrayList()
            }
        }
        // abort no stored elements to remove
        if (oldList.isNullOrEmpty()) {
            loggie("removePurchases(...), no bought elements found")
            return false
        }
        // abort no purchases to process found, not bought
        if (purchasesList.isNullOrEmpty()) {
            loggie("removePurchases(...), no purchases to remove found")
            return false
        }

        val cleanedList = ArrayList<Purchase>().apply {
            oldList.forEach { old ->
                if (purchasesList.any { new -> old.products[0] == new.products[0] }.not()) {
                    add(old)
                }
            }
        }

        loggie("removePurchases(...), leave: ${cleanedList.size} old purchase(s) and remove: ${oldList.size - cleanedList.size} purchases for skyType: $skuType")

        // purchase for removal have not been found in list
        if (oldList.size == cleanedList.size) {
            return false
        }

        when (skuType) {
            BillingClient.ProductType.INAPP -> ownedInAppProducts.postValue(cleanedList)
            BillingClient.ProductType.SUBS -> ownedSubscriptions.postValue(cleanedList)
            else -> loggie("Unknown skuType found: $skuType ")
        }

        return true
    }

    private fun isSignatureValid(purchase: Purchase): Boolean {
        // Verification uses the configured key against the raw purchase JSON and its signature.
        return paymentSettings.key.let { key ->
            Security.verifyPurchase(key, purchase.originalJson, purchase.signature)
        }
    }

    /**
     * Checks whether the stored purchases of the given type equal the given purchase list
     */
    private fun isUnchangedPurchaseList(purchasesList: List<Purchase>?, skuType: String): Boolean {
        val oldList = when (skuType) {
            BillingClient.ProductType.INAPP -> ownedInAppProducts.value
            BillingClient.ProductType.SUBS -> ownedSubscriptions.value
            else -> return false
        }

        // Lists count as unchanged when both are empty or null, or when each contains all elements
        // of the other. Order and duplicate counts are ignored.
        return if (!purchasesList.isNullOrEmpty()) {
            // check if both lists contain the same objects, not considering order of the elements
            !oldList.isNullOrEmpty() && oldList.containsAll(purchasesList) && purchasesList.containsAll(oldList)
        } else {
            oldList.isNullOrEmpty()
        }
    }

    private fun logAcknowledgementStatus(purchasesList: List<Purchase>) {
        loggie("logAcknowledgementStatus(...), start")

        var ack_yes = 0
        var ack_no = 0
        for (purchase in purchasesList) {
            if (purchase.isAcknowledged) {
                ack_yes++
            } else {
                ack_no++
            }
        }
        loggie("logAcknowledgementStatus(...), acknowledged=$ack_yes, unacknowledged=$ack_no")
    }

    /**
     * Helper function for consuming items from the owned products list
     *
     * @param sku the google play sku for the consumable item
     */
    private fun doConsumeItem(activity: Activity, sku: String, l: IPurchaseActionListener? = null): Boolean {
        loggie("consumeItem(...), start")

        // item not bought, not existing, cancel process
        if (isPurchased(sku).not()) {
            l?.onConsumeItemFailed(context.getString(R.string.pit_payment_error_item_to_consume_not_owned))
            return false
        }

        // This repeats the lookup because the list can change between calls. A null result fails
        // the same way as not owned.
        val purchase = getPurchase(sku) ?: run {
            // abort return false
            l?.onConsumeItemFailed(context.getString(R.string.pit_payment_error_item_to_consume_not_owned))
            return false
        }

        // abort if client not ready yet
        if (!isReadyToUse()) {
            loggie("doConsumeItem(...), BillingClient is not ready")
            l?.onConsumeItemFailed(context.getString(R.string.pit_payment_error_client_not_ready))
            return false
        }

        val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient?.consumeAsync(consumeParams, ConsumeResponseListener { billingResult, _ ->
            loggie("consumeItem(...), responseCode: ${billingResult.responseCode}, msg: ${billingResult.debugMessage} for sku: $sku")

            // everything is ok, consumption done
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    // The listener passed to this call is not used on the async path. Only
                    // registered listeners receive the finished or failed events.
                    triggerOnConsumeItemFinished()
                    // The consumed purchase is removed from the in-app list only.
                    removePurchases(listOf(purchase), BillingClient.ProductType.INAPP).also {
                        if (!it) {
                            loggie("consumeItem(...), error removing consumed item: ${purchase.products[0]} from purchasesList")
                        }
                    }
                }
                else -> triggerOnConsumeItemFailed(context.getString(R.string.pit_payment_error_consume_item_failed, billingResult.responseCode.toString()))
            }
        })

        return true
    }

    /**
     * Will return the bought item or null if no purchase exist
     *
     * @param sku the google play sku for the item
     */
    fun getPurchase(sku: String): Purchase? {
        // Subscriptions are searched first, so a sku present in both lists returns the
        // subscription purchase.
        ownedSubscriptions.value?.also {
            for (purchase in it) {
                if (purchase.products.contains(sku)) return purchase
            }
        }

        ownedInAppProducts.value?.also {
            for (purchase in it) {
                if (purchase.products.contains(sku)) return purchase
            }
        }

        // not found, not existing
        return null
    }

    private fun getPurchasedSubscription(sku: String): Purchase? {
        ownedSubscriptions.value?.also {
            for (purchase in it) {
                if (purchase.products.contains(sku)) return purchase
            }
        }

        // not found, not existing
        return null
    }

    /**
     * Helper function for starting the billing flow for a product
     *
     * @param productDetail the product details of the item to buy (inApp or subs)
     */
    private fun doStartPurchase(activity: Activity, productDetail: ProductDetails?, extraData: String? = null, l: IPurchaseActionListener? = null): Boolean {
        loggie("startPurchase(...), start")

        synchronized(this) {
            productDetail?.also {
                // purchase already running, abort
                currentPurchaseEvent?.also {
                    loggie("doStartPurchase(...), buy process already running")
                    l?.onPurchaseFailed(context.getString(R.string.pit_payment_error_billing_process_already_running))
                    return false
                }

                // create a container for the product detail params, this can be subscription or inApp
                var productDetailParams: List<ProductDetailsParams>? = null

                // abort if client not ready yet
                if (!isReadyToUse()) {
                    loggie("doStartPurchase(...), BillingClient is not ready")
                    l?.onPurchaseFailed(context.getString(R.string.pit_payment_error_client_not_ready))
                    return false
                }

                // for the subs case check if offer Token for subscription is available
                if (BillingClient.ProductType.SUBS == productDetail.productType) {
                    // Only the first offer of the subscription is used. A missing or empty offer
                    // token aborts the purchase instead of launching without an offer.
                    productDetail.subscriptionOfferDetails?.get(0)?.offerToken?.takeIf { it.isNotEmpty() }?.also {
                        productDetailParams = listOf(
                            ProductDetailsParams.newBuilder().setProductDetails(productDetail).setOfferToken(it).build()
                        )
                    } ?: run {
                        loggie("doStartPurchase(...), missing offerToken from productDetail")
                        l?.onPurchaseFailed(context.getString(R.string.pit_payment_error_missing_offer_token))
                        return false
                    }
                } else if (BillingClient.ProductType.INAPP == productDetail.productType) {
                    productDetailParams = listOf(
                        ProductDetailsParams.newBuilder().setProductDetails(productDetail).build()
                    )
                }

                // productDetailParams stays null for any product type other than SUBS or INAPP,
                // which leads to the missing-params failure below.
                productDetailParams?.also { paramList ->

                    // start flow for subscription or inApp
                    val flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(paramList).build()
                    // The flow marker is set before launching. A non-OK launch result clears it
                    // again in launchBillingFlow. Otherwise the next onPurchasesUpdated clears it,
                    // whatever its result code.
                    currentPurchaseEvent = PaymentFlowData(flowParams, productDetail.productId, productDetail.productType, extraData)
                    return launchBillingFlow(activity, flowParams).let {
                        it == BillingClient.BillingResponseCode.OK
                    }
                } ?: run {
                    loggie("doStartPurchase(...), missing productDetailParams")
                    l?.onPurchaseFailed(context.getString(R.string.pit_payment_error_missing_product_detail_params))
                    return false
                }
                // no sku detail found, abort process, no trigger
            } ?: run {
                // A null productDetail means the sku was not in the last successful details query.
                // Either the details were never loaded or the sku is not configured.
                loggie("startPurchase(...), no sku details")
                l?.onPurchaseFailed(context.getString(R.string.pit_payment_error_missing_sku_detail))
            }
        }
        // Reached only when productDetail is null, because every other path returns inside the
        // block. The listener has already been told about the missing details.
        return false
    }

    private fun launchBillingFlow(activity: Activity, flowParams: BillingFlowParams): Int {
        loggie("launchBillingFlow(...), start")

        return synchronized(this) {
            // abort if client not ready yet
            if (isReadyToUse()) {
                billingClient?.launchBillingFlow(activity, flowParams)?.also {
                    loggie("launchBillingFlow(...), responseCode: ${it.responseCode}, msg: ${it.debugMessage}")

                    // handle error cases right here
                    if (it.responseCode != BillingClient.BillingResponseCode.OK) {
                        // Clearing on a failed launch matters because onPurchasesUpdated may never
                        // be called for a flow that did not start. Without it, every later
                        // purchase would be rejected as already running.
                        currentPurchaseEvent = null
                    }
                    return it.responseCode
                }
            } else {
                loggie("launchBillingFlow(...), BillingClient is not ready")
            }

            // Returned when the client is not ready or is null.
            BillingClient.BillingResponseCode.ERROR
        }
    }

    /**
     * Gets called when a purchase has been made or changed, returns a list of the purchase items
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        loggie("onPurchasesUpdated(...), code: $responseCode | message: $debugMessage")

        synchronized(this) {
            when (responseCode) {
                BillingClient.BillingResponseCode.OK -> {

                    // purchases are only processed for a current purchase event
                    currentPurchaseEvent?.also { purchaseFlow ->

                        // purchase call received can be null
                        purchases?.also {

                            loggie("onPurchasesUpdated(...), purchase list with count: ${it.size}")

                            // search if purchase of current event is in purchases
                            for (purchase in it) {
                                // Only the first product of each purchase is compared with the sku
                                // of the running flow. Other purchases in the list are logged and
                                // skipped.
                                if (purchase.products[0] == purchaseFlow.sku) {
                                    loggie("onPurchasesUpdated(...), found current purchase in list")

                                    // addPurchases returns false when signature verification or
                                    // the PURCHASED state check rejects the purchase. A pending
                                    // purchase therefore reports as failed here.
                                    if (addPurchases(arrayListOf(purchase), purchaseFlow.skuType)) {
                                        triggerOnPurchaseFinished(
                                            sku = purchaseFlow.sku,
                                            extraData = purchaseFlow.data,
                                            orderId = purchase.orderId ?: "",
                                            purchaseToken = purchase.purchaseToken,
                                            rawPurchase = purchase
                                        )
                                    } else {
                                        triggerOnPurchaseFailed(context.getString(R.string.pit_payment_error_no_purchases_to_add))
                                    }
                                } else {
                                    Log.e(TAG, "Found unknown purchase in purchaseResult with sku: ${purchase.products[0]}")
                                }
                            }
                        }
                    }

                    // a missing purchase list is treated as invalid data
                    purchases ?: run {
                        loggie("onPurchasesUpdated(...), null purchase list")
                        triggerOnPurchaseFailed(context.getString(R.string.pit_payment_error_invalid_data))
                    }
                }

                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    // Nothing to do, the flow has been interrupted from the user, no action required
                    loggie("onPurchasesUpdated(...), User canceled the purchase")
                    triggerOnPurchaseAbort()
                }

                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    loggie("onPurchasesUpdated(...), The user already owns this item")
                    triggerOnPurchaseAlreadyOwned()
                }

                BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                    loggie("onPurchasesUpdated: Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The SKU product ID must match and the APK you are using must be signed with release keys.")
                    triggerOnPurchaseFailed(context.getString(R.string.pit_payment_error_developer_error))
                }

                else -> triggerOnPurchaseFailed(context.getString(R.string.pit_payment_error_invalid_data))
            }

            // Cleared after every result, including failures, so a new purchase can start.
            currentPurchaseEvent = null
        }
    }

    /**
     * Will process a purchase to be acknowledged
     *
     * @param purchaseToken the purchaseToken of the purchase
     */
    private fun doAcknowledgePurchase(purchaseToken: String) {
        loggie("acknowledgePurchase(...), start")

        // abort if client not ready yet
        if (!isReadyToUse()) {
            loggie("acknowledgePurchse(...), BillingClient is not ready")
            return
        }

        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
        billingClient?.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->

            val responseCode = billingResult.responseCode
            val debugMessage = billingResult.debugMessage
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "acknowledgePurchase(...), acknowledge item failed!, responseCode: $responseCode, msg: $debugMessage")
            } else {
                loggie("acknowledgePurchase(...), acknowledge item success, responseCode: $responseCode, msg: $debugMessage")
            }
        }
    }

    /**
     * Execute to query for a possible cross device coupon, if string is available it can be retrieved by the callback method of IPurchaseActionListener object
     */
    private fun queryCrossDeviceCoupon() {
        loggie("handleGetCrossDeviceCoupon(), start")
        synchronized(this) {
            // protect from multiple executions
            if (taskCrossDeviceCoupon == null) {
                // check if params are valid for query request
                paymentSettings.crossDeviceCouponUrl?.takeIf { it.isNotEmpty() }?.also { url ->
                    paymentSettings.crossDeviceCouponMD5Check?.takeIf { it.isNotEmpty() }?.also { md5Check ->

                        // get subscription purchase to generate a valid expiration time and purchase token
                        ownedSubscriptions.value?.takeIf { it.isNotEmpty() }?.also { subs ->

                            // get first sub item
                            val mainPurchase = subs[0]
                            //TODO: get correct subscription information from a specific purchase, where to get the purchaseToken from?
                            paymentSettings.getSubscriptionInformation(mainPurchase.products[0])?.also {
                                try {
                                    // generate expire timestamp from subscription_item_settings
                                    val expireTime = Calendar.getInstance().apply {
                                        timeInMillis = mainPurchase.purchaseTime
                                        add(Calendar.DAY_OF_YEAR, it.runtimeInDays)
                                    }.timeInMillis.div(1000).toInt()

                                    // building md5 token from purchaseToken and md5Check string
                                    val purchaseToken = mainPurchase.purchaseToken
                                    // The checksum input is the purchase token with md5Check
                                    // appended, with no separator.
                                    val md5Token = purchaseToken.plus(md5Check).let { token ->
                                        TaskGetCrossDeviceCoupon.buildMD5Checksum(token)
                                    }

                                    // A null or empty checksum is treated as a build failure and
                                    // reported through the failure callback instead of sending the
                                    // request.
                                    md5Token?.takeIf { token -> token.isNotEmpty() }?.also { md5 ->
                                        // everything ok, start download process
                                        loggie("handleGetCrossDeviceCoupon(), query crossDeviceCoupon with:\ntoken: $purchaseToken\nexpireTime: $expireTime")
                                        val couponTask = TaskGetCrossDeviceCoupon(url, purchaseToken, expireTime, md5)
                                            .apply {
                                                addListener(object : HttpClientTask.Listener {
                                                    override fun onCancelled(task: HttpClientTask) {
                                                        synchronized(this@PaymentContext) {
                                                            // The identity check ignores callbacks from a task
                                                            // that has already been replaced or cleared, for
                                                            // example after destroy.
                                                            if (task === taskCrossDeviceCoupon) {
                                                                taskCrossDeviceCoupon = null
                                                            }
                                                        }
                                                    }

                                                    override fun onFinish(task: HttpClientTask) {
                                                        synchronized(this@PaymentContext) {
                                                            if (task === taskCrossDeviceCoupon) {
                                                                // outState false is routed through onFailure with -1
                                                                // codes. That keeps a single path that clears the
                                                                // task and reports the message.
                                                                if ((task as TaskGetCrossDeviceCoupon).outState) {

                                                                    taskCrossDeviceCoupon = null
                                                                    // set expiration of item
                                                                    crossDeviceCoupon = task.outCoupon
                                                                    // The coupon expiry is overwritten with the locally
                                                                    // computed subscription expiry, not taken from the
                                                                    // response.
                                                                    crossDeviceCoupon?.expireTime = expireTime.toLong()

                                                                    // could be null, but this is intended
                                                                    triggerOnCrossDeviceCouponFinished(crossDeviceCoupon)
                                                                } else {
                                                                    // failure interception
                                                                    onFailure(task, -1, -1, null)
                                                                }
                                                            }
                                                        }
                                                    }

                                                    override fun onFailure(task: HttpClientTask, errorCode: Int, suggestionCode: Int, exception: Throwable?) {
                                                        synchronized(this@PaymentContext) {
                                                            if (task === taskCrossDeviceCoupon) {
                                                                taskCrossDeviceCoupon = null
                                                                (task as TaskGetCrossDeviceCoupon).outMessage?.also { errorMessage ->
                                                                    // failure process, error message is available
                                                                    triggerOnCrossDeviceCouponFailed(errorMessage)
                                                                } ?: run {
                                                                    // some weird unknown failure case, no message available
                                                                    triggerOnCrossDeviceCouponFailed(this@PaymentContext.context.getString(R.string.pit_payment_error_on_process_failed))
                                                                }
                                                            }
                                                        }
                                                    }
                                                })
                                            }
                                        // The task is stored before execute. That lets the
                                        // listener's identity checks match, and makes a concurrent
                                        // call see a running task.
                                        taskCrossDeviceCoupon = couponTask
                                        couponTask.execute(HttpClient.getDefaultFlags() or 3)
                                    } ?: run {
                                        loggie("handleGetCrossDeviceCoupon(), error building md5 checksum")
                                        // MD5 Interception, md5 builder return null
                                        triggerOnCrossDeviceCouponFailed(
                                            context.getString(
                                                R.string.pit_payment_error_query_cross_device_coupon_failed,
                                                1506
                                            )
                                        )
                                    }
                                } catch (e: Throwable) {
                                    loggie("handleGetCrossDeviceCoupon(), error building crossDeviceCoupon request, e: ${e.message}, end it here")
                                    //TODO: query or triggerCross Device Coupon failed? Was bedeutet das fuer den GUI Bereich? String from string.xml als Redirect?
                                    triggerOnCrossDeviceCouponFailed(
                                        context.getString(
                                            R.string.pit_payment_error_query_cross_device_coupon_failed,
                                            1503
                                        )
                                    )
                                }
                            } ?: run {
                                loggie("handleGetCrossDeviceCoupon(), missing sub info")
                                // SubInfo Interception, no subInfo for sub item found
                                triggerOnCrossDeviceCouponFailed(
                                    context.getString(
                                        R.string.pit_payment_error_query_cross_device_coupon_failed,
                                        1502
                                    )
                                )
                            }
                        } ?: run {
                            loggie("handleGetCrossDeviceCoupon(), no subscription info found")
                            // unset stored coupon
                            crossDeviceCoupon = null

                            // no sub items found, no valid item anymore
                            triggerOnCrossDeviceCouponFinished(null)
                        }
                    } ?: run {
                        loggie("handleGetCrossDeviceCoupon(), missing md5Check string")
                        // No md5check key Interception
                        triggerOnCrossDeviceCouponFailed(
                            context.getString(
                                R.string.pit_payment_error_query_cross_device_coupon_failed,
                                1501
                            )
                        )
                    }
                } ?: run {
                    loggie("handleGetCrossDeviceCoupon(), missing url")
                    // no URL Interception
                    triggerOnCrossDeviceCouponFailed(
                        context.getString(
                            R.string.pit_payment_error_query_cross_device_coupon_failed,
                            1505
                        )
                    )
                }
            } else {
                loggie("handleGetCrossDeviceCoupon(), task already running")
                // a task is already queued, do not start another one
                triggerOnCrossDeviceCouponFailed(
                    context.getString(
                        R.string.pit_payment_error_query_cross_device_coupon_failed,
                        1504
                    )
                )
            }
        }
    }

    // Helper function to be called as handler callback on the main thread
    private fun processOnBillingSetupFinished(billingResult: BillingResult) {

        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        loggie("onBillingSetupFinished(...), code: $responseCode | message: $debugMessage")

        // only those response values are supported
        when (responseCode) {

            // The billing client is ready. Query fo rPurchases and SkuDetail
            BillingClient.BillingResponseCode.OK -> {
                // These observers are registered only after a successful setup. Before that,
                // LiveData changes notify no listener.
                ownedInAppProducts.observeForever(ownedInAppProductsObserver)
                ownedSubscriptions.observeForever(ownedSubscriptionsObserver)
                // One observer is shared by both detail maps, so an update of either map fires
                // onSkuDetailsUpdated.
                productDetailsInAppProductsMap.observeForever(productDetailObserver)
                productDetailsSubscriptionMap.observeForever(productDetailObserver)

                querySkuDetails()
                queryPurchases()
            }

            else -> {
                loggie("Setup billing failed! errorCode: $responseCode | errorMessage $debugMessage")
                // Setup failure is handled like a disconnect, which only logs. No reconnect is
                // attempted.
                onBillingServiceDisconnected()
            }
        }
    }

    private fun loggie(logMe: String) {
        // Nothing is logged unless DEBUG_MODE is on. Messages go to the error level.
        if (paymentSettings.DEBUG_MODE && logMe.isNotBlank()) {
            Log.e(TAG, logMe)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun create() {
        loggie("create(...), start")

        // A second create while connected throws, so create must not be called twice without
        // destroy in between.
        if (billingClient?.isReady == true) {
            throw IllegalStateException("BillingClient already exists and is connected")
        }

        // create billingclient and store object
        billingClient = BillingClient.newBuilder(context.applicationContext).setListener(this).enablePendingPurchases().build()

        // directly try to connect to client
        billingClient?.apply {
            if (!isReady) {
                loggie("create(...), BillingClient: Start connection...")
                startConnection(this@PaymentContext)
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        loggie("onDestroy(...), start")

        // kill task is running
        taskCrossDeviceCoupon?.cancel()
        taskCrossDeviceCoupon = null

        // destroy stuff
        billingClient?.apply {
            if (isReady) {
                loggie("onDestroy(...), BillingClient can only be used once -- closing connection")
                endConnection()
            }
            // After this, isReadyToUse is false, so all queries and purchases are refused until
            // create runs again.
            billingClient = null
            purchasesPulledOnce = false
            subscriptionsPulledOnce = false
            inAppProductsPulledOnce = false
        }
    }

    /**
     * The billing library may call this off the main thread. observeForever requires the main
     * thread, so processing is posted to the main looper.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {

        // recreate handler if not exists
        if (handler == null) {
            handler = Handler(Looper.getMainLooper())
        }
        // make sure to process the setup result on the main thread
        handler?.post {
            processOnBillingSetupFinished(billingResult)
        }
    }

    /**
     * Called by the BillingClient when the client has lost connection during a session.
     */
    override fun onBillingServiceDisconnected() {
        // try to get some information
        loggie("onBillingServiceDisconnected(...)")
    }

    private fun triggerOnProductDetailsUpdated() {
        synchronized(this) {
            // Listeners are called while holding the PaymentContext lock, so a listener calling
            // back into synchronized methods runs on the same thread without deadlock.
            purchaseActionListeners.forEach {
                it.onSkuDetailsUpdated()
            }
        }
    }

    private fun triggerOnPurchasesUpdated(isSubscription: Boolean = true) {
        loggie("triggerOnPurchasesUpdated(...), subscription = $isSubscription")
        // The flag is set before notifying, so listeners already see it as true.
        if (isSubscription) subscriptionsPulledOnce = true
        else inAppProductsPulledOnce = true

        synchronized(this) {
            purchaseActionListeners.forEach {
                it.onPurchasesUpdated()
            }
        }

        // if subscriptions have been updated, do a cross device coupon query
        if (isSubscription) {
            // Every subscription list update, including the initial query result, triggers a
            // coupon query. If one is already running, the query reports failure.
            queryCrossDeviceCoupon()
        }
    }

    private fun triggerOnPurchaseFinished(sku: String, extraData: String? = null, orderId: String, purchaseToken: String, rawPurchase: Any?) {
        synchronized(this) {
            purchaseActionListeners.forEach {
                it.onPurchaseFinished(sku, extraData, orderId, purchaseToken, rawPurchase)
            }
        }
    }

    private fun triggerOnPurchaseFailed(error: String?) {
        synchronized(this) {
            purchaseActionListeners.forEach {
                it.onPurchaseFailed(error)
            }
        }
    }

    private fun triggerOnPurchaseAlreadyOwned() {
        synchronized(this) {
            purchaseActionListeners.forEach {
                it.onPurchaseAlreadyOwned()
            }
        }
    }

    private fun triggerOnPurchaseAbort() {
        synchronized(this) {
            purchaseActionListeners.forEach {
                it.onPurchaseAbort()
            }
        }
    }

    private fun triggerOnCrossDeviceCouponFinished(coupon: CrossDeviceCoupon?) {
        synchronized(this) {
            purchaseActionListeners.forEach {
                it.onCrossDeviceCouponFinished(coupon)
            }
        }
    }

    private fun triggerOnCrossDeviceCouponFailed(message: String?) {
        synchronized(this) {
            purchaseActionListeners.forEach {
                it.onCrossDeviceCouponFailed(message)
            }
        }
    }

    private fun triggerOnConsumeItemFailed(errorMessage: String) {
        synchronized(this) {
            purchaseActionListeners.forEach {
                it.onConsumeItemFailed(errorMessage)
            }
        }
    }

    private fun triggerOnConsumeItemFinished() {
        synchronized(this) {
            purchaseActionListeners.forEach {
                it.onConsumeItemFinished()
            }
        }
    }

    private fun triggerOnTrackPurchaseDone(sku: String) {
        synchronized(this) {
            purchaseActionListeners.forEach {
                it.onTrackPurchaseDone(sku)
            }
        }
    }

    private fun triggerOnQueryPurchasesDone() {
        synchronized(this) {
            purchaseActionListeners.forEach {
                it.onQueryPurchasesDone()
            }
        }
    }

    companion object {
        const val TAG = "PaymentContext"

        /**
         * Creates a new PaymentContext for interaction with google play store libBillingGooglePlay
         *
         * @param context current context e.g. application context
         */
        @JvmStatic
        fun buildPaymentContext(context: Context, settings: PaymentSettings) = PaymentContext(context.applicationContext, settings)
    }
}
