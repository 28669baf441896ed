/*
 * Connects Google Ad Manager to the app's AdsFactory. It turns JSON ad configuration into
 * GamAdSettings, builds banner, native and embedded-interstitial containers, and loads full-screen
 * interstitials. initialize starts the Mobile Ads SDK once, and also starts Prebid header bidding,
 * Amazon APS and Agma tracking when parseGeneralData supplied their keys beforehand. Until the SDK
 * reports completion, containers and interstitial contexts wait in the HandlerCallback queue and
 * are started by fireDone; after that they start at once with an empty status. The flags field
 * decides which of these paths a caller takes.
 */
package de.evlator.ads

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import android.view.View

import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.amazon.device.ads.DTBAdUtil
import com.amazon.device.ads.MRAIDPolicy
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import java.util.concurrent.CopyOnWriteArrayList

import kotlin.jvm.JvmStatic

import org.json.JSONObject
import org.prebid.mobile.Host
import org.prebid.mobile.InterstitialAdUnit
import org.prebid.mobile.PrebidEventDelegate
import org.prebid.mobile.PrebidMobile
import org.prebid.mobile.api.data.InitializationStatus as PrebidInitializationStatus
import org.prebid.mobile.rendering.listeners.SdkInitializationListener

/**
 * Value passed to trackMyAdFailed when an interstitial fails to load. GAM_EVENT_LOADED marks a
 * different case: an interstitial that loaded but then failed to show.
 */
private const val GAM_EVENT_FAILED: Int = -1
private const val GAM_EVENT_LOADED: Int = -2

/**
 * This is the implementation for GoogleAdManager (GAM)
 */
@Suppress("unused")
class GoogleAdsProvider private constructor() : AdsProvider() {

    /**
     * Created in initialize and handed to MobileAds.initialize; it is only built while it is still
     * null.
     */
    private var initializationListener: OnInitializationCompleteListener? = null
    /**
     * Bit set of FLAG_INITIALIZE_TRIGGERED and FLAG_INITIALIZED. createView and
     * GamInterstitialContext read it to decide between queuing and starting at once.
     */
    private var flags: Int = 0
    /**
     * elapsedRealtime in ms of the last time a non-empty consent string was seen. 0 means never,
     * which lets the next timed consent check run regardless of the delay.
     */
    private var lastPrivacyDataSet: Long = 0
    /**
     * These three keys are set by parseGeneralData. initialize only starts the matching SDK when
     * the key is non-null at that moment, so parseGeneralData has to run before initialize.
     */
    private var biddingAccountId: String? = null
    private var amazonAppKey: String? = null
    private var agmaAppKey: String? = null
    /**
     * Main-looper handler; in this class its only use is having its pending messages removed once
     * initialization completes.
     */
    private var handler: Handler? = null
    /**
     * Holds the listeners waiting for SDK initialization. It stays null until initialize runs, and
     * until then createView and triggerInterstitial cannot queue anything.
     */
    private var handlerCallback: HandlerCallback? = null

    companion object {

        private const val TAG = "GoogleAdsProvider"

        /**
         * Five minutes in milliseconds (1000 * 60 * 5 = 300000), the minimum gap between two timed
         * reads of the consent string.
         */
        private const val PRIVACY_SET_DATA_DELAY = 1000 * 60 * 5
        /**
         * Bits of the provider's flags field.
         */
        private const val FLAG_INITIALIZE_TRIGGERED = 1
        private const val FLAG_INITIALIZED = 1 shl 1
        /**
         * Bits of the flags argument of chooseLoader, which is a separate variable from the
         * provider field, so sharing the value 1 with FLAG_INITIALIZE_TRIGGERED does not mix them.
         */
        const val FLAG_APS_FAILED = 1
        const val FLAG_HEADER_BIDDING_FAILED = 1 shl 1

        /**
         * SharedPreferences key of the IAB TCF consent string, read from the default preferences
         * and watched for changes in initialize.
         */
        private const val IAB_CONSENT_STRING = "IABTCF_TCString"

        /**
         * JSON keys read by parseGeneralData, parseInterstitialData and parseViewData.
         */
        private const val PROP_ADS_GAM_AD_UNIT_ID = "gam_id"
        private const val PROP_ADS_GAM_AD_SIZE = "gam_size"
        private const val PROP_ADS_GAM_AD_NATIVE = "gam_native"
        private const val PROP_ADS_GAM_LOK_TITLE = "gam_lokTitle"
        private const val PROP_AGMA_TRACKING_APP_KEY = "agma_tracking_app_key"
        private const val PROP_ADS_APS_SLOT_UUID = "aps_slot_uuid"
        private const val PROP_ADS_APS_APP_KEY = "aps_app_key"
        private const val PROP_BIDDING_ACCOUNT_ID = "bidding_account_id"
        private const val PROP_BIDDING_PLACEMENT_ID = "bidding_placement_id"
        private const val PROP_ADS_GAM_EMBEDDED_INTERSTITIAL_INTERVAL = "gam_interstitial_interval"
        private const val PROP_ADS_GAM_EMBEDDED_INTERSTITIAL_AUTO_CLOSE = "gam_interstitial_auto_close"
        private const val PROP_ADS_GAM_EMBEDDED_INTERSTITIAL_AD_SIZE = "gam_interstitial_ad_size"
        private const val PROP_ADS_GAM_EMBEDDED_INTERSTITIAL_WIDTH = "gam_interstitial_width"
        private const val PROP_ADS_GAM_EMBEDDED_INTERSTITIAL_HEIGHT = "gam_interstitial_height"
        private const val PROP_ADS_GAM_AD_SIZE_CUSTOM_WIDTH = "gam_size_custom_width"
        private const val PROP_ADS_GAM_AD_SIZE_CUSTOM_HEIGHT = "gam_size_custom_height"

        /**
         * Gate for every trackAd* call; it stays false until setTrackingEnabled(true) is called.
         */
        private var trackingEnabled = false

        /**
         * Singleton set by registerProvider; the static trackMy* helpers do nothing while it is
         * null.
         */
        var instance: GoogleAdsProvider? = null

        /**
         * A message is printed when its priority is at least logLevel, or when the platform
         * reports logTag as loggable at that priority.
         */
        var logTag: String = "PIT_ADS.Google"
        var logLevel: Int = Log.WARN

        /**
         * Registers the provider at the [AdsFactory]
         */
        @JvmStatic
        fun registerProvider() {
            // Creates the provider on the first call and keeps it. Every call, including later
            // ones, passes the same instance to AdsFactory.registerProvider.
            instance = instance ?: synchronized(GoogleAdsProvider::class.java) { GoogleAdsProvider() }
            AdsFactory.registerProvider(instance!!)
        }

        @JvmStatic
        fun setTrackingEnabled(enabled: Boolean) {
            trackingEnabled = enabled
        }

        /**
         * Builds the targeting keywords for a GAM ad unit id. Returns null when the id has fewer
         * than four slash-separated parts or when anything throws; environment is always "app",
         * and loktitel is added only for a non-empty lokTitle.
         */
        @JvmStatic
        public fun buildKeywordMap(id: String, lokTitle: String?): Map<String, String>? {
            return try {
                // Example: "/123/news/top" splits into ["", "123", "news", "top"], so lokverz
                // becomes "news" and pos becomes "top". The leading slash makes the first element
                // empty.
                val parts = id.split(Regex("/")).toTypedArray()
                // the position part is at index 3
                if (parts.size < 4) {
                    return null
                }
                HashMap<String, String>().apply {
                    put("environment", "app")
                    put("lokverz", parts[2])
                    put("pos", parts[3])
                    if (!lokTitle.isNullOrEmpty()) {
                        put("loktitel", lokTitle)
                    }
                }
            } catch (t: Throwable) {
                // The exception is printed and turned into a null map, so the settings simply get
                // no keywords.
                t.printStackTrace()
                null
            }
        }

        /**
         * Tracks an ad load event
         *
         * @param [adType] - The ad type
         * @param [label] - The label, in most cases the ad unit id
         * @param [value] - An optional value
         */
        @Suppress("MemberVisibilityCanBePrivate")
        @JvmStatic
        public fun trackMyAdLoad(adType: Int, label: String, value: Long?) {
            // No-op before registerProvider has created the instance. Otherwise it goes through
            // trackAdLoad, which itself checks trackingEnabled.
            instance?.trackAdLoad(adType, label, value)
        }

        /**
         * Tracks an ad load failed event
         *
         * @param [adType] - The ad type
         * @param [label] - The label, in most cases the ad unit id
         * @param [value] - An optional value
         */
        @JvmStatic
        fun trackMyAdFailed(adType: Int, label: String, value: Long?) {
            instance?.trackAdFailed(adType, label, value)
        }

        /**
         * Tracks an ad loaded event
         *
         * @param [adType] - The ad type
         * @param [label] - The label, in most cases the ad unit id
         * @param [value] - An optional value
         */
        @JvmStatic
        fun trackMyAdLoaded(adType: Int, label: String, value: Long?) {
            instance?.trackAdLoaded(adType, label, value)
        }

        /**
         * Tracks an ad custom event
         *
         * @param [adType] - The ad type
         * @param [action] - The action name
         * @param [label] - The label, in most cases the ad unit id
         * @param [value] - An optional value
         */
        @JvmStatic
        fun trackMyAdCustom(adType: Int, action: String, label: String, value: Long?) {
            instance?.trackAdCustom(adType, action, label, value)
        }

        /**
         * Both the function and its msg lambda are inline, so the message is built only when it
         * will be printed. Example: with logLevel WARN (5), a DEBUG (3) call returns early unless
         * Log.isLoggable(logTag, DEBUG) is true.
         */
        internal inline fun log(priority: Int, msg: () -> String) {
            if (logLevel > priority && !Log.isLoggable(logTag, priority)) {
                return
            }
            Log.println(priority, logTag, msg())
        }

        internal inline fun logV(msg: () -> String) = log(Log.VERBOSE, msg)

        internal inline fun logD(msg: () -> String) = log(Log.DEBUG, msg)

        internal inline fun logI(msg: () -> String) = log(Log.INFO, msg)

        internal inline fun logW(msg: () -> String) = log(Log.WARN, msg)

        internal inline fun logE(msg: () -> String) = log(Log.ERROR, msg)

        /**
         * Takes an already built string, so the message text exists even when it is not printed.
         */
        internal fun d(msg: String) = logD { msg }

        /**
         * Collects the OnInitializationCompleteListener objects (ad containers and interstitial
         * contexts) registered before the Mobile Ads SDK finished initializing.
         */
        private class HandlerCallback : Handler.Callback {

            private val callbacks: CopyOnWriteArrayList<OnInitializationCompleteListener> =
                CopyOnWriteArrayList()

            fun fireDone() {
                // Walks from the last added listener to the first and passes each an empty adapter
                // status map. The list is then cleared, so each waiting listener is started by one
                // fireDone call.
                for (i in callbacks.indices.reversed()) {
                    callbacks[i].onInitializationComplete { emptyMap() }
                }
                callbacks.clear()
            }

            fun addCallback(callback: OnInitializationCompleteListener) {
                callbacks.add(callback)
            }

            /**
             * Returning false leaves any message to the handler's default handling; no message is
             * posted anywhere in this class.
             */
            override fun handleMessage(msg: Message): Boolean {
                // nothing to do until now
                return false
            }

        }
    }

    /**
     * The body runs only while neither FLAG_INITIALIZE_TRIGGERED nor FLAG_INITIALIZED is set, so
     * every later call only logs.
     */
    override fun initialize(context: Context) {
        if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, "[$TAG] Call for initialize")
        }
        if (0 == flags and (FLAG_INITIALIZE_TRIGGERED or FLAG_INITIALIZED)) {
            if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
                Log.d(logTag, "[$TAG] Trigger initialization")
            }
            // The flag is set before MobileAds.initialize, so a second call made while
            // initialization is still pending is rejected by the check above.
            flags = flags or FLAG_INITIALIZE_TRIGGERED
            if (null == initializationListener) {
                // Completion listener: logs each adapter's description and latency (-1 when the
                // status is missing), then marks the provider initialized and starts every queued
                // container and interstitial.
                initializationListener = OnInitializationCompleteListener { status ->
                    if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
                        Log.d(logTag, "[$TAG] Initialization finished")
                    }
                    val map = status.adapterStatusMap
                    for (adapter in map.keys) {
                        val adapterStatus: AdapterStatus? = map[adapter]
                        if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
                            Log.d(
                                logTag,
                                "[$TAG] ${
                                    String.format(
                                        "Adapter name: %s, Description: %s, Latency: %d",
                                        adapter,
                                        adapterStatus?.description ?: "NO STATUS FOR DESCRIPTION",
                                        adapterStatus?.latency ?: -1
                                    )
                                }"
                            )
                        }
                    }
                    // Returns early if the SDK calls the listener again, because the queue was
                    // already fired the first time.
                    if (0 != flags and FLAG_INITIALIZED) {
                        if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
                            Log.d(logTag, "[$TAG] Already initialized")
                        }
                        return@OnInitializationCompleteListener
                    }
                    // Runs the timed consent check before the queue is released.
                    setPrivacyData(context)
                    // Clears TRIGGERED and sets INITIALIZED. For example, flags = 1 gives (1 and
                    // ~1) or 2 = 2, so later createView and triggerInterstitial calls start
                    // immediately.
                    flags = flags and FLAG_INITIALIZE_TRIGGERED.inv() or FLAG_INITIALIZED
                    if (null != handlerCallback) {
                        handlerCallback!!.fireDone()
                    }
                    // Drops any message still pending on the main-looper handler.
                    if (null != handler) {
                        handler!!.removeCallbacksAndMessages(null)
                    }
                }
            }
            // Created before MobileAds.initialize, so callers that queue while initialization is
            // pending find handlerCallback in place.
            if (null == handlerCallback) {
                handlerCallback = HandlerCallback()
            }
            if (null == handler) {
                handler = Handler(Looper.getMainLooper(), handlerCallback)
            }

            MobileAds.initialize(
                context.applicationContext,
                initializationListener!!
            )
            // Mutes ad audio for the whole app through the SDK setting.
            MobileAds.setAppMuted(true)

            PreferenceManager.getDefaultSharedPreferences(context).apply {
                // Watches the consent key, compared ignoring case; a null key never matches. On a
                // change the consent handling runs immediately, bypassing the five-minute delay.
                registerOnSharedPreferenceChangeListener { prefs, key ->
                    if (IAB_CONSENT_STRING.equals(key, ignoreCase = true)) {
                        setPrivacyData(
                            prefs.getString(IAB_CONSENT_STRING, null),
                            ignoreTime = true
                        )
                    }
                }
            }

            // First timed consent check right after start; a non-empty string starts the
            // five-minute window.
            setPrivacyData(context)

            // Header bidding starts only when bidding_account_id was supplied. The SDK's result is
            // only logged, and chooseLoader does not consult it.
            val accountId = biddingAccountId
            if (null != accountId) {
                if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
                    Log.d(
                        logTag,
                        "[$TAG] try initialize header bidding with accountId = $accountId"
                    )
                }
                PrebidMobile.setPrebidServerHost(Host.RUBICON)
                PrebidMobile.setPrebidServerAccountId(accountId)
                PrebidMobile.setPbsDebug(false)
                // Bid responses reach AgmaHelper through prebidEventDelegate.
                PrebidMobile.setEventDelegate(prebidEventDelegate)
                PrebidMobile.initializeSdk(context, object : SdkInitializationListener {
                    override fun onInitializationComplete(status: PrebidInitializationStatus) {
                        when (status) {
                            PrebidInitializationStatus.SUCCEEDED -> {
                                if (logLevel <= Log.DEBUG || Log.isLoggable(
                                        logTag,
                                        Log.DEBUG
                                    )
                                ) {
                                    Log.d(logTag, "[$TAG] header bidding successful initialized")
                                }
                            }
                            PrebidInitializationStatus.SERVER_STATUS_WARNING -> {
                                if (logLevel <= Log.DEBUG || Log.isLoggable(
                                        logTag,
                                        Log.DEBUG
                                    )
                                ) {
                                    Log.d(
                                        logTag,
                                        "[$TAG] header bidding initialize SERVER_STATUS_WARNING"
                                    )
                                }
                            }
                            PrebidInitializationStatus.FAILED -> {
                                if (logLevel <= Log.DEBUG || Log.isLoggable(
                                        logTag,
                                        Log.DEBUG
                                    )
                                ) {
                                    Log.d(logTag, "[$TAG] header bidding initialize failed")
                                }
                            }
                        }
                    }
                })
            } else {
                if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
                    Log.d(logTag, "[$TAG] No accountId to initialize header bidding")
                }
            }

            // APS is registered with the app key and set to deliver through Google Ad Manager,
            // with MRAID 1.0 to 3.0 and with geolocation, logging and testing switched off.
            val amazonKey = amazonAppKey
            if (null != amazonKey) {
                if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
                    Log.d(
                        logTag,
                        "[$TAG] initialize amazon aps with appKey = $amazonKey"
                    )
                }
                AdRegistration.getInstance(
                    amazonKey,
                    context
                )
                AdRegistration.setAdNetworkInfo(
                    DTBAdNetworkInfo(
                        DTBAdNetwork.GOOGLE_AD_MANAGER
                    )
                )
                AdRegistration.setMRAIDSupportedVersions(
                    arrayOf(
                        "1.0",
                        "2.0",
                        "3.0"
                    )
                )
                AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)
                AdRegistration.useGeoLocation(false)
                AdRegistration.enableLogging(false)
                AdRegistration.enableTesting(false)
            } else {
                if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
                    Log.d(logTag, "[$TAG] No amazonAppKey to initialize amazon aps")
                }
            }

            val agmaKey = agmaAppKey
            if (null != agmaKey) {
                if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
                    Log.d(logTag, "[$TAG] initialize agmaTracking with appKey = $agmaKey")
                }
                // Agma also gets onPause from onActivityPaused and bid responses from
                // prebidEventDelegate.
                AgmaHelper.initAgmaSdk(context, agmaKey)
            } else {
                if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
                    Log.d(logTag, "[$TAG] No agmaTracking appKey")
                }
            }
        }
    }

    /**
     * Forwards pauses to AgmaHelper after the base class handling.
     */
    override fun onActivityPaused(activity: Activity) {
        super.onActivityPaused(activity)
        AgmaHelper.onPause(activity)
    }

    /**
     * Records the consent time. When ignoreTime is true or the delay has passed, a non-empty obj
     * sets lastPrivacyDataSet to now; a null or empty string leaves it unchanged, so the next
     * timed check runs again.
     */
    @Suppress("UNUSED")
    private fun setPrivacyData(obj: String?, ignoreTime: Boolean) {
        val now = SystemClock.elapsedRealtime()
        // if time based setting get used than stop right here
        if (ignoreTime ||
            (0L == lastPrivacyDataSet || (now - PRIVACY_SET_DATA_DELAY) >= lastPrivacyDataSet)
        ) {
            if (!TextUtils.isEmpty(obj)) {
                lastPrivacyDataSet = now
            }
        }
    }

    /**
     * Sets the privacy data for the data collection
     */
    private fun setPrivacyData(ctx: Context) {
        // Reads the consent string only when none was seen yet or five minutes have passed.
        // Example: with last = 1,000,000 ms, at 1,200,000 the value 1,200,000 - 300,000 = 900,000
        // is below last, so nothing is read; at 1,300,000 the difference equals last and the read
        // happens.
        val now = SystemClock.elapsedRealtime()
        if (0L == lastPrivacyDataSet || (now - PRIVACY_SET_DATA_DELAY) >= lastPrivacyDataSet) {
            setPrivacyData(
                PreferenceManager.getDefaultSharedPreferences(ctx).getString(
                    IAB_CONSENT_STRING,
                    null
                ),
                ignoreTime = false
            )
        }
    }

    /**
     * Overwrites all three keys on each call; initialize skips any SDK whose field is null.
     */
    override fun parseGeneralData(obj: JSONObject) {
        biddingAccountId = Utils.optString(obj, PROP_BIDDING_ACCOUNT_ID)
        amazonAppKey = Utils.optString(obj, PROP_ADS_APS_APP_KEY)
        agmaAppKey = Utils.optString(obj, PROP_AGMA_TRACKING_APP_KEY)
    }

    /**
     * One interstitial request. It loads through chooseLoader, keeps the loaded ad for
     * showInterstitial, and reports load, show and close to AdsFactory. As an inner class it reads
     * the provider's flags and handlerCallback, and as an OnInitializationCompleteListener it can
     * wait in the HandlerCallback queue.
     */
    @Suppress("CanBePrimaryConstructorProperty")
    private inner class GamInterstitialContext(
        val context: Context,
        val settings: GamAdSettings
    ) : InterstitialAdLoadCallback(), OnInitializationCompleteListener {

        val TAG: String = "GamInterstitialContext"

        /**
         * Set in onAdLoaded and never reset; showInterstitial needs it together with a non-null
         * interstitial.
         */
        private var didLoad: Boolean = false
        /**
         * Cleared on load failure, on show and on a failed show, so one loaded ad is presented at
         * most once.
         */
        private var interstitial: InterstitialAd? = null

        /**
         * Attached to each loaded ad in onAdLoaded; it turns full-screen events into tracking and
         * AdsFactory notifications.
         */
        private val fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
                    Log.d(
                        logTag,
                        "[$TAG] onAdFailedToShowFullScreenContent(...), error = ${error.message}"
                    )
                }
                // Reports a failed show with GAM_EVENT_LOADED (-2), which keeps it apart from the
                // load-failure value -1.
                trackMyAdFailed(3, settings.adUnitId, GAM_EVENT_LOADED.toLong())
                interstitial = null
            }

            override fun onAdShowedFullScreenContent() {
                if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
                    Log.d(logTag, "[$TAG] onAdShowedFullScreenContent(...)")
                }
                // Dropping the reference after the show keeps showInterstitial from presenting the
                // same ad again.
                AdsFactory.interstitialShown(context)
                interstitial = null
            }

            override fun onAdDismissedFullScreenContent() {
                if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
                    Log.d(logTag, "[$TAG] onAdDismissedFullScreenContent(...)")
                }
                // The reference was already cleared in onAdShowedFullScreenContent, so dismissal
                // only notifies the factory.
                AdsFactory.interstitialClosed(context)
            }

            override fun onAdImpression() {
                if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
                    Log.d(logTag, "[$TAG] onAdImpression(...)")
                }
            }
        }

        /**
         * Show the interstitial if available
         *
         */
        fun showInterstitial() {
            if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
                Log.d(logTag, "[$TAG] showInterstitial(...)")
            }
            val mInterstitialAd = interstitial
            if (null == mInterstitialAd || !didLoad) {
                return
            }
            // The cast holds because the provider's triggerInterstitial rejects non-Activity
            // contexts before creating this object.
            mInterstitialAd.show(context as Activity)
        }

        fun triggerInterstitial() {
            if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
                Log.d(logTag, "[$TAG] triggerInterstitial(...)")
            }
            // Before SDK initialization the request waits in handlerCallback and starts from
            // fireDone. If initialize never ran, handlerCallback is null and the request is not
            // started.
            if (0 == this@GoogleAdsProvider.flags and FLAG_INITIALIZED) {
                handlerCallback?.addCallback(this)
            } else {
                // Already initialized, so the request starts right away with an empty status.
                onInitializationComplete { emptyMap() }
            }
        }

        override fun onInitializationComplete(status: InitializationStatus) {
            if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
                Log.d(logTag, "[$TAG] onInitializeComplete(...)")
            }
            //----------------------- Tracking initial request ----------------------------------------
            trackMyAdLoad(3, settings.adUnitId, null)
            // Each start is tracked as one load request and then enters the loader chain.
            chooseLoader()
        }

        @Suppress("MemberVisibilityCanBePrivate")
        fun chooseLoader(flags: Int = 0) {
            if (!settings.amazonSlotUUID.isNullOrEmpty() && 0 == flags and FLAG_APS_FAILED) {
                if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
                    Log.d(
                        logTag,
                        "[$TAG] createInterstitial(...), trigger aps request for adUnit = ${settings.adUnitId} and uuid = ${settings.amazonSlotUUID}"
                    )
                }
                //******************************** Amazon aps implementation *******************************************************
                val adSize = DTBAdSize.DTBInterstitialAdSize(settings.amazonSlotUUID)
                val dtbAdRequest = DTBAdRequest().apply {
                    setSizes(adSize)
                }
                dtbAdRequest.loadAd(object : DTBAdCallback {
                    override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                        if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
                            Log.d(
                                logTag,
                                "[$TAG] createInterstitial(...), aps request succeed, trigger load ad with aps response for adUnit = ${settings.adUnitId} and uuid = ${settings.amazonSlotUUID}"
                            )
                        }
                        // The APS response is turned into an AdManagerAdRequest builder, and GAM
                        // is loaded with it. This object then receives onAdLoaded or
                        // onAdFailedToLoad.
                        val builder =
                            DTBAdUtil.createAdManagerAdRequestBuilder(dtbAdResponse)
                        AdManagerInterstitialAd.load(
                            context,
                            settings.adUnitId,
                            builder.build(),
                            this@GamInterstitialContext
                        )
                    }

                    override fun onFailure(adError: com.amazon.device.ads.AdError) {
                        if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
                            Log.d(
                                logTag,
                                "[$TAG] createInterstitial(...), aps request failed with error = ${adError.message}, trigger next loader for adUnit = ${settings.adUnitId} and uuid = ${settings.amazonSlotUUID}"
                            )
                        }
                        // On APS failure the choice is repeated with FLAG_APS_FAILED added,
                        // falling through to header bidding or a plain request.
                        chooseLoader(flags or FLAG_APS_FAILED)
                    }
                })
            } else if (settings.headerBiddingUnitId?.isNotBlank() == true && 0 == (flags and FLAG_HEADER_BIDDING_FAILED)) {
                if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
                    Log.d(
                        logTag,
                        "[$TAG] createInterstitial(...), trigger header bidding request for adUnit = ${settings.adUnitId}"
                    )
                }
                settings.headerBiddingUnitId?.also {
                    val interstitialAdUnit = InterstitialAdUnit(it)
                    if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
                        Log.d(logTag, "[$TAG] createInterstitial(...), trigger fetchDemand for interstitial")
                    }
                    // fetchDemand is given this request object, and the same object is then passed
                    // to load.
                    val request = AdManagerAdRequest.Builder().build()
                    interstitialAdUnit.fetchDemand(request) { resultCode ->
                        if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
                            Log.d(logTag, "[$TAG] fetchDemand(...), resultCode = $resultCode for interstitial")
                        }
                        // GAM is loaded whatever resultCode fetchDemand reports, so a failed bid
                        // still leads to a GAM request.
                        AdManagerInterstitialAd.load(context, settings.adUnitId, request, this)
                    }
                }
            } else {
                if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
                    Log.d(logTag, "[$TAG] createInterstitial(...), trigger default gam request")
                }
                // Plain request without APS or Prebid data.
                AdManagerInterstitialAd.load(context, settings.adUnitId, AdRequest.Builder().build(), this)
            }
        }

        /**
         * The ad and its callback are stored and didLoad is set before AdsFactory is told, so a
         * show triggered from interstitialLoaded finds everything in place.
         */
        override fun onAdLoaded(interstitialAd: InterstitialAd) {
            if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
                Log.d(logTag, "[$TAG] onAdLoaded(...)")
            }
            //----------------------- Tracking loaded request -----------------------------------------
            trackMyAdLoaded(3, settings.adUnitId, null)
            interstitial = interstitialAd
            interstitialAd.fullScreenContentCallback = fullScreenContentCallback
            didLoad = true
            AdsFactory.interstitialLoaded(context)
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
                Log.d(logTag, "[$TAG] onAdFailedToLoad(...) for interstitial, error = ${loadAdError.message}")
            }
            //----------------------- Tracking failed request -----------------------------------------
            trackMyAdFailed(3, settings.adUnitId, GAM_EVENT_FAILED.toLong())
            // After tracking with GAM_EVENT_FAILED (-1), the context and this object are handed to
            // fallbackInterstitial.
            interstitial = null

            fallbackInterstitial(context, this)
        }
    }

    /**
     * Interstitial settings need only gam_id and are null without it. The size is AdSize.INVALID
     * for a full-screen ad, and the APS and Prebid ids may be null, which chooseLoader treats as
     * absent.
     */
    override fun parseInterstitialData(vararg adsData: JSONObject): Any? {
        val id = Utils.getInheritString(PROP_ADS_GAM_AD_UNIT_ID, *adsData) ?: return null
        val headerBiddingUnitId = Utils.getInheritString(PROP_BIDDING_PLACEMENT_ID, *adsData)
        val amazonSlotUUID = Utils.getInheritString(PROP_ADS_APS_SLOT_UUID, *adsData)
        return GamAdSettings.Companion.Builder()
            .setAdSize(AdSize.INVALID)
            .setAdType(AdsFactory.AD_TYPE_INTERSTITIAL)
            .setAdUnitId(id)
            .setHeaderBiddingUnitId(headerBiddingUnitId)
            .setAmazonSlotUUID(amazonSlotUUID)
            .build()
    }

    /**
     * Builds a banner or native container for parsed GamAdSettings, or returns null when the
     * embedded-interstitial interval has not yet passed.
     */
    override fun createView(
        context: Context,
        propValue: Int,
        data: Any,
        extra: AdsExtraData?,
        noFallback: Boolean
    ): View? {
        if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, "[$TAG] createView(...), pos = $propValue data = $data")
        }
        // Timed consent check on every view creation, throttled by the five-minute delay.
        setPrivacyData(context)
        // The size override below is applied to the object returned by cloneMe rather than to
        // data.
        val settings = (data as GamAdSettings).cloneMe()
        if (AdsFactory.AD_TYPE_INTERSTITIAL == settings.adType) {
            val prefs = context.getSharedPreferences("ads", Context.MODE_PRIVATE)
            val lastInterstitialTime = prefs.getLong("lastInterstitial", 0)
            // Applies only when both the stored time and the interval are positive;
            // lastInterstitial is wall-clock ms. Example: intervalInSec = 600 with the last one
            // shown 300 s ago gives now - 600,000 < last, so no view is created.
            if (0 < lastInterstitialTime && 0 < settings.intervalInSec) {
                if (System.currentTimeMillis() - settings.intervalInSec * 1000L < lastInterstitialTime) {
                    return null
                }
            }
        }
        if (null != extra) {
            val adsSettings = extra.settings
            if (null != adsSettings) {
                // Both override dimensions must be positive; otherwise the parsed size stays.
                if (adsSettings.gamAdSizeOverrideHeight > 0 && adsSettings.gamAdSizeOverrideWidth > 0) {
                    settings.adSize = AdSize(
                        adsSettings.gamAdSizeOverrideWidth,
                        adsSettings.gamAdSizeOverrideHeight
                    )
                }
            }
        }
        val container: GamAdContainer =
            if (settings.isNative) GamNativeAdContainer(context, settings) else GamBannerContainer(
                context,
                settings
            )
        container.extraData = extra
        // Same queuing rule as for interstitials: wait for fireDone before initialization,
        // otherwise start now with an empty status.
        if (0 == flags and FLAG_INITIALIZED) {
            if (null != handlerCallback) {
                handlerCallback!!.addCallback(container)
            }
        } else {
            container.onInitializationComplete { emptyMap() }
        }
        return container
    }

    /**
     * Reads the size, id and optional settings from the inherited JSON objects. Returns null when
     * gam_size or gam_id is missing or empty, when a custom size has a negative dimension, or when
     * the size name is not recognised.
     */
    override fun parseViewData(vararg adsData: JSONObject): Any? {
        val size =
            Utils.getInheritString(PROP_ADS_GAM_AD_SIZE, *adsData)
        val id =
            Utils.getInheritString(PROP_ADS_GAM_AD_UNIT_ID, *adsData)
        val lokTitle =
            Utils.getInheritString(PROP_ADS_GAM_LOK_TITLE, *adsData)
        val headerBiddingUnitId =
            Utils.getInheritString(PROP_BIDDING_PLACEMENT_ID, *adsData)
        val amazonSlotUUID = Utils.getInheritString(PROP_ADS_APS_SLOT_UUID, *adsData)
        val interval =
            Utils.getInheritInt(PROP_ADS_GAM_EMBEDDED_INTERSTITIAL_INTERVAL, -1, *adsData)
        val autoClose =
            Utils.getInheritInt(PROP_ADS_GAM_EMBEDDED_INTERSTITIAL_AUTO_CLOSE, -1, *adsData)
        val interstitialWidth = Utils.getInheritInt(PROP_ADS_GAM_EMBEDDED_INTERSTITIAL_WIDTH, -1, *adsData)
        val interstitialHeight = Utils.getInheritInt(PROP_ADS_GAM_EMBEDDED_INTERSTITIAL_HEIGHT, -1, *adsData)
        val interstitialSize =
            Utils.getInheritString(PROP_ADS_GAM_EMBEDDED_INTERSTITIAL_AD_SIZE, *adsData)
        val customWidth = Utils.getInheritInt(PROP_ADS_GAM_AD_SIZE_CUSTOM_WIDTH, -1, *adsData)
        val customHeight = Utils.getInheritInt(PROP_ADS_GAM_AD_SIZE_CUSTOM_HEIGHT, -1, *adsData)
        // Missing custom dimensions default to -1 and are therefore rejected here.
        if (size.isNullOrEmpty() || ("custom".equals(size, true) && (0 > customHeight || 0 > customWidth)) || null == id || id.isEmpty()) {
            return null
        }
        val adSize = when {
            "custom".equals(size, true) -> AdSize(customWidth, customHeight)
            "banner".equals(size, true) -> AdSize.BANNER
            "medium_rectangle".equals(size, true) -> AdSize.MEDIUM_RECTANGLE
            "interstitial".equals(size, true) -> {
                // Without an interstitial size name, each non-positive dimension becomes 80% of
                // the screen in dp; a 411 dp wide screen gives 328. With a name but a non-positive
                // dimension, only banner and medium_rectangle are accepted. With a name and both
                // dimensions positive, the explicit dimensions win.
                when {
                    (interstitialSize.isNullOrBlank()) -> {
                        AdSize(
                            if (0 >= interstitialWidth) (Resources.getSystem().configuration.screenWidthDp * 0.80).toInt() else interstitialWidth,
                            if (0 >= interstitialHeight) (Resources.getSystem().configuration.screenHeightDp * 0.80).toInt() else interstitialHeight
                        )
                    }
                    (interstitialWidth <= 0 || interstitialHeight <= 0) -> {
                        when {
                            "banner".equals(interstitialSize, true) -> AdSize.BANNER
                            "medium_rectangle".equals(interstitialSize, true) -> AdSize.MEDIUM_RECTANGLE
                            else -> AdSize.INVALID
                        }
                    }
                    else -> AdSize(interstitialWidth, interstitialHeight)
                }
            }
            else -> AdSize.INVALID
        }
        // Unknown size names end here as INVALID.
        if (AdSize.INVALID == adSize) {
            if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
                Log.d(logTag, "[$TAG] Missing size impl. - $size")
            }
            return null
        }
        val isNative = Utils.getInheritBoolean(PROP_ADS_GAM_AD_NATIVE, false, *adsData)
        return GamAdSettings.Companion.Builder()
            .setAdSize(adSize)
            .setAdType(
                when {
                    // Ad type codes: native is 2 and is checked first, so it wins over the size;
                    // banner or medium rectangle is 1, custom is 5, and embedded interstitial is
                    // 3.
                    isNative -> 2
                    "banner".equals(size, true) || "medium_rectangle".equals(
                        size,
                        true
                    ) -> 1
                    "custom".equals(size, true) -> 5
                    else -> 3
                }
            )
            .setAdUnitId(id)
            .setKeywords(buildKeywordMap(id, lokTitle))
            .setIsNativeAd(isNative)
            .setHeaderBiddingUnitId(headerBiddingUnitId)
            .setIntervalInSec(interval)
            .setAutoCloseInSec(autoClose)
            .setAdSizeType(interstitialSize)
            .setAmazonSlotUUID(amazonSlotUUID)
            .build()
    }

    /**
     * Applies to every GamAdContainer that Utils.findViewsByClass finds under view.
     */
    override fun onResumeAd(view: View?) {
        Utils.findViewsByClass(view, GamAdContainer::class.java).forEach(GamAdContainer::onResume)
    }

    override fun onPauseAd(view: View?) {
        Utils.findViewsByClass(view, GamAdContainer::class.java).forEach(GamAdContainer::onPause)
    }

    override fun onDestroyAd(view: View?) {
        Utils.findViewsByClass(view, GamAdContainer::class.java).forEach(GamAdContainer::onDestroy)
    }

    /**
     * Returns true when at least one container was refreshed, false when none was found.
     */
    override fun onRefreshAd(view: View?): Boolean {
        var found = false
        Utils.findViewsByClass(view, GamAdContainer::class.java).forEach {
            it.onRefresh(it.context)
            found = true
        }
        return found
    }

    /**
     * Creates a GamInterstitialContext and starts loading. The returned object is the handle the
     * caller passes back to showInterstitial.
     */
    override fun triggerInterstitial(context: Context, data: Any): Any {
        if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, "[$TAG] triggerInterstitial(...), data = $data")
        }
        if (context !is Activity) {
            throw IllegalArgumentException("The Context for using an interstitial must be an instance of Activity")
        }
        val gamContext = GamInterstitialContext(context, data as GamAdSettings)
        gamContext.triggerInterstitial()
        return gamContext
    }

    /**
     * data must be the object returned by triggerInterstitial; the ad is shown only if it has
     * finished loading.
     */
    override fun showInterstitial(context: Context, data: Any) {
        if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, "[$TAG] showInterstitial(...)")
        }
        (data as GamInterstitialContext).showInterstitial()
    }

    /**
     * All four tracking overrides forward to AdsFactory under the network name GoogleAdManager,
     * and only while trackingEnabled is set.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    override fun trackAdLoad(adType: Int, label: String, value: Long?) {
        if (trackingEnabled) {
            AdsFactory.trackAdLoad("GoogleAdManager", adType, label, value)
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    override fun trackAdFailed(adType: Int, label: String, value: Long?) {
        if (trackingEnabled) {
            AdsFactory.trackAdFailed("GoogleAdManager", adType, label, value)
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    override fun trackAdLoaded(adType: Int, label: String, value: Long?) {
        if (trackingEnabled) {
            AdsFactory.trackAdLoaded("GoogleAdManager", adType, label, value)
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    override fun trackAdCustom(adType: Int, action: String, label: String, value: Long?) {
        if (trackingEnabled) {
            AdsFactory.trackAdCustom("GoogleAdManager", adType, action, label, value)
        }
    }

    /**
     * Forwards each Prebid bid response to AgmaHelper with the application context, or with null
     * when application is null.
     */
    private val prebidEventDelegate = object : PrebidEventDelegate {
        override fun onBidResponse(request: JSONObject, response: JSONObject?) {
            AgmaHelper.onBidResponse(application?.applicationContext, request, response)
        }
    }

}
