/*
 * Turns JSON configuration into Taboola ad views through the AdsProvider hooks. parseGeneralData
 * stores account-wide values on the single instance. initialize reads publisherId from them, so it
 * must run after parseGeneralData. parseViewData merges placement JSON into an AdPlaceData or
 * returns null. createView checks that initialization finished and checks the data again, then
 * builds a native or classic container and starts its request. Lifecycle hooks find that container
 * inside a view tree and forward to it. Tracking hooks report to AdsFactory only while the shared
 * trackingEnabled switch is on.
 */
package de.evlator.ads

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.taboola.android.TBLPublisherInfo
import com.taboola.android.Taboola
import de.evlator.httpx.HttpClient
import de.evlator.httpx.HttpClientExperiments
import java.util.LinkedList
import org.json.JSONObject

class TaboolaAdsProvider private constructor() : AdsProvider() {

    /**
     * Bit field of FLAG_INITIALIZE_TRIGGERED (0x1) and FLAG_INITIALIZED (0x2). It ends as 2 after
     * a successful initialize and goes back to 0 when publisherId is missing.
     */
    private var flags = 0
    /**
     * Account-wide values set by parseGeneralData. initialize reads publisherId, and parseViewData
     * copies the other three into each AdPlaceData.
     */
    private var publisherId: String? = null
    private var publisherKey: String? = null
    private var apiEndPoint: String? = null
    private var taboolaAboutUrl: String? = null

    override fun initialize(context: Context) {
        // The body runs only while neither bit is set. After a success (flags 2) later calls do
        // nothing. After a failure flags are 0 again, so a call made after parseGeneralData can
        // retry.
        if (0 == flags and (FLAG_INITIALIZE_TRIGGERED or FLAG_INITIALIZED)) {
            log(Log.DEBUG) { "[TaboolaAdsProvider] trigger initialization" }
            flags = flags or FLAG_INITIALIZE_TRIGGERED

            // A null or empty publisherId skips this block and falls through to the failure path
            // below.
            publisherId?.let { publisherId ->
                if (publisherId.isNotEmpty()) {
                    Taboola.setLogLevel(if (DEBUG) Log.DEBUG else Log.WARN)
                    Taboola.init(TBLPublisherInfo(publisherId))
                    flags = flags or FLAG_INITIALIZED
                    // Drops the triggered bit, so the value goes from 0x3 to 0x2 and only
                    // FLAG_INITIALIZED stays set.
                    flags = flags and FLAG_INITIALIZE_TRIGGERED.inv()
                    HttpClient.setLogLevel(Log.WARN)
                    HttpClient.setCrashlyticsNonFatalReports(true)
                    // Builds a new client from the current one's builder, which keeps its
                    // settings, and installs it.
                    HttpClient.setOkHttpClient(HttpClient.getOkHttpClient().newBuilder().build())
                    HttpClientExperiments.extendedCrashlyticsNonFatalReports = true
                    // The early return keeps the failure log and flag reset below for the
                    // missing-publisherId case only.
                    return
                }
            }

            log(Log.DEBUG) { "[TaboolaAdsProvider] missing publisherId for init taboola sdk" }
            flags = flags and FLAG_INITIALIZE_TRIGGERED.inv()

        }
    }

    /**
     * Each call overwrites all four fields, so values from an earlier configuration do not
     * survive.
     */
    override fun parseGeneralData(obj: JSONObject) {
        publisherId = Utils.optString(obj, PROP_TABOOLA_PUBLISHER_ID)
        publisherKey = Utils.optString(obj, PROP_TABOOLA_PUBLISHER_KEY)
        apiEndPoint = Utils.optString(obj, PROP_TABOOLA_API_END_POINT)
        taboolaAboutUrl = Utils.optString(obj, PROP_TABOOLA_ABOUT_URL)
    }

    override fun parseViewData(vararg objects: JSONObject): Any? {
        // Each value is looked up across the given objects through the Utils inherit helpers.
        // Defaults are native false, 128x128 thumbnails and an ad count of 1.
        val pageUrl = Utils.getInheritString(PROP_TABOOLA_PAGE_URL, *objects)
        val pageType = Utils.getInheritString(PROP_TABOOLA_PAGE_TYPE, *objects)
        val placementName = Utils.getInheritString(PROP_TABOOLA_PLACEMENT_NAME, *objects)
        val placementModeProp = Utils.getInheritString(PROP_TABOOLA_PLACEMENT_MODE, *objects)
        val placementTypeProp = Utils.getInheritString(PROP_TABOOLA_PLACEMENT_TYPE, *objects)
        var placementType = -1
        val isNative = Utils.getInheritBoolean(PROP_TABOOLA_PLACEMENT_NATIVE_API, false, *objects)
        val widthPx =
            Utils.getInheritInt(PROP_TABOOLA_PLACEMENT_THUMBNAIL_WIDTH, DEFAULT_THUMBNAIL_SIZE, *objects)
        val heightPx =
            Utils.getInheritInt(PROP_TABOOLA_PLACEMENT_THUMBNAIL_HEIGHT, DEFAULT_THUMBNAIL_SIZE, *objects)
        val adCount =
            Utils.getInheritInt(PROP_TABOOLA_PLACEMENT_AD_COUNT, 1, *objects)

        if (pageUrl.isNullOrBlank()) {
            return null
        }
        if (pageType.isNullOrBlank()) {
            return null
        }
        if (placementName.isNullOrBlank()) {
            return null
        }
        // unknown or missing placement types stay -1
        when (placementTypeProp) {
            "mid" -> placementType = 0
            "bottom" -> placementType = 1
            "feed", "mix" -> placementType = 2
        }
        // Native placements need the account key and endpoint but no type or mode. Classic
        // placements need a known type and a mode. Example: type "feed" with a mode gives
        // placementType 2 and is accepted, while type "top" stays -1 and returns null.
        if (isNative) {
            if (publisherKey.isNullOrBlank()) {
                return null
            }
            if (apiEndPoint.isNullOrBlank()) {
                return null
            }
        } else {
            if (-1 == placementType) {
                return null
            }
            if (placementModeProp.isNullOrBlank()) {
                return null
            }
        }
        // Account values are copied in here, so a later parseGeneralData call leaves data that was
        // already built unchanged.
        return AdPlaceData(
            pageUrl,
            pageType,
            placementName,
            placementModeProp,
            placementType,
            isNative,
            widthPx,
            heightPx,
            publisherKey,
            apiEndPoint,
            adCount,
            taboolaAboutUrl
        )
    }

    /**
     * Returns null until FLAG_INITIALIZED is set or when required fields are blank. data must be
     * an AdPlaceData, because the cast below throws for any other type.
     */
    override fun createView(context: Context, position: Int, data: Any, extraData:AdsExtraData?, noFallbackAvailable: Boolean): View? {
        log(Log.DEBUG) { "[TaboolaAdsProvider] create banner container ($data)" }

        if (flags and FLAG_INITIALIZED != FLAG_INITIALIZED) {
            log(Log.DEBUG) { "[TaboolaAdsProvider] SDK not initialized, skip creating banner container ($data)" }
            return null
        }

        data as AdPlaceData

        // The native checks do not require pageUrl, while the classic branch does. The classic
        // branch also rejects a null mode and placementType -1.
        if (data.isNative) {
            if (data.publisherKey.isNullOrBlank()) {
                log(Log.DEBUG) { "[TaboolaAdsProvider] Missing data to create native banner container ($data)" }
                return null
            }
            if (data.pageType.isBlank()) {
                log(Log.DEBUG) { "[TaboolaAdsProvider] Missing data to create native banner container ($data)" }
                return null
            }
            if (data.placementName.isBlank()) {
                log(Log.DEBUG) { "[TaboolaAdsProvider] Missing data to create native banner container ($data)" }
                return null
            }
            if (data.apiEndPoint.isNullOrBlank()) {
                log(Log.DEBUG) { "[TaboolaAdsProvider] Missing data to create native banner container ($data)" }
                return null
            }
        } else {
            if (data.pageUrl.isBlank()) {
                log(Log.DEBUG) { "[TaboolaAdsProvider] Missing data to create banner container ($data)" }
                return null
            }
            if (data.pageType.isBlank()) {
                log(Log.DEBUG) { "[TaboolaAdsProvider] Missing data to create banner container ($data)" }
                return null
            }
            if (data.placementName.isBlank()) {
                log(Log.DEBUG) { "[TaboolaAdsProvider] Missing data to create banner container ($data)" }
                return null
            }
            if (data.placementMode.isNullOrBlank()) {
                log(Log.DEBUG) { "[TaboolaAdsProvider] Missing data to create banner container ($data)" }
                return null
            }

            if (-1 == data.placementType) {
                log(Log.DEBUG) { "[TaboolaAdsProvider] Missing data to create banner container ($data)" }
                return null
            }

        }


        // The container starts its ad request right after construction, before the caller attaches
        // it to any parent.
        return if (data.isNative) {
            TaboolaNativeBannerContainer(context).also {
                it.requestAd(context, data, extraData)
            }
        } else {
            TaboolaBannerContainer(context).also {
                it.requestAd(context, data, extraData)
            }
        }
    }

    override fun onPauseAd(view: View?) {
        // The lifecycle hooks search the given view for a container. When none is found the safe
        // call makes the hook a no-op.
        Utils.findViewByClass<AbstractTaboolaContainer>(view, AbstractTaboolaContainer::class.java)?.onPause()
    }

    override fun onResumeAd(view: View?) {
        Utils.findViewByClass<AbstractTaboolaContainer>(view, AbstractTaboolaContainer::class.java)?.onResume()
    }

    override fun onDestroyAd(view: View?) {
        Utils.findViewByClass<AbstractTaboolaContainer>(view, AbstractTaboolaContainer::class.java)?.onDestroy()
    }

    /**
     * Returns true only when a container was found and its refresh was called.
     */
    override fun onRefreshAd(view: View?): Boolean {
        Utils.findViewByClass<AbstractTaboolaContainer>(view, AbstractTaboolaContainer::class.java)?.let {
            it.onRefresh()
            return true
        }
        return false
    }
    /**
     * Each tracking hook reports under the "taboola" label, and only after setTracking(true).
     * Tracking is off by default.
     */
    override fun trackAdLoad(adType: Int, label: String, value: Long?) {
        if (trackingEnabled) {
            AdsFactory.trackAdLoad("taboola", adType, label, value)
        }
    }
    override fun trackAdFailed(adType: Int, label: String, value: Long?) {
        if (trackingEnabled) {
            AdsFactory.trackAdFailed("taboola", adType, label, value)
        }
    }
    override fun trackAdLoaded(adType: Int, label: String, value: Long?) {
        if (trackingEnabled) {
            AdsFactory.trackAdLoaded("taboola", adType, label, value)
        }
    }

    companion object {

        private const val TAG = "TaboolaAdsProvider"

        /**
         * Takes the first seven characters of TAG, giving "PIT_ADS.Taboola".
         */
        var logTag = "PIT_ADS." + TAG.substring(0, 7)
        internal var userSession = "init"
        
        /**
         * Prints when priority is at least logLevel, or the tag is loggable, or DEBUG is on.
         * Example: a DEBUG message (3) under the default WARN level (5) fails the first test.
         * Because the function is inline, msg() is only evaluated when the line is printed.
         */
        internal inline fun log(priority: Int, msg: () -> String) {
            if (logLevel <= priority || Log.isLoggable(logTag, priority) || DEBUG) {
                Log.println(priority, logTag, msg())
            }
        }
        
        internal inline fun logV(msg: () -> String) = log(Log.VERBOSE, msg)
        internal inline fun logD(msg: () -> String) = log(Log.DEBUG, msg)
        internal inline fun logI(msg: () -> String) = log(Log.INFO, msg)
        internal inline fun logW(msg: () -> String) = log(Log.WARN, msg)
        internal inline fun logE(msg: () -> String) = log(Log.ERROR, msg)

        var logLevel: Int = Log.WARN
        @JvmStatic
        var DEBUG = false

        @JvmStatic
        fun findNativeAdView(view: View): ITaboolaAdView? {
            return if (view is ITaboolaAdView) {
                view
            } else if (view is ViewGroup) {
                view.let {
                    for (i in view.childCount-1 downTo 0) {
                        val child = view.getChildAt(i)
                        findNativeAdView(child)?.let {
                            return it
                        }
                    }
                }
                null
            } else {
                null
            }
        }

        @JvmStatic
        fun findNativeAdViews(root: View): MutableCollection<ITaboolaAdView> {
            return LinkedList<ITaboolaAdView>().apply {
                findNativeAdView(root, this)
            }
        }

        /**
         * Appends to col without clearing it, so passing the same collection twice adds the same
         * views again. A matching ViewGroup is added and then still searched.
         */
        @JvmStatic
        fun findNativeAdView(root: View, col: MutableCollection<ITaboolaAdView>) {
            if (root is ITaboolaAdView) {
                col.add(root)
            }
            if (root is ViewGroup) {
                root.let {
                    for (i in 0 until root.childCount) {
                        val child = root.getChildAt(i)
                        findNativeAdView(child, col)
                    }
                }
            }
        }

        private var trackingEnabled = false

        @JvmStatic
        fun setTracking(enabled: Boolean) {
            trackingEnabled = enabled
        }

        @JvmStatic
        fun trackMyAdLoad(adType: Int, label: String, value: Long?) {
            instance?.trackAdLoad(adType, label, value)
        }
        @JvmStatic
        fun trackMyAdFailed(adType: Int, label: String, value: Long?) {
            instance?.trackAdFailed(adType, label, value)
        }
        @JvmStatic
        fun trackMyAdLoaded(adType: Int, label: String, value: Long?) {
            instance?.trackAdLoaded(adType, label, value)
        }

        private const val PROP_TABOOLA_PUBLISHER_ID = "taboola_publisher_id"
        private const val PROP_TABOOLA_PUBLISHER_KEY = "taboola_publisher_key"
        private const val PROP_TABOOLA_API_END_POINT = "taboola_api_end_point"
        private const val PROP_TABOOLA_ABOUT_URL = "taboola_about_url"

        private const val PROP_TABOOLA_PAGE_URL = "taboola_page_url"
        private const val PROP_TABOOLA_PAGE_TYPE = "taboola_page_type"
        private const val PROP_TABOOLA_PLACEMENT_NAME = "taboola_placement_name"
        private const val PROP_TABOOLA_PLACEMENT_MODE = "taboola_placement_mode"
        private const val PROP_TABOOLA_PLACEMENT_TYPE = "taboola_placement_type"
        private const val PROP_TABOOLA_PLACEMENT_NATIVE_API = "taboola_placement_native_api"
        private const val PROP_TABOOLA_PLACEMENT_THUMBNAIL_WIDTH = "taboola_placement_thumbnail_width"
        private const val PROP_TABOOLA_PLACEMENT_THUMBNAIL_HEIGHT = "taboola_placement_thumbnail_height"
        private const val PROP_TABOOLA_PLACEMENT_AD_COUNT = "taboola_placement_ad_count"

        /**
         * FLAG_INITIALIZE_TRIGGERED is set only while initialize runs. FLAG_INITIALIZED stays set
         * after a successful SDK init.
         */
        private const val FLAG_INITIALIZE_TRIGGERED = 0x1
        private const val FLAG_INITIALIZED = 0x2

        private const val DEFAULT_THUMBNAIL_SIZE = 128

        var instance: TaboolaAdsProvider? = null
        /**
         * The first call creates the instance, and later calls reuse it. Every call passes the
         * instance to AdsFactory.registerProvider.
         */
        @JvmStatic
        fun registerProvider() {
            instance = instance ?: synchronized(TaboolaAdsProvider::class.java) {
                TaboolaAdsProvider()
            }
            AdsFactory.registerProvider(instance!!)
        }

        /**
         * Placement settings passed from parseViewData to createView. placementType is 0 for mid,
         * 1 for bottom, 2 for feed or mix, and -1 for unknown. placementMode, publisherKey and
         * apiEndPoint may be null.
         */
        data class AdPlaceData(
            val pageUrl: String,
            val pageType: String,
            val placementName: String,
            val placementMode: String?,
            val placementType: Int,
            val isNative: Boolean,
            val thumbnailWidth: Int,
            val thumbnailHeight: Int,
            val publisherKey: String?,
            val apiEndPoint: String?,
            val adCount: Int,
            val taboolaAboutUrl: String?,
        )
    }
}
