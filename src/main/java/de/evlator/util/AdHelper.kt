/*
 * Supplies the ad extra-data settings with suppressDetach turned off, as a new object on each
 * call.
 */
package de.evlator.util

import de.evlator.ads.AdsExtraData
import kotlin.jvm.JvmStatic

object AdHelper {

    @JvmStatic
    fun getAdsExtraDataSettings(): AdsExtraData.Companion.Settings {
        return AdsExtraData.Companion.Settings().apply {
            suppressDetach = false
        }
    }
}
