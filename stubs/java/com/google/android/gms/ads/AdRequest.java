// Stand-in for Google Mobile Ads' AdRequest (its API part, play-services-ads-api, is not served): an ad request without targeting.
package com.google.android.gms.ads;

import android.content.Context;

public class AdRequest {
    /** No device is registered as a test device here. */
    public boolean isTestDevice(Context context) {
        return false;
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
