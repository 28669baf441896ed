// Stand-in for Google Mobile Ads' ResponseInfo (play-services-ads is not served): which adapter served a loaded ad.
package com.google.android.gms.ads;

public abstract class ResponseInfo {
    public abstract String getMediationAdapterClassName();
}
