// Stand-in for Prebid Mobile's InterstitialAdUnit (the Prebid SDK is not served): header bidding for a full-screen ad.
// Ads are not rebuilt: a fetch ends on the main thread with NO_BIDS and leaves the ad request as it was.
package org.prebid.mobile;

import android.os.Handler;
import android.os.Looper;

public class InterstitialAdUnit {
    /**
     * The config id is ignored here.
     */
    public InterstitialAdUnit(String configId) {
    }

    public void fetchDemand(Object adRequest, OnCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(ResultCode.NO_BIDS));
    }
}
