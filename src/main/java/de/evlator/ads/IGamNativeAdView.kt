/*
 * Implemented by the root view of the inflated native-ad layout; GamNativeAdContainer passes it
 * the ad data, registers its call-to-action button, and forwards resume, pause and destroy to it.
 */
package de.evlator.ads

import android.view.View
import android.widget.Button

interface IGamNativeAdView {
    fun setNativeAdData(data: GamNativeAdData?)
    fun getCallToActionViewForRegister(): Button?
    fun getHeadlineViewForRegister(): View?
    fun getImageViewForRegister(): View?
    fun getBodyViewForRegister(): View?
    fun resumeAd()
    fun pauseAd()
    fun destroyAd()
}
