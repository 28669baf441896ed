package de.evlator.ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log
import android.view.View
import android.webkit.WebView
import kotlin.jvm.JvmStatic
import org.json.JSONObject

/**
 * Base class for 3rd-party ad providers. Derived providers override the callbacks they need;
 * every callback does nothing by default.
 */
abstract class AdsProvider protected constructor() {

    protected var application: Application? = null
        private set

    fun setApplication(context: Context) {
        val application = when (context) {
            is Application -> context

            else -> {
                // Activities and other contexts are resolved to their application context.
                val app = context.applicationContext

                // Without an Application the provider stays unset and no callback is made; the
                // activity callbacks will try again.
                if (app !is Application) {
                    Log.w("AdsProvider", "failed to get application from context")
                    return
                }

                app
            }
        }

        // Secondary processes need their own WebView data directory.
        if (Build.VERSION.SDK_INT >= 28) {
            val processName = Utils.getProcessName(application)
            val pkgName = application.packageName

            if (!processName.isNullOrEmpty()
                && !pkgName.isNullOrEmpty()
                && !processName.contentEquals(pkgName)
            ) {
                // WebView allows only one data directory per process, so every process other than
                // the main one (whose name equals the package name) gets its own suffix. The call
                // throws if a WebView was already created in this process, which is logged instead
                // of crashing.
                runCatching { WebView.setDataDirectorySuffix(processName) }
                    .onFailure { it.printStackTrace() }
            }
        }

        // Passing the same application again does not re-run the initialization callback, so
        // setApplication may be called repeatedly, e.g. from every activity callback.
        if (application != this.application) {
            this.application = application

            onApplicationInitialized(application)
        }
    }

    /**
     * Called when the application this provider belongs to is set or changes.
     */
    open fun onApplicationInitialized(application: Application) {

    }

    open fun onActivityStarted(activity: Activity) {
        // Providers can receive activity callbacks before setApplication was called explicitly;
        // the first one binds the provider to the activity's application.
        if (this.application == null) {
            setApplication(activity)
        }
    }

    /**
     * Called when an activity gets to run in foreground.
     */
    open fun onActivityResumed(activity: Activity) {
        if (this.application == null) {
            setApplication(activity)
        }
    }

    /**
     * Called when an activity gets to run in background.
     */
    open fun onActivityPaused(activity: Activity) {
        if (this.application == null) {
            setApplication(activity)
        }
    }

    /**
     * Called when an activity got **completely** hidden in background.
     */
    open fun onActivityStopped(activity: Activity) {
        if (this.application == null) {
            setApplication(activity)
        }
    }

    /**
     * Called after the last shown activity was **completely** hidden in background.
     */
    open fun onLastActivityStopped(activity: Activity) {

    }

    /**
     * Returns the ad containers of the given activity that belong to this provider.
     */
    fun getViewsForActivity(activity: Activity): List<AdsContainer?> {
        return AdsFactory.getProviderViewsForActivity(activity, this)
    }

    /**
     * Parses view placement data from the given JSON objects.
     *
     * @return The parsed data object, or null if this provider cannot handle the placement.
     */
    open fun parseViewData(vararg objects: JSONObject): Any? {
        // Returning null makes this provider decline the placement.
        return null
    }

    /**
     * Parses interstitial placement data from the given JSON objects.
     *
     * @return The parsed data object, or null if this provider cannot handle the placement.
     *
     * @see parseViewData
     */
    open fun parseInterstitialData(vararg objects: JSONObject): Any? {
        return null
    }

    /**
     * Revokes an interstitial previously triggered for the given data. Does nothing by default.
     */
    open fun revokeInterstitial(context: Context, data: Any) {

    }

    /**
     * Creates the ad view for the given placement data.
     *
     * @return The ad view, or null if this provider cannot create one.
     *
     * @see fallbackView
     */
    open fun createView(
        context: Context,
        position: Int,
        data: Any,
        extraData: AdsExtraData?,
        noFallbackAvailable: Boolean
    ): View? {
        return null
    }

    open fun onDestroyAd(view: View?) {

    }

    /**
     * Whether a view created for the given placement data may be reused.
     */
    open fun reusablePlacement(viewType: Int, data: Any): Boolean {
        // Reuse is allowed by default; providers whose views are bound to one placement override
        // this.
        return true
    }

    /**
     * Receives the general configuration data of this provider.
     */
    open fun parseGeneralData(obj: JSONObject) {

    }

    open fun regenerate() {

    }

    /**
     * Requests a refresh of the given ad view.
     *
     * @return true if the view is refreshed by this provider.
     */
    open fun onRefreshAd(view: View?): Boolean {
        // False tells the caller this provider did not refresh the view.
        return false
    }

    open fun onResumeAd(view: View?) {

    }

    open fun onPauseAd(view: View?) {

    }

    open fun initialize(context: Context) {

    }

    open fun triggerInterstitial(context: Context, data: Any): Any? {
        // Null means no interstitial was triggered.
        return null
    }

    open fun showInterstitial(context: Context, data: Any) {

    }

    /**
     * Tracking callback for custom ad events.
     */
    open fun trackAdCustom(adType: Int, action: String, label: String, value: Long?) {

    }

    open fun trackAdLoad(adType: Int, label: String, value: Long?) {

    }

    open fun trackAdLoaded(adType: Int, label: String, value: Long?) {

    }

    open fun trackAdFailed(adType: Int, label: String, value: Long?) {

    }

    companion object {
        /**
         * Replaces the given ad view inside its container by a view of the next provider.
         *
         * @see createView
         */
        @JvmStatic
        fun fallbackView(view: View) {
            // Only views placed directly in an AdsContainer can be replaced; anything else is
            // ignored.
            if (view.parent !is AdsContainer)
                return

            val container = view.parent as AdsContainer

            val ctx = container.context
            // A container holding a provider view must already have a placement; a null placement
            // throws here.
            val rsid = container.placement!!
            val type = container.position
            val flag = container.flags
            val data = container.sharedContext
            val extra = container.extraData
            // Null when the container is not nested in an AdsSharedView.
            val shared = (container.parent as? AdsSharedView)

            // The container itself is passed in so that the factory fills the same container with
            // the next provider's view.
            AdsFactory.createView(ctx, rsid, type, flag, data, extra, shared, container)
        }

        /**
         * Hands the given interstitial data over to the fallback handling of the ads factory.
         */
        @JvmStatic
        fun fallbackInterstitial(context: Context, data: Any) {
            AdsFactory.interstitialFallback(context, data)
        }
    }
}
