/*
 * Plugs custom ads into AdsFactory as an AdsProvider. registerProvider creates the shared instance
 * with an ICustomAdFactory and registers it. After that, parseViewData turns JSON properties into
 * CustomAdSettings, and createView wraps those settings in a CustomAdContainer built with that
 * factory. Lifecycle calls forward to the CustomAdContainer views that Utils.findViewsByClass
 * finds under the given view. Tracking reaches AdsFactory only while the companion's
 * trackingEnabled flag is set, and logging is filtered by logLevel or by the platform's per-tag
 * loggable setting.
 */
package de.evlator.ads

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.View
import androidx.annotation.Keep
import org.json.JSONObject

internal class CustomAdsProvider private constructor(): AdsProvider() {
    /**
     * Assigned only in registerProvider, the sole caller of the private constructor, so the
     * factory is set before createView uses it.
     */
    private lateinit var customAdFactory: ICustomAdFactory

    /**
     * Initialization and general data need no work here and only log.
     */
    override fun initialize(context: Context) {
        logD { "[$TAG] Call for initialize" }
    }

    override fun parseGeneralData(obj: JSONObject) {
        logD { "[$TAG] Call for parseGeneralData" }
    }

    /**
     * Always returns null here, so this provider yields no interstitial settings.
     */
    override fun parseInterstitialData(vararg objects: JSONObject): Any? {
        logD { "[$TAG] Call for parseInterstitialData" }
        return null
    }

    override fun parseViewData(vararg objects: JSONObject): Any? {
        logD { "[$TAG] Call for parseViewData" }

        // Both keys are looked up across all passed objects by Utils.getInheritString, and either
        // result may be null.
        val customAdId: String? = Utils.getInheritString(PROP_ADS_CUSTOM_AD_ID, *objects)
        val customAdUrl: String? = Utils.getInheritString(PROP_ADS_CUSTOM_AD_URL, *objects)

        // A null or blank id returns null instead of settings, which keeps Builder.build from
        // throwing. The url is passed on unchanged, even when null.
        if (!customAdId.isNullOrBlank()) {
            return CustomAdSettings.Companion.Builder()
                .setAdId(customAdId)
                .setDataUrl(customAdUrl)
                .build()
        }

        return null
    }

    override fun createView(context: Context, position: Int, data: Any, extraData: AdsExtraData?, noFallbackAvailable: Boolean): View {
        logD { "[$TAG] createView(...), pos = $position data = $data" }

        // The cast needs data to be the CustomAdSettings returned by parseViewData; any other type
        // throws ClassCastException. extraData is assigned before createAd runs so it is already
        // in place then.
        val container = CustomAdContainer(context, customAdFactory, data as CustomAdSettings)
        container.extraData = extraData
        container.createAd(context)

        return container
    }

    override fun onResumeAd(view: View?) {
        Utils.findViewsByClass(view, CustomAdContainer::class.java).forEach {
            it.onResume()
        }
    }

    override fun onPauseAd(view: View?) {
        Utils.findViewsByClass(view, CustomAdContainer::class.java).forEach {
            it.onPause()
        }
    }

    override fun onDestroyAd(view: View?) {
        Utils.findViewsByClass(view, CustomAdContainer::class.java).forEach {
            it.onDestroy()
        }
    }

    /**
     * Returns true only if at least one container was found and told to refresh with the view's
     * context.
     */
    override fun onRefreshAd(view: View?): Boolean {
        val list = Utils.findViewsByClass(view, CustomAdContainer::class.java)
        list.forEach {
            it.onRefresh(view!!.context)
        }
        return list.isNotEmpty()
    }

    /**
     * Each track method forwards to AdsFactory under this provider's TAG only while
     * trackingEnabled is true; otherwise the event is dropped.
     */
    override fun trackAdLoad(adType: Int, label: String, value: Long?) {
        if (trackingEnabled) {
            AdsFactory.trackAdLoad(TAG, adType, label, value)
        }
    }

    override fun trackAdFailed(adType: Int, label: String, value: Long?) {
        if (trackingEnabled) {
            AdsFactory.trackAdFailed(TAG, adType, label, value)
        }
    }

    override fun trackAdLoaded(adType: Int, label: String, value: Long?) {
        if (trackingEnabled) {
            AdsFactory.trackAdLoaded(TAG, adType, label, value)
        }
    }

    override fun trackAdCustom(adType: Int, action: String, label: String, value: Long?) {
        if (trackingEnabled) {
            AdsFactory.trackAdCustom(TAG, adType, action, label, value)
        }
    }


    companion object {
        private const val TAG = "CustomAdsProvider"

        const val DEBUG = false

        private const val PROP_ADS_CUSTOM_AD_ID = "custom_ad_id"
        private const val PROP_ADS_CUSTOM_AD_URL = "custom_ad_url"

        var logTag: String = "PIT_ADS.Custom"
        /**
         * With DEBUG false, logLevel starts at WARN, so debug and verbose messages appear only if
         * Log.isLoggable allows them for logTag.
         */
        var logLevel: Int = if (DEBUG) Log.VERBOSE else Log.WARN
        /**
         * Shared provider, set by registerProvider and read by the trackMy methods.
         */
        var instance: CustomAdsProvider? = null


        /**
         * Register CustomProvider at AdsFactory, reusing an existing instance
         */
        @JvmStatic
        fun registerProvider(customAdFactory: ICustomAdFactory) {
            // When an instance already exists, it is kept along with its original factory, the
            // passed factory is not used, and the instance is registered with AdsFactory again.
            var provider = instance
            if (provider == null) {
                synchronized(CustomAdsProvider::class.java) {
                    if (provider == null) {
                        provider = CustomAdsProvider().apply {
                            this.customAdFactory = customAdFactory
                        }
                    }
                }
            }
            instance = provider
            AdsFactory.registerProvider(provider!!)
        }


        /**
         * Global enable / disable tracking
         */
        private var trackingEnabled: Boolean = false

        @JvmStatic
        fun setTrackingEnabled(enabled: Boolean) {
            trackingEnabled = enabled
        }

        /**
         * Tracking interface. Only forwarded if tracking is enabled via setTrackingEnabled
         */
        @JvmStatic
        fun trackMyAdLoad(adType: Int, label: String, value: Long?) {
            // Does nothing until registerProvider has set instance, and even then trackingEnabled
            // still decides.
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

        @JvmStatic
        fun trackMyAdCustom(adType: Int, action: String, label: String, value: Long?) {
            instance?.trackAdCustom(adType, action, label, value)
        }


        @SuppressLint("LogNotTimber")
        @Keep
        internal inline fun log(priority: Int, msg: () -> String) {
            // Logs when the priority is at least logLevel, or when the platform enables logTag at
            // that priority; msg is evaluated only then. Example: logLevel WARN (5) and a DEBUG
            // (3) message give 5 <= 3 false, so only isLoggable decides.
            if (logLevel <= priority || Log.isLoggable(logTag, priority)) {
                val message = msg()
                Log.println(priority, logTag, message)
            }
        }

        @Keep
        internal inline fun logV(msg: () -> String) {
            log(Log.VERBOSE, msg)
        }

        @Keep
        internal inline fun logD(msg: () -> String) {
            log(Log.DEBUG, msg)
        }

        @Keep
        internal inline fun logI(msg: () -> String) {
            log(Log.INFO, msg)
        }

        @Keep
        internal inline fun logW(msg: () -> String) {
            log(Log.WARN, msg)
        }

        @Keep
        internal inline fun logE(msg: () -> String) {
            log(Log.ERROR, msg)
        }

        /**
         * Takes a ready-built string, so the message text is created even when it ends up not
         * being logged.
         */
        internal fun d(msg: String) = logD { msg }
    }
}
