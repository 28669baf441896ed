/*
 * Hosts a Taboola classic widget inside an AbstractTaboolaContainer view and reports its load
 * lifecycle to TaboolaAdsProvider. requestAd resolves a TBLClassicPage for the page url and type,
 * builds a TBLClassicUnit for the placement with a listener, adds it as a child view and starts
 * fetching content. The tracking calls follow a fixed order: trackMyAdLoad comes just before the
 * fetch, then trackMyAdLoaded or trackMyAdFailed comes from the listener. A null page or unit
 * reports failure at once, with no load event. The lifecycle overrides only log.
 */
package de.evlator.ads

import android.content.Context
import android.util.Log
import android.view.View
import com.taboola.android.TBLClassicPage
import com.taboola.android.TBLClassicUnit
import com.taboola.android.Taboola
import com.taboola.android.listeners.TBLClassicListener
import de.evlator.ads.TaboolaAdsProvider.Companion.AdPlaceData

// Logs through the provider's log tag when debug logging is enabled.
private inline fun logDebug(message: () -> String) {
    // The message lambda is evaluated only when one of the three debug conditions holds.
    if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG) || TaboolaAdsProvider.DEBUG) {
        Log.println(Log.DEBUG, TaboolaAdsProvider.logTag, message())
    }
}

class TaboolaBannerContainer @JvmOverloads constructor(
    context: Context,
) : AbstractTaboolaContainer(context) {
    /**
     * Set at the end of requestAd to the unit whose fetch was started. It stays null when page or
     * unit creation failed.
     */
    private var adView: View? = null

    companion object {
        private const val TAG: String = "TaboolaBannerContainer"
    }

    override fun requestAd(
        context: Context,
        data: AdPlaceData,
        extraData: AdsExtraData?,
    ) {
        // Stored first so that onEvent and the lifecycle overrides can log the placement name,
        // even when the request fails below.
        this.extraData = extraData
        settings = data

        // A page url from the extra settings takes precedence. The placement's own url is used
        // when extraData, its settings or taboolaPageUrl is null.
        val pageUrl: String? = extraData?.settings?.taboolaPageUrl ?: data.pageUrl
        val classicPage: TBLClassicPage? = Taboola.getClassicPage(pageUrl, data.pageType)

        // Without a page no unit can be built, so failure is reported and nothing is added to the
        // view.
        if (classicPage == null) {
            logDebug { "[TaboolaBannerContainer] Error receiving classicPage from sdk" }
            TaboolaAdsProvider.trackMyAdFailed(1, data.placementName, null)
            return
        }
        val classicUnit: TBLClassicUnit? = classicPage.build(
            context,
            data.placementName,
            data.placementMode,
            data.placementType,
            object : TBLClassicListener() {
                override fun onItemClick(
                    placementName: String?,
                    itemId: String?,
                    clickUrl: String?,
                    isOrganicItem: Boolean,
                    customData: String?,
                ): Boolean {
                    logDebug { "[TaboolaBannerContainer] onItemClick(...), placementName = $placementName, itemId = $itemId, clickUrl = $clickUrl, isOrganic = $isOrganicItem, customData = $customData" }
                    return true
                }
                override fun onAdReceiveSuccess() {
                    logDebug { "[TaboolaBannerContainer] onAdReceiveSuccess(...), placementName = ${data.placementName}" }
                    TaboolaAdsProvider.trackMyAdLoaded(1, data.placementName, null)
                }
                override fun onAdReceiveFail(errorMessage: String?) {
                    logDebug { "[TaboolaBannerContainer] onAdReceiveFail(...), placementName = ${data.placementName}, error = $errorMessage" }
                    TaboolaAdsProvider.trackMyAdFailed(1, data.placementName, null)
                }
                override fun onResize(contentHeight: Int) {
                    logDebug { "[TaboolaBannerContainer] onResize(...), placementName = ${data.placementName}, height = $contentHeight" }
                }
                override fun onUpdateContentCompleted() {
                    logDebug { "[TaboolaBannerContainer] onUpdateContentCompleted(...), placementName = ${data.placementName}" }
                }
                override fun onTaboolaWidgetOnTop() {
                    logDebug { "[TaboolaBannerContainer] onTaboolaWidgetOnTop(...), placementName = ${data.placementName}" }
                }
                // The parameter data shadows the placement data here, so the placement name is
                // read from the container's settings instead.
                override fun onEvent(actionType: Int, data: String?) {
                    logDebug { "[TaboolaBannerContainer] onEvent(...), placementName = ${this@TaboolaBannerContainer.settings?.placementName}, actionType = $actionType, data = $data" }
                }
            }
        )
        if (classicUnit == null) {
            logDebug { "[TaboolaBannerContainer] Error receiving classicUnit from sdk" }
            TaboolaAdsProvider.trackMyAdFailed(1, data.placementName, null)
            return
        }
        // The unit is attached as a child before the fetch starts. trackMyAdLoad is recorded
        // before fetchContent, so it precedes any loaded or failed report from the listener.
        this.addView(classicUnit)
        logDebug { "[TaboolaBannerContainer] fetchUnit(...), placementName = ${data.placementName}" }
        TaboolaAdsProvider.trackMyAdLoad(1, data.placementName, null)
        classicUnit.fetchContent()
        adView = classicUnit
    }

    override fun onRefresh() {
        logDebug { "[TaboolaBannerContainer] onRefresh(...), placementName = ${settings?.placementName}" }
    }

    override fun onResume() {
        logDebug { "[TaboolaBannerContainer] onResume(...), placementName = ${settings?.placementName}" }
    }

    override fun onPause() {
        logDebug { "[TaboolaBannerContainer] onPause(...), placementName = ${settings?.placementName}" }
    }

    override fun onDestroy() {
        logDebug { "[TaboolaBannerContainer] onDestroy(...), placementName = ${settings?.placementName}" }
    }
}
