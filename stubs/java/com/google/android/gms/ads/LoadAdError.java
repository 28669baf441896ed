// Stand-in for Google Mobile Ads' LoadAdError (its API part, play-services-ads-api, is not served): why an ad load ended without an ad.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
