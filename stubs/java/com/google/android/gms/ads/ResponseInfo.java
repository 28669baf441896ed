// Stand-in for Google Mobile Ads' ResponseInfo (its API part, play-services-ads-api, is not served): which adapter served a loaded ad.
package com.google.android.gms.ads;

public abstract class ResponseInfo {
    public abstract String getMediationAdapterClassName();
}
