/*
 * Shows an Ad Manager banner inside this container view, optionally first asking APS or Prebid for
 * a bid that is merged into the Ad Manager request. createAd builds a hidden, paused
 * AdManagerAdView with a listener, then hands one shared request builder to chooseLoader.
 * chooseLoader tries APS, then Prebid, then a plain load, and each failure re-enters it with one
 * more flag bit set. A main-looper handler and runnable, kept in fields, put a timeout on the
 * Prebid fetch, and onPause, onResume and onDestroy stop or re-arm that timeout. onRefresh tears
 * everything down before building again, which clears the fields so late callbacks from the old
 * load are dropped.
 */
package de.evlator.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.amazon.device.ads.DTBAdUtil
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import org.prebid.mobile.BannerAdUnit
import org.prebid.mobile.PrebidMobile

/**
 * A ViewGroup-based container: addView, removeView, postDelayed and parent below all act on this
 * container itself, and the ad view is its child once loaded.
 */
internal class GamBannerContainer(context: Context, settings: GamAdSettings) : GamAdContainer(context, settings) {

    companion object {
        private const val TAG = "GamBannerContainer"

        // loader flags: skip the APS request / skip header bidding
        private const val FLAG_NO_APS = 1
        private const val FLAG_NO_PREBID = 2

        /**
         * Delay before a Prebid fetchDemand that has not answered is given up and the next loader
         * runs.
         */
        private const val TIMEOUT_MS = 5000L
    }

    /**
     * Current ad view; null before createAd and after onDestroy. Callbacks read this field rather
     * than a captured view, so anything arriving after teardown finds null and does nothing.
     */
    private var adView: AdManagerAdView? = null

    /**
     * Kept only so onDestroy can stop an APS request that is still in flight.
     */
    private var apsRequest: DTBAdRequest? = null
    /**
     * Handler holding the pending Prebid timeout; non-null only while a fetchDemand is outstanding
     * and its timeout has not fired.
     */
    private var loadHandler: Handler? = null
    /**
     * The timeout runnable currently armed. Its identity also marks which fetch is current: a
     * fetch callback compares it with the instance it captured.
     */
    private var runnable: Runnable? = null

    override fun createAd(ctx: Context) {
        // Each log call is guarded so the message string is built only when the provider log level
        // is DEBUG or lower, or the platform allows DEBUG for that tag.
        if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                GoogleAdsProvider.logTag,
                Log.DEBUG
            )
        ) {
            Log.d(
                GoogleAdsProvider.logTag,
                "[$TAG] createAd(...), ad = ${settings.adUnitId}"
            )
        }

        val adView = AdManagerAdView(ctx)
        // Blocking descendant focus keeps the ad's inner views from taking keyboard or D-pad focus
        // from the host screen.
        adView.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        // The view starts paused; it resumes only through onResume below.
        adView.pause()
        adView.setAdSize(settings.adSize)
        adView.adUnitId = settings.adUnitId
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                        GoogleAdsProvider.logTag,
                        Log.DEBUG
                    )
                ) {
                    Log.d(
                        GoogleAdsProvider.logTag,
                        "[$TAG] onAdLoaded(...), adUnitId = ${settings.adUnitId}"
                    )
                }

                // Reads the field, so a load that completes after onDestroy has nulled it shows
                // nothing.
                this@GamBannerContainer.adView?.let { ad ->
                    if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                            GoogleAdsProvider.logTag,
                            Log.DEBUG
                        )
                    ) {
                        Log.d(
                            GoogleAdsProvider.logTag,
                            "[$TAG] Banner adapter class name: ${ad.responseInfo?.mediationAdapterClassName ?: "No MediationAdapterInfo"}"
                        )
                    }

                    GoogleAdsProvider.trackMyAdLoaded(settings.adType, settings.adUnitId, null)

                    // The view is attached only on its first successful load; adding a child that
                    // already has a parent would throw, and later loads reuse the attached view.
                    if (ad.parent == null) addView(ad)
                    ad.isVisible = true

                    // ad type 3 is shown as an embedded interstitial
                    if (AdsFactory.AD_TYPE_INTERSTITIAL == settings.adType) {
                        (parent as? View)?.let { parent ->
                            AdsFactory.onEmbeddedInterstitialLoaded(parent)

                            // A positive autoCloseInSec closes the embedded interstitial after
                            // that many seconds, e.g. 5 gives a 5000 ms delay posted on this
                            // container; zero or less keeps it open until onAdClosed.
                            if (settings.autoCloseInSec > 0) {
                                postDelayed({
                                    AdsFactory.onEmbeddedInterstitialClosed(parent)
                                }, settings.autoCloseInSec * 1000L)
                            }
                        }
                    }
                }
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                        GoogleAdsProvider.logTag,
                        Log.DEBUG
                    )
                ) {
                    Log.d(
                        GoogleAdsProvider.logTag,
                        "[$TAG] onAdFailedToLoad(...), adUnitId = ${settings.adUnitId}, error = ${adError.message}"
                    )
                }

                GoogleAdsProvider.trackMyAdFailed(settings.adType, settings.adUnitId, null)

                // Interstitial-type slots report failure to AdsFactory with the container's parent
                // view; banners instead hide the view and hand it to the fallback.
                if (AdsFactory.AD_TYPE_INTERSTITIAL == settings.adType) {
                    (parent as? View)?.let { parent ->
                        AdsFactory.onEmbeddedInterstitialLoadFailed(parent, adError.message)
                    }
                } else {
                    this@GamBannerContainer.adView?.let { ad ->
                        ad.isVisible = false
                        AdsProvider.fallbackView(ad)
                    }
                }
            }

            override fun onAdClosed() {
                if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                        GoogleAdsProvider.logTag,
                        Log.DEBUG
                    )
                ) {
                    Log.d(
                        GoogleAdsProvider.logTag,
                        "[$TAG] onAdClosed(...), adUnitId = ${settings.adUnitId}"
                    )
                }

                // Closing an interstitial-type slot is reported to AdsFactory; a banner only hides
                // its view and stays attached for a later load.
                if (AdsFactory.AD_TYPE_INTERSTITIAL == settings.adType) {
                    (parent as? View)?.let { parent ->
                        AdsFactory.onEmbeddedInterstitialClosed(parent)
                    }
                } else {
                    this@GamBannerContainer.adView?.let { ad ->
                        ad.isVisible = false
                    }
                }
            }

            override fun onAdOpened() {
                if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                        GoogleAdsProvider.logTag,
                        Log.DEBUG
                    )
                ) {
                    Log.d(
                        GoogleAdsProvider.logTag,
                        "[$TAG] onAdOpened(...), adUnitId = ${settings.adUnitId}"
                    )
                }
            }

            override fun onAdClicked() {
                if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                        GoogleAdsProvider.logTag,
                        Log.DEBUG
                    )
                ) {
                    Log.d(
                        GoogleAdsProvider.logTag,
                        "[$TAG] onAdClicked(...), adUnitId = ${settings.adUnitId}"
                    )
                }
            }

            override fun onAdImpression() {
                if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                        GoogleAdsProvider.logTag,
                        Log.DEBUG
                    )
                ) {
                    Log.d(
                        GoogleAdsProvider.logTag,
                        "[$TAG] onAdImpression(...), adUnitId = ${settings.adUnitId}"
                    )
                }
            }
        }

        // hide until ad is successfully loaded
        adView.isVisible = false

        // Hidden and paused setup is done before any loader starts, so no load result can arrive
        // before the listener and visibility are in place.
        GoogleAdsProvider.trackMyAdLoad(settings.adType, settings.adUnitId, null)

        // Create an ad request.
        val builder = AdManagerAdRequest.Builder()
        // Custom targeting goes on the builder before any bidder adds its parameters, and the same
        // builder is reused by every fallback step.
        addCustomTargeting(builder, settings, extraData)
        // Assigned before chooseLoader, because each loader path loads through this field rather
        // than the local.
        this.adView = adView

        // Starts with flags 0, so every configured bidder is tried in order.
        chooseLoader(builder)
    }

    /**
     * Picks the first loader whose id is set and whose flag bit is clear. Each fallback ORs in one
     * bit, so the method re-enters at most twice. Example: with both ids set, APS fails, so flags
     * becomes 1 and Prebid is tried; Prebid is not initialized, so flags becomes 3 and the plain
     * Ad Manager load runs.
     */
    private fun chooseLoader(
        builder: AdManagerAdRequest.Builder,
        flags: Int = 0,
    ) {
        when {
            // The APS slot UUID only has to be non-empty; a blank one still takes this branch,
            // unlike the Prebid id check below.
            !settings.amazonSlotUUID.isNullOrEmpty() && (flags and FLAG_NO_APS) == 0 -> {
                if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                        GoogleAdsProvider.logTag,
                        Log.DEBUG
                    )
                ) {
                    Log.d(
                        GoogleAdsProvider.logTag,
                        "[$TAG] createAd(...), trigger aps request for adUnit = ${settings.adUnitId} and uuid = ${settings.amazonSlotUUID}"
                    )
                }

                // Create a DTBAdSize object with TAM slot size and slot UUID
                val dtbAdSize = DTBAdSize(
                    settings.adSize.width,
                    settings.adSize.height,
                    settings.amazonSlotUUID
                )

                // Create a DTBAdRequest object and load it with dtbAdSize to fetch APS ad.
                val dtbAdRequest = DTBAdRequest().also {
                    it.setSizes(dtbAdSize)
                }
                // Stored before loadAd so onDestroy can stop it even if no callback has come yet.
                this.apsRequest = dtbAdRequest
                dtbAdRequest.loadAd(object : DTBAdCallback {
                    override fun onFailure(adError: AdError) {
                        if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                                GoogleAdsProvider.logTag,
                                Log.DEBUG
                            )
                        ) {
                            Log.d(
                                GoogleAdsProvider.logTag,
                                "[$TAG] createAd(...), aps request failed with error = ${adError.message}, trigger next loader for adUnit = ${settings.adUnitId} and uuid = ${settings.amazonSlotUUID}"
                            )
                        }

                        // Setting FLAG_NO_APS keeps this branch from matching again, so the
                        // recursion moves on to Prebid or the plain load.
                        chooseLoader(builder, flags or FLAG_NO_APS)
                    }

                    override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                        if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                                GoogleAdsProvider.logTag,
                                Log.DEBUG
                            )
                        ) {
                            Log.d(
                                GoogleAdsProvider.logTag,
                                "[$TAG] createAd(...), aps request succeed, trigger load ad with aps response for adUnit = ${settings.adUnitId} and uuid = ${settings.amazonSlotUUID}"
                            )
                        }

                        // apply the APS response parameters to the GAM request
                        DTBAdUtil.loadDTBParams(builder, dtbAdResponse)
                        // The builder already carries the APS parameters, so the built request
                        // includes the bid together with the earlier custom targeting.
                        val request = builder.build().also {
                            addI2wTrafficLabels(extraData, it)
                        }

                        // Uses the field, so nothing loads if the container was destroyed while
                        // APS was answering.
                        adView?.loadAd(request)
                    }
                })
            }

            // Reached when APS is not configured or has been flagged off; an id that is null,
            // empty or only whitespace skips Prebid.
            !settings.headerBiddingUnitId.isNullOrBlank() && (flags and FLAG_NO_PREBID) == 0 -> {
                if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                        GoogleAdsProvider.logTag,
                        Log.DEBUG
                    )
                ) {
                    Log.d(
                        GoogleAdsProvider.logTag,
                        "[$TAG] createAd(...), trigger header bidding request for adUnit = ${settings.adUnitId}"
                    )
                }

                // Without an initialized Prebid SDK the branch is skipped at once, with no timeout
                // armed.
                if (!PrebidMobile.isSdkInitialized()) {
                    if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                            GoogleAdsProvider.logTag,
                            Log.DEBUG
                        )
                    ) {
                        Log.d(
                            GoogleAdsProvider.logTag,
                            "[$TAG] createAd(...), PrebidMobileSdk not initialized, trigger next loader for adUnit = ${settings.adUnitId}"
                        )
                    }

                    chooseLoader(builder, flags or FLAG_NO_PREBID)
                } else {
                    // A banner unit is built only for a valid ad size, since its width and height
                    // come from settings.adSize.
                    val bannerAdUnit = if (settings.adSize != AdSize.INVALID) {
                        BannerAdUnit(
                            settings.headerBiddingUnitId!!,
                            settings.adSize.width,
                            settings.adSize.height
                        )
                    } else {
                        null
                    }
                    bannerAdUnit?.let { ad ->
                        if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                                GoogleAdsProvider.logTag,
                                Log.DEBUG
                            )
                        ) {
                            Log.d(
                                GoogleAdsProvider.logTag,
                                "[$TAG] createAd(...), trigger fetchDemand (header bidding) for adUnit = ${settings.adUnitId}"
                            )
                        }

                        // Clears any timeout from an earlier fetch so only the one armed below can
                        // fire.
                        loadHandler?.let { handler ->
                            handler.removeCallbacksAndMessages(null)
                        }
                        val handler = Handler(Looper.getMainLooper())
                        // Timeout path: clears the shared state first, which makes the late fetch
                        // callback fail its identity check, then falls through to the next loader
                        // with Prebid flagged off.
                        runnable = Runnable {
                            if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                                    GoogleAdsProvider.logTag,
                                    Log.DEBUG
                                )
                            ) {
                                Log.d(
                                    GoogleAdsProvider.logTag,
                                    "[$TAG] createAd(...), fetchDemand timeout (5000L) triggered, rigger next loader for adUnit = ${settings.adUnitId}"
                                )
                            }

                            loadHandler?.let { handler ->
                                handler.removeCallbacksAndMessages(null)
                            }
                            loadHandler = null
                            runnable = null

                            chooseLoader(builder, flags or FLAG_NO_PREBID)
                        }
                        handler.postDelayed(runnable!!, TIMEOUT_MS)
                        // Captures this runnable's identity; the fetch callback compares the field
                        // with it to know whether it is still the current attempt.
                        val pending = runnable

                        loadHandler = handler

                        // The request is built once and handed to fetchDemand so Prebid can add
                        // its targeting to it before the same object is loaded.
                        val request = builder.build()
                        ad.fetchDemand(request) { resultCode ->
                            if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                                    GoogleAdsProvider.logTag,
                                    Log.DEBUG
                                )
                            ) {
                                Log.d(
                                    GoogleAdsProvider.logTag,
                                    "[$TAG] createAd(...), fetchDemand returns with resultCode = $resultCode for adUnit = ${settings.adUnitId}"
                                )
                            }

                            // A fetch whose timeout already ran, or that belongs to a view torn
                            // down since, does not load.
                            if (runnable !== pending) return@fetchDemand

                            loadHandler?.let { handler ->
                                handler.removeCallbacksAndMessages(null)
                            }
                            // Clearing these fields disarms onResume re-posting the timeout once
                            // the fetch has answered.
                            loadHandler = null
                            runnable = null

                            // Traffic labels are added after fetchDemand has returned, just before
                            // the load.
                            addI2wTrafficLabels(extraData, request)

                            adView?.loadAd(request)
                        }

                        return
                    }
                }
            }

            else -> {
                if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                        GoogleAdsProvider.logTag,
                        Log.DEBUG
                    )
                ) {
                    Log.d(
                        GoogleAdsProvider.logTag,
                        "[$TAG] createAd(...), trigger gam load ad for adUnit = ${settings.adUnitId}"
                    )
                }

                // Plain path: the request carries only the custom targeting and traffic labels,
                // with no bidder parameters.
                val request = builder.build()
                addI2wTrafficLabels(extraData, request)

                adView?.let { ad ->
                    if (GoogleAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(
                            GoogleAdsProvider.logTag,
                            Log.DEBUG
                        )
                    ) {
                        Log.d(
                            GoogleAdsProvider.logTag,
                            "[$TAG] createAd(...), isTestDevice = ${request.isTestDevice(context)}"
                        )
                    }

                    ad.loadAd(request)
                }
            }
        }
    }

    /**
     * Resumes the ad view and re-arms a Prebid timeout that onPause removed. It is posted with a
     * fixed 1000 ms delay, not the time left from the original 5000 ms.
     */
    override fun onResume() {
        adView?.let { ad ->
            GoogleAdsProvider.trackMyAdCustom(
                settings.adType,
                "action_resume",
                settings.adUnitId,
                null
            )

            ad.resume()
        }

        // loadHandler and runnable are both set only while a fetch is pending, so outside that
        // window nothing is posted.
        loadHandler?.let { handler ->
            runnable?.let { runnable ->
                handler.postDelayed(runnable, 1000)
            }
        }
    }

    /**
     * Pausing removes the pending timeout but keeps the runnable in its field, so a fetch answer
     * that comes while paused still passes its identity check and loads.
     */
    override fun onPause() {
        adView?.let { ad ->
            GoogleAdsProvider.trackMyAdCustom(
                settings.adType,
                "action_pause",
                settings.adUnitId,
                null
            )

            ad.pause()
        }

        loadHandler?.let { handler ->
            handler.removeCallbacksAndMessages(null)
        }
    }

    /**
     * Releases the ad view, drops any pending Prebid timeout and stops an in-flight APS request.
     * Nulling adView and runnable is what makes late load, fetch or APS callbacks do nothing.
     */
    override fun onDestroy() {
        adView?.let { ad ->
            GoogleAdsProvider.trackMyAdCustom(
                settings.adType,
                "action_destroy",
                settings.adUnitId,
                null
            )

            ad.destroy()
            // The destroyed view is also removed from the container, so the next createAd starts
            // with no stale child and attaches its new view on load.
            removeView(ad)
            adView = null
        }

        loadHandler?.let { handler ->
            handler.removeCallbacksAndMessages(null)
        }
        // Nulling runnable makes any still-pending fetchDemand callback fail its comparison with
        // its captured instance.
        loadHandler = null
        runnable = null

        apsRequest?.let { apsRequest ->
            apsRequest.stop()
        }
        apsRequest = null
    }

    /**
     * A refresh is a full teardown followed by a fresh build, not a reload of the existing view.
     */
    override fun onRefresh(ctx: Context) {
        GoogleAdsProvider.trackMyAdCustom(
            settings.adType,
            "action_refresh",
            settings.adUnitId,
            null
        )

        // Must run before createAd: it clears the timeout state and the adView field that the new
        // load sets again, so callbacks from the old attempt cannot act on the new view's state.
        onDestroy()
        createAd(ctx)
    }

}
