// Stand-in for Google Mobile Ads' NativeAd (its API part, play-services-ads-api, is not served): the assets of a loaded native ad. The
// stand-in never loads one, so nothing makes an instance.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.ResponseInfo;

import java.util.List;

/**
 * Declares fewer assets than the SDK's NativeAd, which also has advertiser, price, store and
 * rating.
 */
public abstract class NativeAd {
    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract List<Image> getImages();

    public abstract Image getIcon();

    public abstract AdChoicesInfo getAdChoicesInfo();

    public abstract ResponseInfo getResponseInfo();

    public abstract void destroy();

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract static class Image {
        public abstract Uri getUri();

        public abstract Drawable getDrawable();
    }

    public abstract static class AdChoicesInfo {
        public abstract List<Image> getImages();
    }
}
