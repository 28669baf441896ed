/*
 * Wraps one Google Ad Manager native ad in this container view, from the load request to its
 * on-screen view and teardown. createAd builds an AdLoader whose native-ad callback hands each
 * loaded NativeAd to updateAdView, while the AdListener only logs and reports load success or
 * failure to GoogleAdsProvider. updateAdView runs on the main thread, turns the ad into
 * GamNativeAdData, and rebuilds the inflated layout only when that data differs from what is
 * shown. The lifecycle overrides pass resume, pause and destroy on to the inflated
 * IGamNativeAdView, and onRefresh tears everything down before loading again.
 */
package de.evlator.ads

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import de.evlator.ads.google.R

class GamNativeAdContainer(context: Context, settings: GamAdSettings) : GamAdContainer(context, settings) {

    /**
     * nativeAd and gamNativeAdData are set together in updateAdView and cleared together by
     * destroyNativeAd, so the data always describes the ad currently held.
     */
    private var nativeAd: NativeAd? = null
    private var gamNativeAdData: GamNativeAdData? = null

    /**
     * rootView is the inflated layout added to this container, and ourNativeAdView is the
     * IGamNativeAdView found inside it; clearAdView resets both at once.
     */
    private var rootView: ViewGroup? = null
    private var ourNativeAdView: IGamNativeAdView? = null

    override fun createAd(ctx: Context) {
        // Debug lines are written when the provider's own log level is DEBUG or lower, or when
        // Android's log settings enable DEBUG for the provider's tag.
        if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(GoogleAdsProvider.logTag, Log.DEBUG)) Log.println(
            Log.DEBUG,
            GoogleAdsProvider.logTag,
            "[$TAG] createAd(...), ad = " + settings.adUnitId
        )
        // The loaded-ad callback can arrive off the main thread, which is why updateAdView
        // re-posts itself before touching views.
        val adLoader = AdLoader.Builder(ctx, settings.adUnitId).forNativeAd(NativeAd.OnNativeAdLoadedListener { nativeAd: NativeAd ->
            if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(GoogleAdsProvider.logTag, Log.DEBUG)) Log.println(Log.DEBUG, GoogleAdsProvider.logTag,
                "[$TAG] onNativeAdLoaded(...), ad = " + settings.adUnitId
            )

            if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(GoogleAdsProvider.logTag, Log.DEBUG)) {
                val responseInfo = nativeAd.responseInfo
                val mediationAdapterClassName =
                    responseInfo?.mediationAdapterClassName ?: "No MediationAdapterInfo"
                Log.println(
                    Log.DEBUG,
                    GoogleAdsProvider.logTag,
                    "[$TAG] NativeBanner adapter class name: $mediationAdapterClassName"
                )
            }

            updateAdView(nativeAd)
        }).withAdListener(object : AdListener() {

            override fun onAdLoaded() {
                if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(GoogleAdsProvider.logTag, Log.DEBUG)) Log.println(
                    Log.DEBUG,
                    GoogleAdsProvider.logTag,
                    "[$TAG] onAdLoaded(...), ad = " + settings.adUnitId
                )

                GoogleAdsProvider.trackMyAdLoaded(2, settings.adUnitId, null)

            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(GoogleAdsProvider.logTag, Log.DEBUG)) Log.println(
                    Log.DEBUG,
                    GoogleAdsProvider.logTag,
                    "[$TAG] onAdFailedToLoad(...), ad = " + settings.adUnitId + " error = " + adError.message
                )

                GoogleAdsProvider.trackMyAdFailed(2, settings.adUnitId, null)

            }

            override fun onAdClosed() {
                if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(GoogleAdsProvider.logTag, Log.DEBUG)) Log.println(
                    Log.DEBUG,
                    GoogleAdsProvider.logTag,
                    "[$TAG] onAdClosed(...), ad = " + settings.adUnitId
                )

                // The visibility change applies only while an inflated ad view is present.
                if (ourNativeAdView != null) {
                    visibility = 8
                }
            }

            override fun onAdOpened() {
                if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(GoogleAdsProvider.logTag, Log.DEBUG)) Log.println(
                    Log.DEBUG,
                    GoogleAdsProvider.logTag,
                    "[$TAG] onAdOpened(...), ad = " + settings.adUnitId
                )
            }

            override fun onAdClicked() {
                if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(GoogleAdsProvider.logTag, Log.DEBUG)) Log.println(
                    Log.DEBUG,
                    GoogleAdsProvider.logTag,
                    "[$TAG] onAdClicked(...), ad = " + settings.adUnitId
                )
            }

            override fun onAdImpression() {
                if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(GoogleAdsProvider.logTag, Log.DEBUG)) Log.println(
                    Log.DEBUG,
                    GoogleAdsProvider.logTag,
                    "[$TAG] onAdImpression(...), ad = " + settings.adUnitId
                )
            }
        })
            .withNativeAdOptions(
                NativeAdOptions.Builder().setReturnUrlsForImageAssets(true)
                    .setAdChoicesPlacement(2).build()
            )
            .build()
        val adRequestBuilder = AdManagerAdRequest.Builder()


        // Targeting must go onto the builder here, before build() fixes the request.
        addCustomTargeting(adRequestBuilder, settings, extraData)

        GoogleAdsProvider.trackMyAdLoad(2, settings.adUnitId, null)

        val adRequest = adRequestBuilder.build()

        // Traffic labels receive the request after it is built, not the builder.
        addI2wTrafficLabels(extraData, adRequest)

        if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(GoogleAdsProvider.logTag, Log.DEBUG)) Log.println(Log.DEBUG, GoogleAdsProvider.logTag,
                "[$TAG] createAd(...), trigger gam load ad for adUnit = " + settings.adUnitId
        )
        adLoader.loadAd(adRequest)
    }

    override fun onResume() {
        ourNativeAdView?.run {
            resumeAd()
        }
    }

    override fun onPause() {
        ourNativeAdView?.run {
            pauseAd()
        }
    }

    /**
     * destroyAd is called before clearAdView, because clearAdView drops the reference to the
     * inflated view.
     */
    override fun onDestroy() {
        ourNativeAdView?.run {
            destroyAd()
        }
        clearAdView()
        destroyNativeAd()
    }

    /**
     * The old view and ad are removed at once, so the container stays empty until the new load
     * delivers an ad.
     */
    override fun onRefresh(ctx: Context) {
        onDestroy()
        createAd(ctx)
    }

    /**
     * removeViewInLayout detaches the layout without requesting a new layout pass.
     */
    private fun clearAdView() {
        rootView?.let {
            removeViewInLayout(it)
        }
        rootView = null
        ourNativeAdView = null
    }

    /**
     * The data is dropped and NativeAd.destroy() is called before the reference is cleared, so the
     * released ad is not reachable afterwards.
     */
    private fun destroyNativeAd() {
        gamNativeAdData = null
        nativeAd?.destroy()
        nativeAd = null
    }

    /**
     * Called from a background thread, it re-posts itself to the view's queue and returns, so all
     * view changes below run on the main thread.
     */
    private fun updateAdView(data: NativeAd?) {
        if (Thread.currentThread() != context.mainLooper.thread) {
            post {
                updateAdView(data)
            }
            return
        }

        if (data == null) {
            clearAdView()
            destroyNativeAd()
            return
        }
        val adData = GamNativeAdData.createFromNativeAd(data)
        // Because GamNativeAdData compares its fields, an ad with the same headline, body, call to
        // action, URLs and AdChoices drawable leaves the current view in place without inflating
        // again.
        if (adData != gamNativeAdData) {
            clearAdView()
            destroyNativeAd()

            nativeAd = data
            gamNativeAdData = adData

            // attachToRoot is false so the layout can be wired up first; it joins the container
            // only at the final addView.
            rootView = LayoutInflater.from(context).inflate(R.layout.layout_default_native_ad_view_gam, this, false) as ViewGroup
            val nativeAdRootView = (rootView as ViewGroup).findViewById<View>(R.id.gam_native_ad_root)
            if (nativeAdRootView is IGamNativeAdView) {
                ourNativeAdView = nativeAdRootView
            }

            // If the layout's root view is not an IGamNativeAdView, the reference stays null after
            // the earlier clearAdView, and the new ad is destroyed along with the layout.
            if (null == ourNativeAdView) {
                if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(GoogleAdsProvider.logTag, Log.DEBUG)) Log.println(Log.DEBUG, GoogleAdsProvider.logTag,"[$TAG] Error inflating ad view")
                clearAdView()
                destroyNativeAd()
                return
            }

            // The call-to-action view is registered before setNativeAd, and only when the layout
            // holds a NativeAdView; without one the data is still shown but nothing is registered
            // with the SDK.
            val googleAdView: NativeAdView? = findNativeAdView(rootView)
            googleAdView?.run {
                callToActionView = ourNativeAdView!!.getCallToActionViewForRegister()
                setNativeAd(data)
            }
            ourNativeAdView!!.setNativeAdData(adData)
            addView(rootView)
        }

    }

    /**
     * Searches depth-first in child order and returns the first NativeAdView found, without
     * looking inside it; a null root or a tree without one gives null.
     */
    private fun findNativeAdView(root: ViewGroup?): NativeAdView? {
        var view: View?
        if (root == null) {
            return null
        }
        val childCount = root.childCount
        for (i in 0 until childCount) {
            view = root.getChildAt(i)
            if (view is NativeAdView) {
                return view
            }
            if (view is ViewGroup) {
                val nestedAdView = findNativeAdView(view)
                if (nestedAdView != null) {
                    return nestedAdView
                }
            }
        }
        return null
    }

    companion object {
        private const val TAG = "GamNativeAdContainer"
    }
}
