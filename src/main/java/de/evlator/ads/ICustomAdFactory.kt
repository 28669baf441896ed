/*
 * Lets outside code supply custom ad views: createAd builds a view from CustomAdSettings or
 * returns null, and the lifecycle methods later receive that possibly null view.
 */
package de.evlator.ads

import android.content.Context
import android.view.View

interface ICustomAdFactory {
    fun createAd(ctx: Context, settings: CustomAdSettings): View?
    fun onResume(adView: View?)
    fun onPause(adView: View?)
    fun onDestroy(adView: View?)
    fun onRefresh(ctx: Context, adView: View?)
}
