// Stand-in for Prebid Mobile's PrebidMobile (the Prebid SDK is not served): the header-bidding SDK's set-up. Ads are
// not rebuilt: initialization succeeds on the main thread, and every demand fetch ends with no bids (see BannerAdUnit).
package org.prebid.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.prebid.mobile.api.data.InitializationStatus;
import org.prebid.mobile.rendering.listeners.SdkInitializationListener;

public final class PrebidMobile {
    private static volatile boolean sdkInitialized;

    private PrebidMobile() {
    }

    /**
     * The host, account id, debug flag and event delegate passed to these setters are all dropped.
     */
    public static void setPrebidServerHost(Host host) {
    }

    public static void setPrebidServerAccountId(String accountId) {
    }

    public static void setPbsDebug(boolean debug) {
    }

    public static void setEventDelegate(PrebidEventDelegate delegate) {
    }

    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            sdkInitialized = true;
            if (listener != null) {
                listener.onInitializationComplete(InitializationStatus.SUCCEEDED);
            }
        });
    }

    public static boolean isSdkInitialized() {
        return sdkInitialized;
    }
}
