/*
 * Base for Google Ad Manager ad containers. Subclasses supply ad creation and lifecycle handling,
 * and onInitializationComplete starts createAd once the ads SDK reports initialization, if the
 * context still exists. addCustomTargeting merges the settings' default keywords with key/value
 * pairs from extra data and adds them to the request builder, first replacing blacklisted
 * characters in the extra pairs with underscores.
 */
package de.evlator.ads

import android.content.Context
import androidx.annotation.CallSuper
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import java.lang.ref.WeakReference

abstract class GamAdContainer(
    context: Context,
    val settings: GamAdSettings,
) : AdsContainer(context), OnInitializationCompleteListener {
    /**
     * Held weakly so the container does not keep the context alive while it waits for the
     * initialization callback. If the context has been collected, the callback does nothing.
     */
    private val refContext: WeakReference<Context> = WeakReference(context)


    override fun onInitializationComplete(p0: InitializationStatus) {
        GoogleAdsProvider.logD { "[$TAG] onInitializationComplete(...)" }
        val ctx = refContext.get() ?: return
        createAd(ctx)
    }


    abstract fun createAd(ctx: Context)
    abstract fun onResume()
    abstract fun onPause()
    abstract fun onRefresh(ctx: Context)
    abstract fun onDestroy()


    /**
     * Replaces each blacklisted character with an underscore; null or empty input gives null.
     * Example: "a=b" becomes "a_b".
     */
    private fun validateKeyForGPT(givenKey: String?): String? {
        if (givenKey.isNullOrEmpty()) return null
        return givenKey.replace(Regex(INVALID_CHARACTERS_KEY), "_")
    }

    private fun validateValueForGPT(givenKey: String?): String? {
        if (givenKey.isNullOrEmpty()) return null
        return givenKey.replace(Regex(INVALID_CHARACTERS_VALUE), "_")
    }

    @Suppress("SpellCheckingInspection")
    @CallSuper
    fun addCustomTargeting(builder: AdManagerAdRequest.Builder, settings: GamAdSettings, extraData: AdsExtraData? = null): AdManagerAdRequest.Builder {
        val targeting = mutableMapOf<String, String>()

        // add default custom targeting
        settings.keywords?.forEach { (key, value) ->
            GoogleAdsProvider.logD { "[$TAG] createAd(...), add custom targeting default, key = $key, value = $value" }
            // Defaults go in first, so an extra pair with the same key overwrites the default
            // value.
            targeting[key] = value
        }

        // add all extra data from settings
        extraData?.settings?.keywordsGAM.also { keywords ->
            keywords?.takeIf { it.size % 2 == 0 }?.let {
                // keywordsGAM is a flat list of alternating keys and values, and an odd-length
                // list is ignored entirely. Example: [k1, v1, k2, v2] yields k1 to v1 and k2 to
                // v2.
                for ( i in it.indices step 2 ) {
                    val key = validateKeyForGPT(it[i])
                    val value = validateValueForGPT(it[i + 1])

                    // validate key value pair
                    if (key.isNullOrEmpty() || value.isNullOrEmpty()) continue

                    GoogleAdsProvider.logD { "[$TAG] createAd(...), add custom targeting gam extra, key: $key, value: $value" }
                    targeting[key] = value
                }
            }
        }

        // Each collected entry becomes one targeting pair on the builder, and the same builder is
        // returned for chaining.
        for ( key in targeting.keys ) targeting[key]?.let {
            builder.addCustomTargeting(key, it)
        }
        return builder
    }

    @Suppress("UNUSED_PARAMETER")
    @CallSuper
    fun addI2wTrafficLabels(extraData: AdsExtraData? = null, req: AdManagerAdRequest) {
        // no labels are added
    }

    companion object {
        private const val TAG = "GamAdContainer"

        /**
         * Each pattern is a single character class, so every matching character is replaced on its
         * own rather than runs of them.
         */
        private const val INVALID_CHARACTERS_KEY = "[\"',=!+#*~;^()<>\\[\\]]" // a blacklist of invalid characters
        private const val INVALID_CHARACTERS_VALUE = "[\"',=!+#*~;^()<>\\[\\]]" // a blacklist of invalid characters
    }
}
