/*
 * Listener for interstitial and embedded-interstitial events; every method has an empty default
 * body, so an implementer overrides only the events it needs.
 */
package de.evlator.ads

interface IAdsInterstitialListener {
    fun onAdsInterstitialClosed() {}
    fun onAdsInterstitialShown() {}
    fun onAdsInterstitialLoaded() {}
    fun onAdsInterstitialTriggered() {}

    fun onEmbeddedInterstitialLoaded() {}
    fun onEmbeddedInterstitialLoadFailed(reason: String?) {}
    fun onEmbeddedInterstitialClosed() {}
    fun onEmbeddedInterstitialLoad() {}
}
