/*
 * Shows broadcast details in a vertically paging view that slides up over the main frame in
 * portrait and as a gallery screen in landscape. Data comes from the intent's id and optional
 * BroadcastDataNG. This activity listens to that data, and every data callback triggers a refresh
 * that builds or updates the ProgramDetailsAdapter. The slide animation's start and end switch the
 * adapter's full-details mode and gate the back button. Back in portrait slides the pager down and
 * then finishes the activity. Orientation requests depend on the rotation lock and on whether the
 * selected page has a gallery.
 */
package de.evlator.hoerzu.app;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;

import de.lorvanix.hoerzu.R;
import de.evlator.ads.AdsFactory;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.hoerzu.model.ProgramDetailsAdapter;
import de.evlator.hoerzu.ui.ProgramDetailView;
import de.evlator.ui.ViewPager;
import de.evlator.ui.ViewPagerV;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;

public class ProgramDetailActivity extends AbstractHoerzuActivity implements IBroadcastDataNGListener {

    /**
     * Intent key for the broadcast id; the caller's BroadcastDataNG travels separately under the
     * "broadcastData" key.
     */
    static final String EXTRA_DETAIL_ID = "id";

    /**
     * Id of the broadcast currently shown; -1 means none, and the refresh logic treats -1 as "no
     * page to preselect".
     */
    protected long aId = -1L;

    private ProgramDetailsAdapter aAdapter;

    /**
     * Ad views keyed by int, detached from their parents and destroyed together by clearAds.
     */
    private SparseArray<View> aAdViews = new SparseArray<>();

    protected BroadcastDataNG aData;
    /**
     * True after setData attached a non-null data object whose ids have not yet been fully pushed
     * into the pager; onRefresh clears it once all rows are loaded or the data is a fixed
     * broadcast list.
     */
    private boolean aDataNew;

    private static final int ANIMATION_TIME = 1000;
    private ValueAnimator aAnimator;
    /**
     * False while the slide animation runs; onInterceptBackPressed swallows back presses until it
     * is true again.
     */
    private boolean aAnimationFinished;
    private ViewPagerV aDetailPager;

    /**
     * Consumed and reset to true by createDetailsAdapter, so only the first adapter built after
     * onCreate cleared it starts without full details.
     */
    private boolean aCreateWithShowFullDetails = true;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Der erste Adapter startet ohne volle Details
        aCreateWithShowFullDetails = false;

        // The layout is chosen from the orientation at creation; onConfigurationChanged repeats
        // the same choice later.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            doGalleryScreen();
            // No slide-in runs here, so back is not held back after a turn to portrait.
            aAnimationFinished = true;
        } else {
            doDetailScreen();

            // Animation
            getMainFrame().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself on the first layout pass, so the slide-in runs
                    // once per creation, after the main frame has a measured height.
                    View mainFrame = getMainFrame();
                    if (mainFrame != null) {
                        mainFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    if (aDetailPager != null) {
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) aDetailPager.getLayoutParams();
                        // Pushing the pager down by the full frame height places it just off the
                        // frame's bottom edge, so the slide-in animates the margin from there to
                        // zero.
                        if (params.topMargin != getMainFrame().getHeight()) {
                            params.topMargin = getMainFrame().getHeight();
                            aDetailPager.setLayoutParams(params);
                        }
                        // The listener links the animation to the adapter: setAnimationStart
                        // disables full details and sets aAnimationFinished to false, and
                        // setAnimationFinished re-enables both.
                        animateDetailPager(false, new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                setAnimationStart();
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                setAnimationFinished();
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        });
                    }
                }
            });
        }

        // Hintergrund nicht abdunkeln
        try {
            // Setting dimAmount to zero keeps the window behind undimmed; any failure here is
            // swallowed so creation continues.
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.dimAmount = 0f;
            getWindow().setAttributes(params);
        } catch (Throwable ex) {
            // ignore
        }

        // Looked up after the layout is set up; the global layout listener runs later, so it
        // already sees this field.
        aDetailPager = findViewById(R.id.detail_pager);

        setNavigationItemSelected(getCurrentKlackView(), true, true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            setIntent(intent);
            // A missing id reads as -1, matching the "no broadcast" value of aId.
            long id = intent.getLongExtra(EXTRA_DETAIL_ID, -1L);
            // Only a different id replaces the data; setData itself does not touch the pager, the
            // next onRefresh applies it through aDataNew.
            if (id != aId) {
                setData(id, intent.getParcelableExtra("broadcastData"));
            }
        }
    }

    private void doGalleryScreen() {
        // Landscape uses no top navigation layout, only the detail main frame.
        setupLayout(-1, -1, -1, -1, -1, R.layout.mainframe_detailview);

        setNavigationTopBorderColorAndHeight(Color.TRANSPARENT, 1);
    }

    private void doDetailScreen() {
        setupLayout(R.layout.navigation_top_default, -1, -1, -1, -1, R.layout.mainframe_detailview);

        setTopLogoEnabled(false);
        setTopDetailsClose(true);
        // Tablets get a 1 pixel border, phones 3.
        setNavigationTopBorderColorAndHeight(0xFF6AC0AD, (AbstractApplication.isTabletApp(this) ? 1 : 3));

        // The first AdapterView inside the main frame is treated as the detail pager whose
        // selection drives onDetailPageSelected.
        AdapterView<?> view = ViewUtil.findViewByClass(getMainFrame(), AdapterView.class);
        if (view != null) {
            view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    onDetailPageSelected(parent, view, position, id);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Passing -1 and Long.MIN_VALUE makes onDetailPageSelected skip both the
                    // adapter update and the tracking.
                    onDetailPageSelected(parent, null, -1, Long.MIN_VALUE);
                }
            });
        }
    }

    private void onDetailPageSelected(final AdapterView<?> aView, View aItem, int aIndex, long aId) {
        // The parameter aId shadows the field; the field and the intent extra are updated so a
        // later onRefresh or a rebuild after onStop reopens on the page the user last saw.
        if (aAdapter != null && aIndex != -1 && aId != Long.MIN_VALUE) {
            Intent intent = getIntent();
            this.aId = aId;
            intent.putExtra(EXTRA_DETAIL_ID, aId);
            aAdapter.onTop(aIndex, aItem);
        }

        // Tracking
        if (aId != Long.MIN_VALUE) {
            // Tracking and the title update run for every real id, even when there is no adapter
            // yet.
            trackPageView("Details/" + aId, null);

            // The title is the cleaned channel name of the broadcast; if the broadcast or its
            // channel cannot be found, the title is cleared with null.
            BroadcastNG aBroadcast = BroadcastFactoryNG.findBroadcastFast(aId);
            if (aBroadcast != null) {
                Channel aChannel = AbstractSession.getChannelById(aBroadcast.channelId);
                if (aChannel != null) {
                    setTopTitle((CharSequence) aChannel.getNameClean());
                } else {
                    setTopTitle((CharSequence) null);
                }
            } else {
                setTopTitle((CharSequence) null);
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Layout verzoegert neu aufbauen
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The layout is rebuilt 50 ms later on the main looper for the new orientation;
                // the slide-in animation is not run again.
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    doGalleryScreen();
                } else {
                    doDetailScreen();
                }
            }
        }, 50);
    }

    private void setTopDetailsClose(boolean aShow) {
        // Details-Close
        View vClose = findViewById(R.id.button_details_close);
        if (vClose != null) {
            vClose.setVisibility(aShow ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Liefert true, wenn eine Animation läuft.
     *
     * @return true, wenn eine Animation läuft.
     */
    private boolean isInTransition() {
        return (aAnimator != null && aAnimator.isRunning());
    }

    @SuppressWarnings("deprecation")
    private void animateDetailPager(boolean aHide, Animator.AnimatorListener aListener) {
        if (aDetailPager != null && !isInTransition()) {
            aAnimator = null;
            final ViewGroup.MarginLayoutParams aLayoutParams = (ViewGroup.MarginLayoutParams) aDetailPager.getLayoutParams();

            // Duration scales with distance so a full frame height always takes ANIMATION_TIME:
            // with a height of 2000 px the factor is 0.5 ms per pixel, so sliding from 2000 to 0
            // lasts 1000 ms and from 1000 to 0 lasts 500 ms.
            float aFactor = (float) ANIMATION_TIME / getMainFrame().getHeight();
            int aFrom = aLayoutParams.topMargin;
            int aTo = aHide ? getMainFrame().getHeight() : 0;
            long aDuration = (long) (aFactor * Math.abs(aFrom - aTo));

            try {
                aAnimator = ValueAnimator.ofInt(aFrom, aTo);
                aAnimator.setDuration(aDuration);
                aAnimator.setInterpolator(new DecelerateInterpolator(4.5f));
                aAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // The margin is only written when the animated value changed, avoiding a
                        // redundant layout request per frame.
                        if (aLayoutParams.topMargin != (Integer) animation.getAnimatedValue()) {
                            aLayoutParams.topMargin = (Integer) animation.getAnimatedValue();
                            aDetailPager.setLayoutParams(aLayoutParams);
                        }
                    }
                });
                if (aListener != null) aAnimator.addListener(aListener);
                aAnimator.start();
            } catch (Throwable e) {
                e.printStackTrace();
                aAnimator = null;
            }

            // Ohne Animation direkt die Endposition setzen
            if (aAnimator == null) {
                // Reached when creating or starting the animator threw; the pager jumps straight
                // to the target margin, and the listener is not called.
                int aHeight = getMainFrame().getHeight();
                if (aLayoutParams.topMargin != (aHide ? aHeight : 0)) {
                    aLayoutParams.topMargin = aHide ? aHeight : 0;
                    aDetailPager.setLayoutParams(aLayoutParams);
                }
            }
        }
    }

    private void setAnimationStart() {
        aAnimationFinished = false;
        // Bevor die Animation startet, DetailView unscharf schalten
        ProgramDetailsAdapter aAdapter = this.aAdapter;
        if (aAdapter != null) {
            try {
                aAdapter.setShowFullDetails(false);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private void setAnimationFinished() {
        aAnimationFinished = true;
        // Nach der Animation DetailView scharf schalten
        ProgramDetailsAdapter aAdapter = this.aAdapter;
        if (aAdapter != null) {
            try {
                aAdapter.setShowFullDetails(true);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected boolean onInterceptRotationLock() {
        // On API level 26 no orientation is requested at all, and the method still reports true.
        if (Build.VERSION.SDK_INT == 26) {
            // Keine automatische Orientierung auf Android 26
            return true;
        }

        // aRotationLocked forces sensor portrait; otherwise the selected page decides, allowing
        // free rotation only when its gallery has images.
        if (aRotationLocked) {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        } else if (aAdapter != null) {
            // Orientierung abhaengig von der Bildergalerie setzen
            ViewPagerV aViewPager = ViewUtil.findViewByClass(getMainFrame(), ViewPagerV.class);
            if (aViewPager != null) {

                // Only the page currently selected in the pager is inspected; if no
                // ProgramDetailView is found, the orientation is left unchanged.
                ProgramDetailView aView = ViewUtil.findViewByClass(aViewPager.getSelectedView(), ProgramDetailView.class);
                if (aView != null) {
                    if (aView.isGalleryEmpty()) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                }

            }
        }
        // True is returned on every path.
        return true;
    }

    /**
     * Setzt, wenn das übergebene Item gerade selektiert ist, die Orientierung des angeschlossenen Parents.
     *
     * @param aSelectedId Id des selektierten Items.
     * @param aOrientation Orientierung.
     */
    public void setRequestedOrientation(long aSelectedId, int aOrientation) {
        // Komplette Sperre
        if (isInTransition() || Build.VERSION.SDK_INT == 26) return;

        // Detail pages call this for themselves; the request is ignored during the slide
        // animation, on API level 26, and when the id is not the pager's selected item.
        if (aRotationLocked) {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        } else {
            ViewPagerV aViewPager = ViewUtil.findViewByClass(getMainFrame(), ViewPagerV.class);
            if (aViewPager == null || aSelectedId != aViewPager.getSelectedItemId()) return;
            setRequestedOrientation(aOrientation);
        }
    }

    public void clearAds() {
        // Each ad view is first removed from its parent ViewGroup, then destroyed via AdsFactory,
        // and finally the whole map is emptied.
        int aLength = aAdViews.size();
        for (int i = 0; i < aLength; i++) {
            View aAdView = aAdViews.valueAt(i);
            if (aAdView != null) {
                // Only a ViewGroup parent can remove the child; otherwise the ad is destroyed
                // without detaching.
                if (aAdView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) aAdView.getParent()).removeView(aAdView);
                }
                AdsFactory.onDestroyAd(aAdView);
            }
        }
        aAdViews.clear();
    }

    protected void setData(long aId, BroadcastDataNG aData) {
        // Damit werden keine ungewollten neuen Broadcast-Abfragen gestartet, wenn sich nix geändert hat
        if (this.aData == aData && this.aId == aId) return;

        // Unregistering from the previous data object keeps its callbacks from refreshing this
        // activity after it is replaced.
        if (this.aData != null) {
            this.aData.removeListener(this);
        }

        this.aId = aId;
        this.aData = aData;

        // Registering as listener means every start, update, failure and completion of the data
        // triggers doRefresh.
        if (this.aData != null) {
            this.aData.addListener(this);
            aDataNew = true;
        } else {
            aDataNew = false;
        }
    }

    @Override
    public final void onRefresh() {
        super.onRefresh();

        // Data is null on first refresh and after onStop, so it is restored from the intent, whose
        // id onDetailPageSelected keeps current.
        if (aData == null) {
            BroadcastDataNG aIntentData = getIntent().getParcelableExtra("broadcastData");
            setData(getIntent().getLongExtra(EXTRA_DETAIL_ID, -1), aIntentData);
        }

        // When ads are disabled, any ad views already held are removed on each refresh.
        if (!AdsFactory.isEnabled()) clearAds();

        AdapterView aDetailsPager = ViewUtil.findViewByClass(findViewById(de.lorvanix.base.R.id.mainframe), AdapterView.class);
        if (aDetailsPager instanceof ViewPager) {
            ((ViewPager) aDetailsPager).setSwipeEnabled(true);
        }

        // Daten vom Typ 5 nicht erneut laden
        if (aData != null && aData.type != BroadcastDataNG.TYPE_BROADCAST_LIST) {
            // Every refresh re-enqueues non-list data with BroadcastFactoryNG, so loading
            // continues.
            BroadcastFactoryNG.enqueue(aData);
        }

        // Without a pager in the main frame the data is still enqueued, but nothing is bound.
        if (aDetailsPager == null) return;

        if (aData != null && aDataNew) {
            long aIds[] = aData.getBroadcastIds();

            // dPos ends as the index of aId in the data's ids, or -1. Example: ids {10, 20, 30}
            // with aId 20 give dPos 1; with aId 40 the loop ends at 3, the array grows to four
            // entries, 40 is written into slot 0, and dPos is reset to -1.
            int dPos = -1;
            long dId = aId;
            if (dId != -1) {
                for (dPos = 0; dPos < aIds.length; dPos++) {
                    if (aIds[dPos] == dId) break;
                }
                if (dPos == aIds.length) {
                    aIds = Helper.resizeFromRight(aIds, aIds.length + 1);
                    aIds[0] = dId;
                    dPos = -1;
                }
            } else {
                dPos = -1;
            }

            // An existing adapter just gets the new ids and the selection, even -1; a new adapter
            // is only given a selection for a valid index.
            if (aAdapter != null) {
                aAdapter.setItems(aIds);
                aDetailsPager.setSelection(dPos);
            } else {
                aDetailsPager.setAdapter(aAdapter = createDetailsAdapter(aIds));
                if (dPos >= 0 && aIds.length > dPos) {
                    aDetailsPager.setSelection(dPos);
                }
            }

            // Alles geladen, keine neuen Daten mehr erwarten
            if (aData.rowCount == aData.done || aData.type == BroadcastDataNG.TYPE_BROADCAST_LIST) {
                // Once rowCount equals done, or for a broadcast list, later refreshes stop
                // rebinding ids.
                aDataNew = false;
            }
        } else if (aId != -1 && aAdapter == null) {
            // Without data, a single-page adapter is built from the id alone, and only once, since
            // aAdapter is then non-null.
            aDetailsPager.setAdapter(aAdapter = createDetailsAdapter(aId));
        }
    }

    private ProgramDetailsAdapter createDetailsAdapter(long... aIds) {
        ProgramDetailsAdapter aDetailsAdapter = new ProgramDetailsAdapter(aIds);

        // A tapped broadcast opens a new instance of this activity for that id and data; long
        // clicks return false.
        aDetailsAdapter.setOnBroadcastClickListener(new OnBroadcastClickListener() {
            @Override
            public boolean onBroadcastClicked(long aBroadcastId, BroadcastDataNG aData, View aItem) {
                startActivity(ProgramDetailActivity.this, aBroadcastId, aData);
                return true;
            }

            @Override
            public boolean onBroadcastLongClicked(long aBroadcastId, BroadcastDataNG aData, View aItem) {
                return false;
            }
        });

        // Nur der initiale Adapter startet ohne volle Details
        aDetailsAdapter.setShowFullDetails(aCreateWithShowFullDetails);
        // Every adapter after the first, such as one rebuilt after onStop, starts with full
        // details shown.
        aCreateWithShowFullDetails = true;

        return aDetailsAdapter;
    }

    @Override
    public void onBroadcastDataStart(BroadcastDataNG aData) {
        doRefresh();
    }

    @Override
    public void onBroadcastDataUpdate(BroadcastDataNG aData) {
        doRefresh();
    }

    @Override
    public void onBroadcastDataFailed(BroadcastDataNG aData, String aMessage, int aErrorCode) {
        doRefresh();
    }

    @Override
    public void onBroadcastDataDone(BroadcastDataNG aData) {
        doRefresh();
    }

    /**
     * The data is only attached when present; onRefresh then falls back to the id alone.
     */
    public static void startActivity(Context aContext, long aId, BroadcastDataNG aData) {
        Intent intent = createIntent(aContext, ProgramDetailActivity.class);
        intent.putExtra(EXTRA_DETAIL_ID, aId);
        if (aData != null) {
            intent.putExtra("broadcastData", (Parcelable) aData);
        }

        aContext.startActivity(intent);
    }

    @Override
    protected boolean onInterceptBackPressed() {
        // Landscape never intercepts back; portrait intercepts while the pager exists and either
        // animates or is visible.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        } else if (aDetailPager != null) {
            // When the animation has finished but the pager is already off screen, false is
            // returned.
            if (aAnimationFinished) {
                if (isDetailVisible()) {
                    // Navigationsleiste ausblenden
                    View vTop = findViewById(R.id.navigation_top_default);
                    // The top navigation is hidden before the slide-out, and the activity finishes
                    // when the animation ends or is cancelled.
                    if (vTop != null) {
                        vTop.setVisibility(View.INVISIBLE);
                    }

                    // If another animation is still running or the animator cannot be created,
                    // animateDetailPager returns without this listener running.
                    animateDetailPager(true, new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            setAnimationStart();
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            setAnimationFinished();

                            // The isFinishing check keeps finish from being called again when the
                            // activity is already finishing.
                            if (!isFinishing()) {
                                finish();
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            // Cancelling still marks the animation finished and closes the
                            // activity.
                            aAnimationFinished = true;

                            if (!isFinishing()) {
                                finish();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });
                    return true;

                } else {
                    return false;
                }
            } else {
                // Waehrend der Animation - nicht durchreichen
                return true;
            }

        } else {
            return false;
        }
    }

    /**
     * Liefert true, wenn der Detail-Bereich sichtbar ist.
     */
    private boolean isDetailVisible() {
        if (aDetailPager != null) {
            ViewGroup.MarginLayoutParams aLayoutParams = (ViewGroup.MarginLayoutParams) aDetailPager.getLayoutParams();
            ViewGroup aLayout = getMainFrame();
            // A top margin smaller than the frame height means part of the pager is still on
            // screen; at exactly the height it sits just below the frame.
            if (aLayout != null && aLayoutParams.topMargin < aLayout.getHeight()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onStop() {
        // Stopping tears down ads, the adapter and the data listener; data is nulled so onRefresh
        // reloads it from the intent and a fresh adapter is built.
        clearAds();
        aDetailPager.setAdapter(null);
        aAdapter = null;
        if (aData != null) {
            aData.removeListener(this);
            aData = null;
        }

        super.onStop();
    }

    @Override
    protected void onResume() {
        // Inhalte des Adapters aktualisieren
        if (aAdapter != null) aAdapter.notifyDataSetChanged();

        // Existing adapter contents are refreshed before the base class resume runs.
        super.onResume();
    }

}
