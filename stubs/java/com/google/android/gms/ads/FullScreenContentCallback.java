// Stand-in for Google Mobile Ads' FullScreenContentCallback (its API part, play-services-ads-api, is not served): events of a shown interstitial.
package com.google.android.gms.ads;

/**
 * Unlike the SDK's class, no onAdClicked callback is declared here.
 */
public abstract class FullScreenContentCallback {
    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdImpression() {
    }
}
