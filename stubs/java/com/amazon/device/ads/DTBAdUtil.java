// Stand-in for Amazon Publisher Services' DTBAdUtil (the APS SDK is not served): puts a bid on an Ad Manager request.
// The stand-in has no bids (DTBAdRequest never succeeds), so there are no bid parameters to add.
package com.amazon.device.ads;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;

public final class DTBAdUtil {
    private DTBAdUtil() {
    }

    public static AdManagerAdRequest.Builder createAdManagerAdRequestBuilder(DTBAdResponse response) {
        return new AdManagerAdRequest.Builder();
    }

    public static void loadDTBParams(AdManagerAdRequest.Builder builder, DTBAdResponse response) {
    }
}
