// Stand-in for Google Mobile Ads' InterstitialAd (its API part, play-services-ads-api, is not served): a loaded full-screen ad. The
// stand-in never loads one, so nothing makes an instance.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;

import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * No static load here, unlike the SDK's InterstitialAd.
 */
public abstract class InterstitialAd {
    public abstract void show(Activity activity);

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract FullScreenContentCallback getFullScreenContentCallback();
}
