// Stand-in for Google Mobile Ads' InitializationStatus (its API part, play-services-ads-api, is not served): the adapters' states after set-up.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
