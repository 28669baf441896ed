// Stand-in for Google Mobile Ads' AdapterStatus (its API part, play-services-ads-api, is not served): the state of one mediation adapter.
package com.google.android.gms.ads.initialization;

/**
 * Lacks the SDK's getInitializationState().
 */
public interface AdapterStatus {
    String getDescription();

    int getLatency();
}
