package de.evlator.ads

import android.view.View
import android.view.ViewGroup

/**
 * Implement this interface to support UnderStitial ads over a regular
 * View.
 */
interface IUnderstitial {
    /**
     * The UnderStitial container View. Provide a ViewGroup in which the ad will be placed.
     */
    fun setUnderstitialContainer(viewGroup: ViewGroup?)

    /**
     * Called before the ad will be shown so the view can prepare for the ad to be displayed.
     *
     * @param view The view represented the ad.
     * @param width Width of the ad.
     * @param height Height of the ad.
     */
    fun setPlaceholderView(view: View, width: Int, height: Int)
}
