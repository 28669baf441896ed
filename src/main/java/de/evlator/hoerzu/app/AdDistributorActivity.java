/*
 * Base activity that provides ads to list views and to a single tablet ad container through
 * AdsFactory. When a list asks for an ad, getAdView sets up the ad settings and lets the factory
 * build a view tagged with its ad index. The lifecycle calls clearAllAds on stop, and onRefresh
 * calls it when ads are off. clearAllAds is empty here, so nothing is cleared unless a subclass
 * overrides it. updateAds keeps the R.id.ad0 container filled only on portrait tablets.
 */
package de.evlator.hoerzu.app;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.lorvanix.base.ui.IAdDistributor;
import de.lorvanix.base.ui.NoAnimationItemAnimator;
import de.lorvanix.hoerzu.R;
import de.evlator.ads.AdsExtraData;
import de.evlator.ads.AdsFactory;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.util.AdHelper;

import java.util.List;

public abstract class AdDistributorActivity extends AbstractHoerzuActivity implements IAdDistributor {
    /**
     * Item animator with no animations, created in onCreate; it stays null until then.
     */
    protected RecyclerView.ItemAnimator aItemAnimator;

    protected enum SimpleAdTypes {
        TYPE_ONLY_PORTRAIT_TABLET,
        NUM_TYPES
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ad handling
        aItemAnimator = new NoAnimationItemAnimator();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after super.onResume, so the base resume work is finished before ads are refreshed.
        pokeAdItems();
    }

    @Override
    protected void onStop() {
        // Ads are cleared before super.onStop runs.
        clearAllAds();
        super.onStop();
    }

    public void onRefresh() {
        super.onRefresh();

        // ad handling

        if (!AdsFactory.isEnabled()) {
            clearAllAds();
        }
    }

    @Override
    public List<String> getAdKeywords() {
        return null;
    }

    @Override
    public boolean hasAdViewAtPosition(final int position, final int adCount, final int viewCount) {
        // Passes the ad index first and the position second; viewCount is not used.
        return AdsFactory.hasAdViewAtPosition(adCount, position);
    }

    @Override
    public int getMaxHeightOfPlacement(final int position, final int adCount, final int viewCount) {
        return AdsFactory.getMaxHeightForPlacement(adCount, position);
    }

    @Override
    public View getAdView(int position, final int adCount, final boolean createNew, final int viewCount, final View iConvertView) {
        // Returns null when the caller does not want a new view, so existing views are never
        // rebuilt here.
        if (!createNew) {
            return null;
        }

        final List<String> aAdKeywords = getAdKeywords();

        // The runtime class's simple name, so each subclass reports its own page identifier.
        final String sPageIdentify = getClass().getSimpleName();

        final AdsExtraData.Companion.Settings settings = AdHelper.getAdsExtraDataSettings();
        settings.setKeywordsDefault(aAdKeywords);
        settings.setPageIdentifier(sPageIdentify);
        settings.setViewType(position);

        // the view type is passed on together with the additional flag 0x20000
        View iResult =
                AdsFactory.createView(this, adCount, position | AdsFactory.VIEW_PLACEHOLDER_TEXT, null,
                        new AdsExtraData(settings));

        if (iResult != null) {
            // The ad index is stored as the view's tag, boxed as an Integer.
            iResult.setTag(adCount);
        }

        return iResult;
    }

    @Override
    public void clearAds(final int iAdTypeFlags) {
        AdsFactory.clearSharedContext(this, iAdTypeFlags);
    }

    /**
     * Only handles TYPE_ONLY_PORTRAIT_TABLET on tablet apps; any other case does nothing. The
     * flags are passed to getAdView as its position with ad index 0.
     */
    protected void updateAds(final AdDistributorActivity.SimpleAdTypes simpleAdTypes, int iAdTypeFlags) {
        // optimize for tablet apps. only live portrait version needed
        if (simpleAdTypes == SimpleAdTypes.TYPE_ONLY_PORTRAIT_TABLET && AbstractApplication.isTabletApp(this)) {

            // show ad container block and add the view to it or hide the ad container block
            final ViewGroup lAdContainer = findViewById(R.id.ad0);

            // hide and remove ad view on landscape orientation
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape the ads are cleared and the container is hidden. Clearing its tag
                // makes the next portrait pass add a view again.
                clearAds(iAdTypeFlags);
                if (lAdContainer != null) {
                    lAdContainer.setVisibility(View.GONE);
                    lAdContainer.setTag(null);
                }
                // landscape handling
                return;
            }

            // portrait handling
            if (lAdContainer != null) {
                lAdContainer.setVisibility(View.VISIBLE);
                // create the ad view (null if the ad network is disabled)
                final View lAdView = getAdView(iAdTypeFlags, 0, true, -1, null);

                if (lAdView != null) {
                    // add ad view once! the old view must be replaced
                    if (lAdContainer.getTag() != lAdView) {
                        if (lAdView.getParent() != null) {
                            ((ViewGroup) lAdView.getParent()).removeView(lAdView);
                        }
                        lAdContainer.removeAllViewsInLayout();
                        lAdContainer.addView(lAdView);
                        lAdContainer.setTag(lAdView);
                        AdsFactory.onResumeAd(lAdView);
                    }
                } else {
                    // hide empty container
                    lAdContainer.setVisibility(View.GONE);
                }
            }
            return;
        }
    }

    @Override
    public void clearAllAds() {
        // default currently does nothing
    }

    @Override
    public void detachAdViews() {
    }
}
