/*
 * View-side contract for Taboola ads: receives ad data and is told to resume, pause and be
 * destroyed.
 */
package de.evlator.ads

interface ITaboolaAdView {
    fun setAdData(data: TaboolaAdData?)
    fun resumeAd()
    fun pauseAd()
    fun destroyAd()
}
