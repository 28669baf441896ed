// Stand-in for Google Mobile Ads' MobileAds (its API part, play-services-ads-api, is not served): the SDK's set-up. Ads are not
// rebuilt: initialization completes, with no mediation adapters, and every ad load ends as with no fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds {
    private static final RequestConfiguration requestConfiguration = new RequestConfiguration();

    /** Reports completion on the main thread, after the call returns, as the SDK does. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(Collections::emptyMap));
    }

    /**
     * Ignored here; the SDK mutes ad audio app-wide.
     */
    public static void setAppMuted(boolean muted) {
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }
}
