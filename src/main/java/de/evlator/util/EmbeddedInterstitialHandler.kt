/*
 * Holds at most one embedded interstitial ad view, created through AdsFactory with this object
 * registered as its listener. The created view either goes to a caller through handoverAdView,
 * after which the caller owns it, or is destroyed. Destruction happens when loading fails, when
 * the ad closes, or when the application declines to show the loaded ad.
 */
package de.evlator.util

import android.view.View
import de.evlator.ads.AdsExtraData
import de.evlator.ads.AdsFactory
import de.evlator.ads.IAdsInterstitialListener
import de.evlator.app.ContextProvider
import de.evlator.gong.app.AbstractApplication
import kotlin.jvm.JvmStatic

object EmbeddedInterstitialHandler: IAdsInterstitialListener {

    var adView: View? = null
        private set

    @JvmStatic
    fun loadAd(): Boolean {
        if (adView == null) {
            val context = ContextProvider.getAnyContext()
            val adsExtraData = AdsExtraData(AdHelper.getAdsExtraDataSettings().apply {
                viewType = AdsFactory.VIEW_TYPE_EMBEDDED_INTERSTITIAL
            })
            val adView = AdsFactory.createEmbeddedInterstitial(context, AdsFactory.VIEW_TYPE_EMBEDDED_INTERSTITIAL, adsExtraData, this)
            if (adView == null) {
                return  false
            }
            this.adView = adView

            return true
        }

        return false
    }

    @JvmStatic
    fun destroyAd() {
        // Works even when no view is held, and still unregisters the listener.
        adView?.also {
            AdsFactory.onDestroyAd(it)
        }
        adView = null

        AdsFactory.removeEmbeddedInterstitialListener(this)
    }

    @JvmStatic
    fun handoverAdView(): View? {
        val ad = adView
        adView = null

        AdsFactory.removeEmbeddedInterstitialListener(this)

        return ad
    }

    override fun onEmbeddedInterstitialLoaded() {
        super.onEmbeddedInterstitialLoaded()

        // A view already handed over or destroyed makes this a no-op. A missing application
        // context counts as a refusal to show the ad.
        if (adView != null) {
            ContextProvider.getApplicationContext()?.also {
                if (!AbstractApplication.showEmbeddedInterstitial(it)) {
                    destroyAd()
                }
            } ?: destroyAd()
        }
    }

    override fun onEmbeddedInterstitialLoadFailed(reason: String?) {
        super.onEmbeddedInterstitialLoadFailed(reason)

        destroyAd()
    }

    override fun onEmbeddedInterstitialClosed() {
        super.onEmbeddedInterstitialClosed()

        destroyAd()
    }
}
