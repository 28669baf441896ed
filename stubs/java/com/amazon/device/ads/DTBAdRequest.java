// Stand-in for Amazon Publisher Services' DTBAdRequest (the APS SDK is not served): a bid request. Ads are not
// rebuilt: a request ends on the main thread with onFailure, as with no fill; stop() drops a pending answer.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public class DTBAdRequest {
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Sizes are dropped here; the APS request bids on them.
     */
    public void setSizes(DTBAdSize... sizes) {
    }

    public void loadAd(DTBAdCallback callback) {
        handler.post(() -> callback.onFailure(new AdError("No fill.")));
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }
}
