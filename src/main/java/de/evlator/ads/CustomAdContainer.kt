/*
 * Hosts one ad view produced by an ICustomAdFactory and reports each lifecycle step through
 * CustomAdsProvider tracking. createAd() asks the factory for a view, records whether loading
 * succeeded or failed, and installs the view. The resume, pause, refresh and destroy calls forward
 * the current view, which may be null, to the factory. onDestroy() also removes the view. The view
 * is always added or swapped on the main thread.
 */
package de.evlator.ads

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent

class CustomAdContainer(context: Context,
                        private val factory: ICustomAdFactory,
                        val adSettings: CustomAdSettings)
    : AdsContainer(context) {

    private var adView: View? = null

    fun createAd(ctx: Context) {
        CustomAdsProvider.d("[$TAG] createAd()")
        // A load is tracked before the factory call, then either a failure (null view) or a
        // successful load after it.
        CustomAdsProvider.trackMyAdLoad(5, adSettings.adId, null)
        val ad = factory.createAd(ctx, adSettings)
        if (ad == null) {
            CustomAdsProvider.trackMyAdFailed(5, adSettings.adId, null)
        }
        else {
            CustomAdsProvider.trackMyAdLoaded(5, adSettings.adId, null)
        }
        updateAdView(ad)
    }

    fun onResume() {
        CustomAdsProvider.trackMyAdCustom(5, "action-resume", adSettings.adId, null)
        factory.onResume(adView)
    }

    fun onPause() {
        CustomAdsProvider.trackMyAdCustom(5, "action-pause", adSettings.adId, null)
        factory.onPause(adView)
    }

    fun onDestroy() {
        CustomAdsProvider.trackMyAdCustom(5, "action-destroy", adSettings.adId, null)
        factory.onDestroy(adView)
        clearAdView()
    }

    fun onRefresh(ctx: Context) {
        CustomAdsProvider.trackMyAdCustom(5, "action-refresh", adSettings.adId, null)
        factory.onRefresh(ctx, adView)
    }

    private fun updateAdView(view: View?) {
        // When called from any other thread, the method reposts itself to this view's queue and
        // returns.
        if (Thread.currentThread() != context.mainLooper.thread) {
            post { updateAdView(view) }
            return
        }
        // Passing the current view again does nothing. A different view replaces the old one, and
        // null only clears the old one.
        if (view != adView) {
            clearAdView()
            if (view != null) {
                addView(view)
                adView = view
            }
        }
    }

    private fun clearAdView() {
        adView?.let { v ->
            val currentParent: ViewParent? = v.parent
            if (currentParent != null) {
                // The view is removed only if this container is still its parent. The reference is
                // cleared in every case.
                if (this == currentParent) {
                    (currentParent as ViewGroup).removeView(v)
                }
            }
            adView = null
        }
    }

    companion object {
        private const val TAG = "CustomAdContainer"
    }
}
