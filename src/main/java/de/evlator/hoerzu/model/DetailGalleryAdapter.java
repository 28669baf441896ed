/*
 * Feeds a paged image gallery for one broadcast. update(Context, BroadcastNG, boolean) records the
 * broadcast's id, channel and detail image URL, and may start a GalleryTask that downloads the
 * image list and inserts ad markers into it. getView inflates or reuses a page, and
 * ViewHolder.update either shows an ad there or loads the page image and a channel image
 * background through AbstractImageTarget subclasses. aUrls is the state all of these share: null
 * until loaded, empty to show only the detail image, and otherwise one entry per page. Task
 * results are applied on the main thread only while the task is still current, and each change
 * ends in notifyDataSetChanged.
 */
package de.evlator.hoerzu.model;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.core.view.ViewCompat;

import de.lorvanix.base.ui.ModifiedScaleFitDrawable;
import de.lorvanix.hoerzu.R;
import de.evlator.ads.AdsExtraData;
import de.evlator.ads.AdsFactory;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.hoerzu.app.AbstractHoerzuActivity;
import de.evlator.httpx.HttpClientTask;
import de.evlator.io.StreamUtil;
import de.evlator.ui.OnViewRecycledAdapterExpansion;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.util.AbstractImageTarget;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailGalleryAdapter extends BaseAdapter implements OnViewRecycledAdapterExpansion {

    /**
     * Stored in aUrls in place of an image URL to mark a page that shows an ad instead of an
     * image.
     */
    public static final String AD_URL_INDICATOR = "pit://ad";

    /**
     * 0 means no channel. A non-zero id makes getCount report one page even before any URLs are
     * known.
     */
    private int aChannelId = 0;
    private String aDetailImageUrl;
    /**
     * Page URLs, possibly with AD_URL_INDICATOR entries. null means not loaded, so getItem returns
     * null; an empty array means the single page shows aDetailImageUrl.
     */
    private String[] aUrls;
    /**
     * The running fetch, if any. GalleryTask.run applies its result only while this field still
     * points to it, so clearing or replacing it makes older results be dropped.
     */
    private GalleryTask aTask;
    private AdsExtraData adsExtraData;
    /**
     * Long.MIN_VALUE stands for no broadcast; update never starts a fetch for it.
     */
    private long aBroadcastId = Long.MIN_VALUE;
    private boolean aAdjustViewBounds = true;
    private ScaleFitImageView.IOnImageAnimationListener aImageAnimationListener;

    /**
     * Loads one page image into its holder. The holder keeps a reference to its current target, so
     * a late callback from a target that was replaced on a reused view is detected and that target
     * revoked instead of drawing into the wrong page.
     */
    private static class ImageTarget extends AbstractImageTarget {

        private ViewHolder holder;

        ImageTarget(final ViewHolder aHolder, final String aImageUrl) {
            super(aHolder.itemView.getContext(), aImageUrl, null, 0, 2, null);
            holder = aHolder;
        }

        @Override
        protected void onImageBitmap(final Bitmap aBitmap, final boolean aCached) {
            if (holder.imageTarget != this) {
                revoke();
                return;
            }
            holder.imageView.setImageBitmap(aBitmap);
        }

        @Override
        protected void onRevokeBitmap() {
            // A stale target must not clear the image that the holder's newer target has set.
            if (holder.imageTarget != this) {
                return;
            }
            holder.imageView.setImageDrawable(null);
        }
    }

    /**
     * Loads the channel image for a holder and sets it as the item view's background, with the
     * same staleness check as ImageTarget.
     */
    private static class ChannelImageTarget extends AbstractImageTarget {

        private final ViewHolder holder;

        ChannelImageTarget(final ViewHolder aHolder, final int aChannelId) {
            super(aHolder.itemView.getContext(), null, null, aChannelId, 2, null);
            holder = aHolder;
        }

        @Override
        protected void onChannelBitmap(final Bitmap aBitmap, final boolean aCached) {
            if (holder.channelTarget != this) {
                revoke();
                return;
            }
            final Resources aResources = holder.itemView.getResources();
            final float aHeightDp = 133.33f; // height in dp
            // Converts the fixed dp height to pixels, rounding to nearest; at density 3.0 this is
            // (int)(399.99 + 0.5) = 400 px.
            final int aHeightPx = (int) (aResources.getDisplayMetrics().density * aHeightDp + 0.5f);
            final Drawable aDrawable = new BitmapDrawable(aResources, aBitmap);
            final ModifiedScaleFitDrawable aResized = new ModifiedScaleFitDrawable(null, aDrawable, Gravity.CENTER, false, 0, 0, false, aHeightPx);

            holder.itemView.setBackground(aResized);
        }

        @Override
        protected void onRevokeBitmap() {
            if (holder.channelTarget != this) {
                return;
            }
            // A phone in landscape falls back to a black background, matching what
            // ViewHolder.update sets there; other cases drop the background.
            if (!AbstractApplication.isTabletApp(holder.itemView.getContext()) && holder.itemView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                holder.itemView.setBackgroundColor(Color.BLACK);
            } else {
                ViewCompat.setBackground(holder.itemView, null);
            }
        }
    }

    /**
     * Holds one page's views and its two image targets. It is stored as the item view's tag and
     * reused across positions, so update must undo everything the previous position set.
     */
    private static class ViewHolder {

        private final View itemView;
        private final ScaleFitImageView imageView;
        private final ViewGroup adContainer;
        private ChannelImageTarget channelTarget;
        private ImageTarget imageTarget;

        ViewHolder(final View aItemView) {
            itemView = aItemView;
            imageView = ViewUtil.findViewByClass(aItemView, ScaleFitImageView.class);
            adContainer = aItemView.findViewById(R.id.ad);
        }

        /**
         * Destroys the ad view and clears the container's tag, so the next ad page bound to this
         * holder creates a fresh ad.
         */
        private void clearAd() {
            if (adContainer != null) {
                // just destroy the AdView
                AdsFactory.onDestroyAd(adContainer);

                adContainer.setVisibility(View.GONE);
                adContainer.setTag(null);
                adContainer.removeAllViews();
            }
        }

        @SuppressWarnings("ConstantConditions")
        void update(final int aRealPosition, final int aChannelId, final String aImageUrl,
                    final boolean aAdjustViewBounds,
                    final ScaleFitImageView.IOnImageAnimationListener aListener,
                    final AdsExtraData aAdsExtraData) {
            if (TextUtils.equals(AD_URL_INDICATOR, aImageUrl)) {
                // workaround to enlarge item with ad
                if (Configuration.ORIENTATION_LANDSCAPE != itemView.getResources().getConfiguration().orientation
                        || AbstractApplication.isTabletApp(itemView.getContext())) {
                    // In portrait or on tablets the ad page is made taller: the height starts at
                    // item_image_height, is replaced by the pager container's height when found,
                    // and gets twice the ad0 view's height added, which also becomes the ad
                    // container's bottom padding. A 600 px container and 50 px ad0 give 700 px and
                    // 50 px padding.
                    final ViewGroup.LayoutParams aLayoutParams = itemView.getLayoutParams();
                    int aHeightMargin = 0;
                    int aHeight = itemView.getResources().getDimensionPixelOffset(R.dimen.item_image_height);
                    if (itemView.getContext() instanceof AbstractHoerzuActivity) {
                        final View aRootView = ((AbstractHoerzuActivity) itemView.getContext()).getRootView();
                        if (aRootView != null) {
                            final View aDetailScrollView = aRootView.findViewById(R.id.item_pager_container);
                            if (aDetailScrollView != null) {
                                aHeight = aDetailScrollView.getHeight();
                            }
                            final View aDetailImageContainer = aRootView.findViewById(R.id.item_image_container);
                            if (aDetailImageContainer != null) {
                                final View aImageAdContainer = aDetailImageContainer.findViewById(R.id.ad0);
                                if (aImageAdContainer != null) {
                                    aHeightMargin = aImageAdContainer.getHeight();
                                }
                            }
                        }
                    }

                    aLayoutParams.height = aHeight + aHeightMargin * 2;
                    itemView.setLayoutParams(aLayoutParams);
                    itemView.requestLayout();

                    if (adContainer != null) {
                        adContainer.setPadding(0, 0, 0, aHeightMargin);
                    }
                }

                // Both targets are revoked so a bitmap arriving late cannot draw over the ad page.
                if (channelTarget != null) {
                    channelTarget.revoke();
                    channelTarget = null;
                }
                if (imageTarget != null) {
                    imageTarget.revoke();
                    imageTarget = null;
                }
                if (imageView != null) {
                    imageView.setImageDrawable(null);
                }
                itemView.setBackgroundColor(Color.BLACK);

                // The tag marks the container as already holding an ad, so binding the same ad
                // page again does not create a second ad; clearAd resets it.
                if (adContainer != null && adContainer.getTag() == null) {
                    adContainer.setTag(this);

                    // Phones in landscape pass -1 for both override values; other cases fix the ad
                    // size at 220 high and 300 wide.
                    if (!AbstractApplication.isTabletApp(itemView.getContext()) && itemView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // phone in landscape: no ad size override
                        if (aAdsExtraData != null) {
                            aAdsExtraData.getSettings().setGamAdSizeOverrideHeight(-1);
                            aAdsExtraData.getSettings().setGamAdSizeOverrideWidth(-1);
                        }
                    } else {
                        if (aAdsExtraData != null) {
                            aAdsExtraData.getSettings().setGamAdSizeOverrideHeight(220);
                            aAdsExtraData.getSettings().setGamAdSizeOverrideWidth(300);
                        }
                    }

                    // aRealPosition is the page's index with earlier ad pages not counted, as
                    // computed by getRealPosition.
                    final View aAdView = AdsFactory.createView(adContainer.getContext(), aRealPosition, AdsFactory.VIEW_PLACEHOLDER_TEXT | AdsFactory.VIEW_TYPE_GALLERY, null, aAdsExtraData);

                    if (aAdView != null) {
                        // add AdView
                        adContainer.addView(aAdView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        adContainer.setVisibility(View.VISIBLE);
                    } else {
                        adContainer.setVisibility(View.GONE);
                    }
                }
            } else {
                // An image page removes any earlier ad and resets the height to MATCH_PARENT,
                // undoing the enlargement made for ad pages.
                clearAd();

                final ViewGroup.LayoutParams aLayoutParams = itemView.getLayoutParams();
                aLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                itemView.setLayoutParams(aLayoutParams);
                itemView.requestLayout();

                if (adContainer != null) {
                    adContainer.setPadding(0, 0, 0, 0);
                }

                if (AbstractApplication.isTabletApp(itemView.getContext()) || Configuration.ORIENTATION_LANDSCAPE != itemView.getResources().getConfiguration().orientation) {
                    // The current target is kept only when its equals check matches the new
                    // channel; a new one is made only for a non-zero channel, so channel 0 leaves
                    // no background loader.
                    if (channelTarget != null && !channelTarget.equals(null, aChannelId)) {
                        channelTarget.revoke();
                        channelTarget = null;
                    }
                    if (channelTarget == null && aChannelId != 0) {
                        channelTarget = new ChannelImageTarget(this, aChannelId);
                    }
                    if (channelTarget != null) {
                        channelTarget.trigger();
                    }
                } else {
                    if (channelTarget != null) {
                        channelTarget.revoke();
                        channelTarget = null;
                    }
                    // Phones in landscape get no channel image, just black.
                    itemView.setBackgroundColor(Color.BLACK);
                }
                if (imageView != null) {
                    imageView.setAdjustViewBounds(aAdjustViewBounds);
                    // Same reuse rule as the channel target: a matching URL keeps the running
                    // target, a null URL leaves none.
                    if (imageTarget != null && !imageTarget.equals(aImageUrl, 0)) {
                        imageTarget.revoke();
                        imageTarget = null;
                    }
                    if (imageTarget == null && aImageUrl != null) {
                        imageTarget = new ImageTarget(this, aImageUrl);
                    }
                    if (imageTarget != null) {
                        imageTarget.trigger();
                    }
                    // Fade-in is turned on only together with a listener, and both are cleared
                    // otherwise so a reused view does not keep the previous page's listener.
                    if (aListener != null) {
                        imageView.setAnimationFadeIn(true);
                        imageView.setAnimationListener(aListener);
                    } else {
                        imageView.setAnimationFadeIn(false);
                        imageView.setAnimationListener(null);
                    }
                }
            }
        }
    }

    public DetailGalleryAdapter() {
    }

    public void setAdsExtraData(AdsExtraData aData) {
        adsExtraData = aData;
    }

    @Override
    public int getCount() {
        // With aUrls null or empty there is one page if a channel or detail image exists, else
        // none: aUrls null with channel 5 gives 1, an empty array with channel 0 and no detail URL
        // gives 0.
        return null == aUrls || 0 == aUrls.length
                ? (0 == aChannelId && null == aDetailImageUrl ? 0 : 1)
                : aUrls.length;
    }

    @Override
    public String getItem(final int aPosition) {
        // While aUrls is null this returns null even though getCount may be 1, so that page shows
        // only the channel background.
        return null == aUrls
                ? null
                : (0 == aUrls.length ? aDetailImageUrl : aUrls[aPosition]);
    }

    @Override
    public long getItemId(final int aPosition) {
        return aPosition;
    }

    /**
     * Subtracts the ad markers before aPosition. For [ad, a, b, ad, c], position 2 passes one
     * marker and maps to 1, and position 4 maps to 2; positions at or past the array's end are
     * returned unchanged.
     */
    private int getRealPosition(final int aPosition) {
        if (null == aUrls || aUrls.length <= aPosition) {
            return aPosition;
        }

        int aAdOffset = 0;
        for (int i = 0; i < aUrls.length; ++i) {
            if (aPosition == i) {
                return i + aAdOffset;
            }

            if (TextUtils.equals(AD_URL_INDICATOR, aUrls[i])) {
                --aAdOffset;
            }
        }
        // Reached only for a negative position.
        return -1;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View getView(final int aPosition, View aConvertView, final ViewGroup aParent) {
        final ViewHolder aHolder;
        if (null == aConvertView) {
            // A new view gets its holder stored as tag, so reused views are bound through that
            // holder.
            aHolder = new ViewHolder(aConvertView = LayoutInflater.from(aParent.getContext()).inflate(R.layout.pageview_image, aParent, false));
            aConvertView.setTag(aHolder);
        } else {
            aHolder = (ViewHolder) aConvertView.getTag();
        }
        aHolder.update(getRealPosition(aPosition), aChannelId, getItem(aPosition), aAdjustViewBounds, aImageAnimationListener, adsExtraData);
        return aConvertView;
    }

    @Override
    public void onViewRecycled(final View aView) {
        final ViewHolder aHolder = (ViewHolder) aView.getTag();
        // Binding a null URL and channel 0 releases the targets (unless their equals checks match
        // those values), clears any ad and detaches the animation listener.
        aHolder.update(-1, 0, null, aAdjustViewBounds, null, null);
    }

    public void setAdjustViewBounds(final boolean aAdjustViewBounds) {
        // Rebinding is requested only on an actual change and when there are pages to redraw.
        if (this.aAdjustViewBounds != aAdjustViewBounds) {
            this.aAdjustViewBounds = aAdjustViewBounds;
            if (!isEmpty()) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Same rule as setAdjustViewBounds: notify only on change and when pages exist.
     */
    public void setOnImageAnimationListener(final ScaleFitImageView.IOnImageAnimationListener aListener) {
        if (aImageAnimationListener != aListener) {
            aImageAnimationListener = aListener;
            if (!isEmpty()) {
                notifyDataSetChanged();
            }
        }
    }

    public void clearAds() {
    }

    public void update(final Context aContext, final BroadcastNG aBroadcast, final boolean aPagerShown) {
        final long aBroadcastId = null == aBroadcast ? Long.MIN_VALUE : aBroadcast.id;
        boolean aChanged = false;
        // A different broadcast cancels the running fetch and forgets its URLs, so its result is
        // never applied.
        if (this.aBroadcastId != aBroadcastId) {
            this.aBroadcastId = aBroadcastId;
            if (null != aTask) {
                aTask.cancel();
                aTask = null;
            }
            aUrls = null;
            aChanged = true;
        }

        boolean aHasImage = true;
        boolean aHasAd = false;
        if (null != aBroadcast) {
            final long aFlags = aBroadcast.flags;
            // aHasAd comes from bit 0x10000; aHasImage is true when that bit is set or bit
            // 0x400000 is clear.
            aHasAd = 0 != (aFlags & 0x10000);
            aHasImage = aHasAd || 0 == (aFlags & 0x400000);
        }
        // An empty array shows only the detail image and also blocks the fetch below, which needs
        // aUrls to be null; so a fetch starts only when aHasAd is true or aHasImage is false.
        if (aHasImage && !aHasAd && null == aUrls) {
            aUrls = Helper.EMPTY_STRING_ARRAY;
            aChanged = true;
        }
        final String aImageDetailUrl = null == aBroadcast ? null : aBroadcast.imageDetail;
        if (!TextUtils.equals(this.aDetailImageUrl, aImageDetailUrl)) {
            this.aDetailImageUrl = aImageDetailUrl;
            // A new detail URL needs a redraw only while the detail image is what the gallery
            // shows.
            if (null != aUrls && 0 == aUrls.length) {
                aChanged = true;
            }
        }
        final int aChannelId = null == aBroadcast ? 0 : aBroadcast.channelId;
        if (this.aChannelId != aChannelId) {
            this.aChannelId = aChannelId;
            aChanged = true;
        }
        // Fetching needs no running task, unknown URLs, a real broadcast and a visible pager. The
        // base URL is the first non-empty of the session's data request URL and the formatted
        // user-agent URL, and the data parameter is JSON such as {"broadcastId":42}.
        if (null == aTask && null == aUrls && Long.MIN_VALUE != aBroadcastId && aPagerShown) {
            aTask = new GalleryTask();
            aTask.taskUrl = Helper.formatUrl(Helper.selectNotEmpty(new String[]{AbstractSession.getInstance().getDataRequestUrl(), aContext.getString(de.lorvanix.base.R.string.user_agent_url_format, "")}), aContext.getString(de.lorvanix.base.R.string.user_agent_uri_broadcastimages), Helper.toMap("data", "{\"broadcastId\":" + aBroadcastId + "}"), AbstractSession.getInstance().getDataRequestUrlQS());
            aTask.execute(3);
        }
        if (aChanged) {
            notifyDataSetChanged();
        }
    }

    /**
     * Fetches the image list for a broadcast. onProcess fills aFetchedUrls; onFinish and onFailure
     * both end in run, which moves to the main thread before touching the adapter.
     */
    private class GalleryTask extends HttpClientTask implements Runnable {

        String taskUrl;
        /**
         * Starts empty, so a failed request leaves an empty list and the adapter falls back to the
         * detail image.
         */
        private String[] aFetchedUrls = Helper.EMPTY_STRING_ARRAY;

        @Override
        public URL getUrl() throws MalformedURLException {
            return new URL(taskUrl);
        }

        @Override
        public void onProcess(final InputStream aInputStream) throws IOException {
            try {
                // Expects an object with a "path" prefix and an "images" array; each page URL is
                // path plus entry. Null entries are skipped, so aPosition may end below aCount.
                final JSONObject aRoot = new JSONObject(StreamUtil.getContent(aInputStream));
                final String aPath = aRoot.getString("path");
                if (null != aPath) {
                    final JSONArray aArray = aRoot.getJSONArray("images");
                    if (null != aArray) {
                        int aPosition = 0;
                        final int aCount = aArray.length();
                        final String[] aUrls = new String[aCount];
                        for (int i = 0; i < aCount; ++i) {
                            final String aUrl = JSONUtils.optString(aArray, i);
                            if (null != aUrl) {
                                aUrls[aPosition++] = (aPath + aUrl).intern();
                            }
                        }
                        // remove duplicate urls
                        for (int i = 0; i < aPosition; ++i) {
                            for (int j = i + 1; j < aPosition; ++j) {
                                if (TextUtils.equals(aUrls[i], aUrls[j])) {
                                    if (j + 1 < aPosition) {
                                        System.arraycopy(aUrls, j + 1, aUrls, j, aPosition - j - 1);
                                    }
                                    --aPosition;
                                    --j;
                                }
                            }
                        }
                        // Trims the array to the entries kept.
                        aFetchedUrls = Helper.resize(aUrls, aPosition);
                    }
                }
            } catch (final JSONException aException) {
                Log.e(this, aException);
                // JSON errors are rethrown as IOException, the one checked exception onProcess
                // declares.
                throw new IOException();
            }
        }

        @Override
        protected void onFailure(final int aErrorType, final int aHttpCode, final Throwable aThrowable) {
            // Failure and finish both go through run. Because run clears aTask, a second call for
            // the same task does nothing.
            run();
        }

        @Override
        public void onFinish() {
            run();
        }

        @Override
        public void run() {
            if (aTask == this) {
                // aUrls and notifyDataSetChanged are used below, so the work is reposted to the
                // main looper when called from another thread.
                if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                    new Handler(Looper.getMainLooper()).post(this);
                    return;
                }
                aTask = null;
                final int aSize = aFetchedUrls.length;
                final AppConfig aAppConfig = (AppConfig) AppConfig.getInstance();
                // Ad markers are added only when the gallery has at least the configured minimum
                // size; a marker goes before each index i for which AdsFactory reports an ad. Ads
                // at 0 and 2 turn [a, b, c] into [ad, a, b, ad, c].
                if (aSize >= aAppConfig.getMinGallerySizeToShowAd()) {
                    final ArrayList<String> aUrls = new ArrayList<>();
                    for (int i = 0; i < aFetchedUrls.length; ++i) {
                        if (AdsFactory.hasAdViewAtPosition(i, AdsFactory.VIEW_TYPE_GALLERY)) {
                            aUrls.add(AD_URL_INDICATOR);
                        }
                        aUrls.add(aFetchedUrls[i]);
                    }
                    aFetchedUrls = aUrls.toArray(new String[0]);
                }

                // Arrays.equals returns false when aUrls is null, so the first result, even an
                // empty one, is always applied.
                if (!Arrays.equals(aFetchedUrls, aUrls)) {
                    aUrls = aFetchedUrls;
                    notifyDataSetChanged();
                }
            }
        }
    }
}
