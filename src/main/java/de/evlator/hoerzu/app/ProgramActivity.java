/*
 * Shows a scrollable broadcast listing for the current channel group, either current/next
 * broadcasts or the program of one genre, at a time picked from the time tabs or by dragging the
 * list's time. Intent extras carry the shared state: onNewIntent, the tab handlers and the drag
 * callbacks write "timeHint", "timeUsed", "timeChangedOnDrag", "forceReload" and "genre", and
 * onRefresh reads them to work out genre, channel group, time and tab index before calling
 * updateData. updateData reuses the adapter's BroadcastDataNG when date, genre and channels still
 * match; otherwise it obtains new data, registers this activity as its listener and enqueues it,
 * and the done and failed callbacks then switch the empty state. Scroll fields keep the list
 * position across reloads unless the tab, genre or channels change.
 */
package de.evlator.hoerzu.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.lorvanix.base.ui.BroadcastListRecyclerWithSlideAdapter;
import de.lorvanix.base.ui.BroadcastListRowView;
import de.lorvanix.base.ui.IGenreSwitcher;
import de.lorvanix.base.ui.ISlideDispatcher;
import de.lorvanix.hoerzu.R;
import de.evlator.ads.AdsFactory;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.NetworkDownActivity;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.hoerzu.model.session.Session;
import de.evlator.ui.util.ITextView;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.CalendarUtil;
import de.evlator.util.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Receives load callbacks for broadcast data as its listener, receives the adapter's time-drag
 * callbacks and reports the active genre id.
 */
public class ProgramActivity extends AdDistributorActivity implements IBroadcastDataNGListener, ISlideDispatcher, IGenreSwitcher {

    /**
     * 0 means no genre filter: updateData then loads current/next data instead of a genre program,
     * and onScrolled only tracks the offset in this case.
     */
    private int                         aGenreId                        = 0;
    /**
     * Channel ids resolved by the last updateData and compared with the loaded data's
     * inChannelIds; a group without channels leaves the previous value in place.
     */
    private int[]                       aChannels                       = null;
    /**
     * Date of the loaded data in epoch seconds, rounded down to a whole minute in updateData;
     * trackPage appends it to the screen name.
     */
    private int                         aDateUsed;

    /**
     * Drag time waiting for sendRemoteDragFinished; -1 means nothing is pending.
     */
    private int                         aNewDragTimeOnAdapter;

    /**
     * Time tab index: 0 now, 1 prime time, 2 night, 3 user time; -1 until the first updateData.
     */
    private int                         aSelection                      = -1;
    /**
     * Time in epoch seconds requested by the last updateData; onRefresh passes 0 for the Now,
     * PrimeTime and NightTime tabs unless a drag was recorded.
     */
    private int                         aTime;

    /**
     * The RecyclerView that started the current drag; only its deltas count, and it is cleared
     * when it goes idle.
     */
    private RecyclerView aActiveScroller = null;
    /**
     * Running pixel offset while scrolling, never below 0.
     */
    private int                         aScrollY                        = 0;
    /**
     * Offset and first fully visible position saved when scrolling stops; updateData hands both to
     * the adapter and zeroes all three on a tab, genre or channel change.
     */
    private int                         aScrollYSet                     = 0;
    private int                         scrollPositionSet = 0;

    private BroadcastListRecyclerWithSlideAdapter aRecyclerAdapter;
    private RecyclerView aRecyclerView;

    /**
     * Slides through current/next data since the last refresh; every third slide clears an ad slot
     * and tracks the page.
     */
    private int                         aSlideCount;
    private boolean mDialogCancelled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sends the launch intent through the same handling as a re-delivered one, so external
        // launch extras and the time hint are processed on creation too.
        onNewIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // reset
        aNewDragTimeOnAdapter = -1;
    }

    @Override
    protected void setupLayout() {
        super.setupLayout();
        setupLayout(R.layout.navigation_top_default, R.layout.navigation_top_filter, -1, -1, -1, R.layout.fragment_program_ng);
        View ad = findViewById(R.id.ad0);
        // The ad0 slot stays visible on tablets only.
        if (ad != null && !AbstractApplication.isTabletApp(this)) {
            ad.setVisibility(View.GONE);
        }
        setNavigationItemSelected(KlackViewEnum.klack, true, true);

        aRecyclerView = findViewById(R.id.recyclerView);

        aRecyclerView.addItemDecoration(new BroadcastListRecyclerWithSlideAdapter.ItemDecoration(this));

        // With no view cache and no item animator, rows are rebound each time they come into view
        // and swapping data does not animate.
        aRecyclerView.setItemViewCacheSize(0);
        aRecyclerView.setHasFixedSize(true);
        aRecyclerView.setItemAnimator(null);
        aRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Offset is only tracked without a genre and is clamped at 0; for example aScrollY
                // 10 with dy -25 gives 0 instead of -15.
                if (aGenreId == 0) {
                    if (aActiveScroller == recyclerView) {
                        aScrollY = Math.max(0, aScrollY + dy);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    // The first list that starts dragging becomes the active scroller; other lists
                    // are ignored until it goes idle.
                    case RecyclerView.SCROLL_STATE_DRAGGING: {
                        if (aActiveScroller == null) {
                            aActiveScroller = recyclerView;
                        }
                        break;
                    }
                    case RecyclerView.SCROLL_STATE_IDLE: {
                        // Commits the offset and the first fully visible position; that position
                        // can be RecyclerView.NO_POSITION (-1) when no item fits completely, and a
                        // non-linear layout manager gives 0.
                        if (aActiveScroller == recyclerView) {
                            aScrollYSet = aScrollY;
                            aActiveScroller = null;
                            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                            if(layoutManager instanceof LinearLayoutManager){
                                final LinearLayoutManager linearManager = (LinearLayoutManager) layoutManager;
                                scrollPositionSet = linearManager.findFirstCompletelyVisibleItemPosition();
                            }else{
                                scrollPositionSet = 0;
                            }
                        }
                        break;
                    }
                }
            }
        });

        // Captured so the anonymous listener can check the activity's type.
        final Context self = this;

        aRecyclerAdapter = new BroadcastListRecyclerWithSlideAdapter(this, 1);

        // Load mixed list or single column
        aRecyclerAdapter.setSingleColumn(getResources().getBoolean(de.lorvanix.base.R.bool.bc_list_singleColumn) || aGenreId != 0);
        // Only show image on items for phones
        aRecyclerAdapter.setImageOnItemEnabled(!AbstractApplication.isTabletApp(this));

        // A click opens details only when the activity is an AbstractHoerzuActivity and returns
        // its result, otherwise false; long clicks are not consumed.
        aRecyclerAdapter.setOnBroadcastClickListener(new OnBroadcastClickListener() {

            @Override
            public boolean onBroadcastClicked(long id, BroadcastDataNG bdata, View view) {
                if (self instanceof AbstractHoerzuActivity) {
                    return ((AbstractHoerzuActivity) self).onShowDetails(id, -1, null, bdata);
                }
                return false;
            }

            @Override
            public boolean onBroadcastLongClicked(long id, BroadcastDataNG bdata, View view) {
                return false;
            }
        });
    }

    /**
     * Resolves channels and load date, swaps the adapter's data when date, genre or channels
     * changed, and reattaches the adapter with the saved scroll state. genreId 0 means no genre,
     * time is epoch seconds or 0, selection is the tab index, and force requests a reload and a
     * jump to the top.
     */
    private void updateData(int genreId, int channelGroupId, int time, int selection, boolean force) {

        // Set by updateDataOnAdapter after a drag; the passed time is then used as is and the
        // prime-time and night adjustments are skipped.
        boolean timeSwitchUsed = getIntent().getBooleanExtra("timeChangedOnDrag", false);

        BroadcastDataNG bdata = aRecyclerAdapter.getData();

        ChannelGroup group = AbstractSession.getInstance().getCurrentChannelGroup(channelGroupId);

        // Channels are taken from the requested group, then from group 0, then from ALL_MAIN. If
        // the requested group has no channels but aChannels already holds ids, those ids are kept
        // and the fallbacks are not tried.
        if (group != null && group.getChannels() != null && group.getChannels().length > 0) {
            // has genre channels, return those
            aChannels = group.getChannels();
        }

        if (aChannels == null) {
            group = AbstractSession.getInstance().getCurrentChannelGroup(0);
            if (group != null && group.getChannels() != null) {
                if (group.getChannels().length > 0)
                    aChannels = group.getChannels();
            }
        }

        if (aChannels == null)
            aChannels = ChannelGroup.ALL_MAIN.getChannels();

        // A change of channels alone is enough to force a reload.
        force = force || (bdata!=null && !Arrays.equals(bdata.inChannelIds, aChannels));

        if (aTime != time || aGenreId != genreId || force) {
            aTime = time;
            aGenreId = genreId;
        }

        boolean sameSelection;

        // Compared before aSelection is overwritten, so this shows whether the tab changed since
        // the last call.
        if (aSelection == selection) {
            sameSelection = true;
        } else {
            sameSelection = false;
        }
        // mark as selected
        aSelection = selection;

        final long systemTime = System.currentTimeMillis();

        // The user tab and a dragged time load the requested time; every other tab starts from the
        // current clock.
        int loadDate = (aSelection == 3 || timeSwitchUsed) ? aTime : (int) (systemTime / 1000);

        if(!timeSwitchUsed) {
            // Prime time moves the date to 20:15 on the same local day and keeps the seconds,
            // which the minute rounding below removes; for example 14:07:33 becomes 20:15:33 and
            // then 20:15:00.
            if (aSelection == 1) {
                final Calendar cal = BroadcastFactoryNG.getLocalCalendar();
                cal.setTimeInMillis(loadDate * 1000L);
                cal.set(Calendar.HOUR_OF_DAY, 20);
                cal.set(Calendar.MINUTE, 15);
                loadDate = (int) (cal.getTimeInMillis() / 1000L);
            } else if (aSelection == 2) {
                final Calendar cal = BroadcastFactoryNG.getLocalCalendar();
                cal.setTimeInMillis(loadDate * 1000L);
                cal.set(Calendar.HOUR_OF_DAY, 22);
                cal.set(Calendar.MINUTE, 0);
                loadDate = (int) (cal.getTimeInMillis() / 1000L);
            }
        }
        // Rounds down to a whole minute, for example 125 becomes 120.
        aDateUsed = loadDate - (loadDate % 60);


        // Old data is dropped when date, genre or channels differ. The scroll state is only reset
        // when the tab, genre or channels changed, so a new date on the same tab keeps the
        // position.
        if (bdata != null && (bdata.date != aDateUsed || bdata.genre != aGenreId || !Arrays.equals(bdata.inChannelIds, aChannels))) {
            if (!sameSelection || bdata.genre != aGenreId || !Arrays.equals(bdata.inChannelIds, aChannels)) {
                aScrollY = 0;
                aScrollYSet = 0;
                scrollPositionSet = 0;
            }
            // Unregisters before dropping the reference so the old data no longer calls back into
            // this activity.
            bdata.removeListener(this);
            bdata = null;
        }

        if (bdata == null) {

            AdsFactory.regenerate();


            // The user tab only loads once a non-zero date exists; otherwise bdata stays null and
            // updateEmpty shows the no-result view with empty text.
            if (aSelection < 3 || aDateUsed != 0) {
                if (aGenreId != 0) {
                    bdata = BroadcastDataNG.obtainProgramByGenre(aDateUsed, false, true, aGenreId, aChannels);
                } else {
                    bdata = BroadcastDataNG.obtainCurrentNext(aDateUsed, false, aChannels);
                }
                // Listener registration and the ad reset happen only when new data was actually
                // obtained.
                if (bdata != null) {
                    bdata.addListener(this);
                    clearAllAds();
                    pokeAdItems();
                    updateAds(SimpleAdTypes.TYPE_ONLY_PORTRAIT_TABLET, 64);
                }
            }
        }

        // On tablets without a genre the channel image divider is hidden and its shadow is shown.
        aRecyclerAdapter.setHideChannelImageDivider(AbstractApplication.isTabletApp(this) && aGenreId == 0);
        aRecyclerAdapter.setShowChannelImageShadow(AbstractApplication.isTabletApp(this) && aGenreId == 0);

        aRecyclerAdapter.setData(bdata);
        BroadcastFactoryNG.enqueue(bdata);
        updateEmpty();

        // onStop detaches the adapter, so each updateData passes the saved position and offset to
        // it and then reattaches it.
        aRecyclerAdapter.markInitialScrollToPosition(scrollPositionSet);
        aRecyclerAdapter.markInitialScroll(aScrollYSet);
        aRecyclerView.setAdapter(aRecyclerAdapter);

        // A tab change or a forced reload jumps to the top instead of keeping the restored
        // position.
        if (!sameSelection || force) {
            aRecyclerView.scrollToPosition(0);
        }

        trackPage();
    }

    @SuppressWarnings("deprecation")
    private void updateEmpty() {
        BroadcastDataNG bdata = aRecyclerAdapter.getData();

        if (bdata != null && (bdata.isLoading() || (bdata.rows != null && bdata.rows.length != 0))) {
            View wm = findViewById(R.id.watermark);
            if (wm != null) {
                wm.setVisibility(View.GONE);
            }
            View no = findViewById(R.id.subframe_no_result);
            if(no != null) {
                no.setVisibility(View.GONE);
            }
            aRecyclerView.setVisibility(View.VISIBLE);
        } else {
            View wm = findViewById(R.id.watermark);
            if (wm != null) {
                wm.setVisibility(View.VISIBLE);
            }
            View no = findViewById(R.id.subframe_no_result);
            if (no != null) {
                if (no instanceof TextView) {
                    if (aSelection == 3 && bdata == null) {
                        ((TextView) no).setText(null);
                    } else if (aGenreId != 0) {
                        ((TextView) no).setText("Für das Genre wurden keine passenden Sendungen in der aktuellen Senderkategorie gefunden.");
                    } else {
                        ((TextView) no).setText("Für die aktuelle Senderkategorie wurden keine passenden Sendungen gefunden.");
                    }
                }
                no.setVisibility(View.VISIBLE);
            }
            aRecyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public KlackViewEnum getCurrentKlackView() {
        return KlackViewEnum.klack;
    }

    @Override
    public void onShowKlackView(KlackViewEnum view) {

        // Selecting this view again clears the channel, group, time, time hint and genre extras,
        // so the following refresh falls back to the current time without a genre; other views are
        // handled by the superclass.
        if (view == KlackViewEnum.klack) {
            Intent it = getIntent();
            it.removeExtra("channel");
            it.removeExtra("channelgroup");
            it.removeExtra("time");

            // clean up all possible time hints
            it.removeExtra("timeUsed");
            it.removeExtra("timeHint");

            it.removeExtra("genre");

            scrollToTop();

            hideFloating();
            doRefresh();
        } else {
            super.onShowKlackView(view);
        }
    }

    /**
     * Posted so it runs after pending layout. It scrolls up by the larger of the measured offset
     * and the tracked offset plus 20 px, for example 300 and 250 give scrollBy(0, -320). Only
     * aScrollY is reset; the saved values stay as they are.
     */
    public void scrollToTop() {
        if (aRecyclerView != null) {
            aRecyclerView.post(new Runnable() {

                @Override
                public void run() {
                    int y = Math.max(aRecyclerView.computeVerticalScrollOffset(), aScrollY) + 20;
                    aRecyclerView.stopScroll();
                    aRecyclerView.scrollBy(0, -y);

                    aScrollY = 0;
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        KlackViewEnum openKlackView = null;
        if (intent != null) {
            int timeHint = intent.getIntExtra("timeHint", -1);
            // timeHint holds a Time ordinal and -1 means none; OtherDateTime and any other value
            // not listed map to -1, and no tab is marked.
            Time timeUsed = timeHint != -1 ? Time.values()[timeHint] : null;
            if (timeUsed != null) {
                switch (timeUsed) {
                    case Now:
                        timeHint = 0;
                        break;
                    case PrimeTime:
                        timeHint = 1;
                        break;
                    case NightTime:
                        timeHint = 2;
                        break;
                    case User:
                        timeHint = 3;
                        break;
                    default:
                        timeHint = -1;
                        break;
                }
                if (timeHint != -1) {
                    markTimeTab(timeHint);
                }
            }
            if (intent.getBooleanExtra("fromExtern", false)) {
                // An unusable "toOpenView" value is caught and leaves openKlackView null, so no
                // view is switched.
                try {
                    openKlackView = KlackViewEnum.values()[intent.getIntExtra("toOpenView", KlackViewEnum.klack.ordinal())];
                } catch (Throwable tr) {
                    tr.printStackTrace();
                    openKlackView = null;
                }
                String otherApp = null;
                // The external URL is only read when the subscription view is requested.
                if (openKlackView == KlackViewEnum.subscription && intent.hasExtra("url_from_extern")) {
                    otherApp = intent.getStringExtra("url_from_extern");
                }
                if (!TextUtils.isEmpty(otherApp)) {
                    trackCampaignData(otherApp, getString(de.lorvanix.base.R.string.tracking_tag_view_subscription));
                    try {
                        // Preferences opened with mode 0, which is Context.MODE_PRIVATE. otherApp
                        // is reused to hold the "extra_layer_id" query parameter, which is stored
                        // only if it is present and non-empty; a URL that fails to parse is only
                        // logged.
                        SharedPreferences prefs = getSharedPreferences("extra_preferences", 0);
                        otherApp = Uri.parse(otherApp).getQueryParameter("extra_layer_id");
                        if (!TextUtils.isEmpty(otherApp)) {
                            prefs.edit().putString("extra_layer_id", otherApp).apply();
                        }
                    } catch (Throwable tr) {
                        tr.printStackTrace();
                    }
                }
                // Removed after handling so a later refresh or a re-delivered intent does not
                // repeat the external launch.
                intent.removeExtra("toOpenView");
                intent.removeExtra("fromExtern");
                intent.removeExtra("url_from_extern");
            }
        }

        setIntent(intent);

        // Only a view other than this one causes a switch.
        if (openKlackView != null && openKlackView != KlackViewEnum.klack) {
            onShowKlackView(openKlackView);
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // reset counter
        aSlideCount = 0;
        updateAds(SimpleAdTypes.TYPE_ONLY_PORTRAIT_TABLET, 64);

        Intent intent = getIntent();

        // Consumed once, so only the refresh right after it was set reloads by force.
        final boolean forceReload = intent.getBooleanExtra("forceReload", false);
        intent.removeExtra("forceReload");

        boolean timeChangedOnDrag = intent.getBooleanExtra("timeChangedOnDrag", false);

        // reset and set current time button (drag time)
        if (timeChangedOnDrag) {
            setTimeBtnsForDrag();
        }

        final int timeHint = intent.getIntExtra("timeHint", -1);
        // Local Time value, separate from the int field aTime.
        Time aTime = Time.Now;
        if (timeHint != -1) {
            aTime = Time.values()[timeHint];
        }
        // "timeUsed" takes precedence over "time".
        int timeUsed = intent.getIntExtra("timeUsed", -1);
        if (timeUsed == -1) {
            timeUsed = intent.getIntExtra("time", -1);
        }
        // Without any time and with a hint other than User or OtherDateTime, the current minute is
        // stored as "timeUsed" and the hint is set to Now; for example 125 seconds becomes 120.
        if (timeUsed == -1 && !(aTime == Time.User || aTime == Time.OtherDateTime)) {
            int z = (int) (System.currentTimeMillis() / 1000L);
            z -= z % 60;
            intent.putExtra("timeUsed", z);
            aTime = Time.Now;
            intent.putExtra("timeHint", aTime.ordinal());
            timeUsed = z;
        }
        int selected = 0;
        // user selected time shown on the "other time" tab
        int userTime = 0;
        // Now, PrimeTime and NightTime pass 0 unless a drag was recorded, so updateData works from
        // the clock; User keeps the stored time and shows it on the Time3 tab. OtherDateTime and
        // any other hint keep tab 0 with timeUsed unchanged.
        switch (aTime) {
            case Now: {
                // go to drag date
                timeUsed = timeChangedOnDrag ? timeUsed : 0;
                break;
            }
            case PrimeTime: {
                selected = 1;
                // go to drag date
                timeUsed = timeChangedOnDrag ? timeUsed : 0;
                break;
            }
            case NightTime: {
                selected = 2;
                // go to drag date
                timeUsed = timeChangedOnDrag ? timeUsed : 0;
                break;
            }
            case User: {
                selected = 3;
                userTime = timeUsed;
                break;
            }
        }

        // With a genre the top bar shows a back button and the genre marker instead of the logo.
        setTopLogoEnabled(!intent.hasExtra("genre"));
        setTopBackEnabled(intent.hasExtra("genre"));

        View genre = findViewById(R.id.marker_genre);
        if (genre != null) {
            genre.setVisibility(intent.hasExtra("genre") ? View.VISIBLE : View.GONE);
        }

        Genre genreModel = null;
        if (intent.hasExtra("genre")) {
            genreModel = getSession().getGenre(intent.getIntExtra("genre", -1));
            if (genreModel != null) {
                // Genre names containing "Spielfilme" are shown as "Filme".
                String topTitle = genreModel.getNameClean();
                if (topTitle.contains("Spielfilme")) {
                    topTitle = "Filme";
                }
                topTitle = Helper.selectNotNull(null, topTitle);
                setTopTitle(topTitle);
            }
        } else {
            setTopTitle(null);
        }

        // Empty or missing groups fall back to ALL_MAIN, so a non-null group reaches updateData.
        ChannelGroup channelGroup = getCurrentChannelGroup();
        if (channelGroup == null || channelGroup.getChannels() == null || channelGroup.getChannels().length == 0) {
            channelGroup = ChannelGroup.ALL_MAIN;
        }
        setColumnCountOnViews(genreModel != null ? genreModel.getId() : 0);

        updateData(genreModel != null ? genreModel.getId() : 0, channelGroup != null ? channelGroup.getId() : 0, timeUsed, selected, forceReload);

        View nav = getNavigationTop();
        if (nav != null) {
            // The Time3 tab shows the formatted user time, or "Andere Zeit" when no user time was
            // chosen.
            View v = nav.findViewWithTag("Time3");
            ITextView t = ViewUtil.findViewByClass(v, ITextView.class);
            if (t != null) {
                if (userTime != 0) {
                    t.setText(CalendarUtil.formatDaySelection(this, userTime, aTime));
                } else {
                    t.setText("Andere Zeit");
                }
            }
        }

        // The page is tracked here only when no "tabletDetailId" extra is present.
        long mId = intent.getLongExtra("tabletDetailId", Long.MIN_VALUE);
        if (mId == Long.MIN_VALUE) {
            trackPage();
        }

        // Dragging the time is allowed only when no genre is shown.
        if (aRecyclerAdapter != null)
            aRecyclerAdapter.setAllowDrag(!(genreModel != null && genreModel.getId() != 0));
    }

    /**
     * Single column when the resource asks for it or when a genre is shown, the same rule
     * setupLayout applies.
     */
    private void setColumnCountOnViews(int genreId) {
        if (aRecyclerAdapter != null)
            aRecyclerAdapter.setSingleColumn(getResources().getBoolean(de.lorvanix.base.R.bool.bc_list_singleColumn) || genreId != 0);
    }

    @Override
    protected boolean onInterceptBackPressed() {
        Intent intent = getIntent();
        if (intent.hasExtra("genre") && getIntent() != null && getIntent().hasExtra("extraTaskStart")) {
            if (getCurrentKlackView() == KlackViewEnum.klack) {
                intent.removeExtra("genre");
                doRefresh();
                return true;
            }
        }
        return false;
    }

    /**
     * With reset false it returns at once. With reset true it works out a start time for the
     * current hint: today at 20:15 or 22:00 with seconds cleared, the "time" extra for User, or
     * the current time.
     */
    private void timeSelect(boolean reset) {
        if (!reset) {
            if (getIntent().getIntExtra("timeHint", -1) == Time.User.ordinal()) {
                return;
            } else {
                // TODO: Reset selection to tab/where "user" came from
                return;
            }
        }
        final long tStart;

        final int timeHint = getIntent().getIntExtra("timeHint", -1);
        if (timeHint == Time.PrimeTime.ordinal()) {
            final Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 20);
            cal.set(Calendar.MINUTE, 15);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            tStart = cal.getTimeInMillis();
            // TODO: Set selection to prime
        } else if (timeHint == Time.NightTime.ordinal()) {
            final Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 22);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            tStart = cal.getTimeInMillis();
            // TODO: Set selection to night
        } else if (timeHint == Time.User.ordinal()) {
            tStart = getIntent().getIntExtra("time", -1);
            // TODO: Reset selection to changed time
        } else {
            tStart = System.currentTimeMillis();
            // TODO: Reset selection to tab/where "user" came from
        }

    }

    /**
     * Tags Time0 to Time2 pick Now, PrimeTime and NightTime through the Time overload of
     * onTimeSelected; Time3 goes to timeSelect(true).
     */
    public void onProgramTimeSelectClicked(View view) {
        Object tag = view.getTag();
        if (tag != null) {
            if ("Time0".equals(tag)) {
                onTimeSelected(Time.Now);
            } else if ("Time1".equals(tag)) {
                onTimeSelected(Time.PrimeTime);
            } else if ("Time2".equals(tag)) {
                onTimeSelected(Time.NightTime);
            } else if ("Time3".equals(tag)) {
                timeSelect(true);
            }
        }
    }

    /**
     * Selects the tab whose tag is Time plus id and deselects the other three; missing tabs are
     * skipped, and an id outside 0 to 3 deselects all of them.
     */
    private void markTimeTab(int id) {
        View nav = getNavigationTop();
        if (nav != null) {
            View v = nav.findViewWithTag("Time0");
            if (v != null) {
                v.setSelected(id == 0);
            }
            v = nav.findViewWithTag("Time1");
            if (v != null) {
                v.setSelected(id == 1);
            }
            v = nav.findViewWithTag("Time2");
            if (v != null) {
                v.setSelected(id == 2);
            }
            v = nav.findViewWithTag("Time3");
            if (v != null) {
                v.setSelected(id == 3);
            }
        }
    }

    @Override
    public void onGenreSelected(Genre genre) {
        // Scrolls up before the superclass handles the selection so the new list starts at the
        // top; the same happens for channel groups below.
        scrollToTop();
        super.onGenreSelected(genre);
    }

    @Override
    public void onChannelGroupSelected(ChannelGroup channelGroup) {
        scrollToTop();
        super.onChannelGroupSelected(channelGroup);
    }

    @Override
    public void onBroadcastDataStart(BroadcastDataNG bdata) {

    }

    @Override
    public void onBroadcastDataFailed(BroadcastDataNG bdata, String url, int errorCode) {
        updateEmpty();
        NetworkDownActivity.startActivityIfDown(this);
    }

    @Override
    public void onBroadcastDataUpdate(BroadcastDataNG bdata) { }

    @Override
    public void onBroadcastDataDone(BroadcastDataNG bdata) {
        updateEmpty();
    }

    @Override
    public void pokeAdItems() {}

    @Override
    public void dispatchAdjustBroadcastDataForTime(int secOld, int secNew) {
        if(aRecyclerView != null && aRecyclerView.getChildCount() > 0) {
            int childCount = aRecyclerView.getChildCount();
            for(int i = 0; i < childCount; i++) {
                View v = aRecyclerView.getChildAt(i);
                if(v == null)
                    continue;
                BroadcastListRowView listRowView = (BroadcastListRowView) v.findViewById(R.id.item_container);
                if(listRowView != null) {
                    listRowView.remoteAdjustBroadcastDataForTime(secOld, secNew);
                }
            }
        }
    }

    @Override
    public void updateDataOnAdapter(int newDateSelected) {
        BroadcastDataNG bdata = aRecyclerAdapter.getData();
        boolean timeChanged = false;

        if (bdata != null) {
            if (bdata.date != newDateSelected) {
                bdata.removeListener(this);
                bdata = null;
            }
        }

        // Same rule as updateData: the user tab needs a non-zero date. Here the date is stored
        // without rounding.
        if (bdata == null && (aSelection < 3 || newDateSelected != 0)) {
            aDateUsed = newDateSelected;
            if (aGenreId != 0) {
                bdata = BroadcastDataNG.obtainProgramByGenre(newDateSelected, false, true, aGenreId, aChannels);
            } else {
                bdata = BroadcastDataNG.obtainCurrentNext(newDateSelected, false, aChannels);
                AbstractApplication.trackEvent(this, "BroadcastList", "Slide", "", -1);
                // Counts only current/next slides; on the third one ad slot 1 is cleared, the page
                // is tracked and the count restarts at 0.
                aSlideCount++;
                if (aSlideCount == 3) {
                    clearAds(1);
                    pokeAdItems();
                    trackPage();
                    aSlideCount = 0;
                }
            }
            if (bdata != null) {
                bdata.addListener(this);
            }
        }

        aRecyclerAdapter.setData(bdata);
        BroadcastFactoryNG.enqueue(bdata);

        //broad cast data has now day and timebutton may has been changed
        final int timeHint = getIntent().getIntExtra("timeHint", -1);
        // Starts from the current local date and time, then moves to the tab's nominal time of
        // that day before comparing in seconds.
        Calendar calendar = Calendar.getInstance();
            if (timeHint == Time.User.ordinal()) {
                if (aTime != newDateSelected) {
                    timeChanged = true;
                }
            } else if (timeHint == Time.PrimeTime.ordinal()) {
                calendar.set(Calendar.HOUR_OF_DAY, 20);
                calendar.set(Calendar.MINUTE, 15);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                if (calendar.getTimeInMillis() / 1000 != newDateSelected) {
                    setTimeBtn("PrimeTime", false);
                    timeChanged = true;
                }
            } else if (timeHint == Time.NightTime.ordinal()) {
                calendar.set(Calendar.HOUR_OF_DAY, 22);
                calendar.set(Calendar.MINUTE, 0);
                if (calendar.getTimeInMillis() / 1000 != newDateSelected) {
                    setTimeBtn("NightTime", false);
                    timeChanged = true;
                }
            } else if (timeHint == Time.Now.ordinal()) {
                // Compared to the exact current second, so nearly any drag counts as a change for
                // Now.
                if (System.currentTimeMillis() / 1000 != newDateSelected) {
                    setTimeBtn("Now", false);
                    timeChanged = true;
                }
            }

        // For the Now, PrimeTime and NightTime tabs onRefresh passes 0 unless a drag was recorded,
        // so aTime is 0 and any non-zero date counts as a change here.
        if (aTime != newDateSelected) {
            timeChanged = true;
        }

        if (timeChanged) {
            // Read by onRefresh and updateData to load this exact time and to deselect the fixed
            // time buttons.
            getIntent().putExtra("timeChangedOnDrag", true);
            getIntent().putExtra("timeUsed", newDateSelected);
        }

    }

    /**
     * Deselects the three fixed time buttons; the user time tab is left as it is.
     */
    private void setTimeBtnsForDrag() {
        setTimeBtn("NightTime", false);
        setTimeBtn("PrimeTime", false);
        setTimeBtn("Now", false);
    }

    /**
     * Searches only the direct children of time_frame, where tags are Time names, unlike the Time0
     * to Time3 tags used by markTimeTab, and changes the first match only.
     */
    private void setTimeBtn(String tag, boolean select) {
        View navigationTop = findViewById(R.id.time_frame);
        if (navigationTop instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) navigationTop;
            if (container.getChildCount() > 0) {
                int childCount = container.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View v = container.getChildAt(i);
                    if (v != null && (v.getTag() != null && v.getTag().equals(tag))) {
                        v.setSelected(select);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void updateDataOnAdapterDelayed(int newDateSelected) {
        aNewDragTimeOnAdapter = newDateSelected;
    }

    @Override
    public void sendRemoteDragFinished() {
        // Applies the recorded time 500 ms later on the main thread and clears it at once, so a
        // second finish callback does not schedule it again.
        if (aNewDragTimeOnAdapter > -1) {
            final int newTimeValue = aNewDragTimeOnAdapter;
            Handler handler = new Handler(getMainLooper());
            Runnable timer = new Runnable() {

                @Override
                public void run() {
                    updateDataOnAdapter(newTimeValue);
                }
            };
            handler.postDelayed(timer, 500);

            aNewDragTimeOnAdapter = -1;
        }
    }

    @Override
    public int getCurrentGenreId() {
        return aGenreId;
    }

    @Override
    public void onTimeSelected(final View view) {

        final Intent intent = getIntent();

        if (intent.getBooleanExtra("timeChangedOnDrag", false)) {
            getIntent().removeExtra("timeChangedOnDrag");
            getIntent().putExtra("forceReload", true);
        } else {
            Object e = view.getTag();
            if (e instanceof String) {
                try {
                    Time t = Time.valueOf((String) e);
                    View nav = getNavigationTop();
                    if (nav != null) {
                        View v = nav.findViewWithTag(Time.Now.name());
                        if (v != null) {
                            v.setSelected(t == Time.Now);
                        }
                        v = nav.findViewWithTag(Time.PrimeTime.name());
                        if (v != null) {
                            v.setSelected(t == Time.PrimeTime);
                        }
                        v = nav.findViewWithTag(Time.NightTime.name());
                        if (v != null) {
                            v.setSelected(t == Time.NightTime);
                        }
                        v = nav.findViewWithTag(Time.OtherDateTime.name());
                        if (v != null) {
                            v.setSelected(t == Time.OtherDateTime);
                        }
                    }
                } catch (Throwable tr) {

                }
            }
        }
        Handler handler = new Handler(getMainLooper());
        Runnable timer = new Runnable() {
            @Override
            public void run() {
                ProgramActivity.super.onTimeSelected(view);
            }
        };
        handler.postDelayed(timer, 20);
    }

    @Override
    public List<String> getAdKeywords() {
        List<String> keywords = new ArrayList<String>();
        keywords.add("page");
        keywords.add("program");
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("genre")) {
            Genre genre = getSession().getGenre(intent.getIntExtra("genre", -1));
            if (genre != null) {
                String name = genre.getNameClean();
                if (name.contains("Spielfilme")) {
                    name = "Filme";
                } else {
                    name = Helper.selectNotNull(null, name);
                }
                keywords.add("category");
                keywords.add(name);
            }
        }
        return keywords;
    }

    @Override
    protected void onStop() {
        if(aRecyclerView != null)
            aRecyclerView.setAdapter(null);
        super.onStop();
    }

    /**
     * Builds "Sendergruppe/<group>/Genre/<genre>" with fallbacks. Without group or genre and
     * aDateUsed 120, the page is "Programm/Sendergruppe/Alle Sender/Genre/Alle Genre" and the
     * screen is "Sendergruppe/Alle Sender/Genre/Alle Genre/120".
     */
    private void trackPage() {
        StringBuilder b = new StringBuilder();
        b.append("Sendergruppe").append('/');
        ChannelGroup group = getCurrentChannelGroup();
        if (group != null) {
            // Falls back to the numeric group id when the group has no clean name.
            b.append(group.getNameClean() != null ? group.getNameClean() : group.getId());
        } else {
            b.append("Alle Sender");
        }
        b.append('/').append("Genre").append('/');
        Genre genre = Session.getGenreById(getCurrentGenreId());
        String genreName = genre == null ? null : genre.getNameClean();
        if (genreName != null && genreName.length() > 0) {
            if (genreName != null && genreName.contains("Spielfilme")) {
                genreName = "Filme";
            }
            b.append(genreName);
        } else {
            b.append("Alle Genre");
        }
        if (b.length() > 0) {

            String pageName = b.toString();
            String screenName = pageName + '/' + aDateUsed;
            pageName = "Programm" + '/' + pageName;
            trackPageView(pageName, screenName);
        }
    }

    @Override
    protected void setupStickyBanner() {
        super.setupStickyBanner();
        // Adds the list to the sticky footer ad container when there is one.
        if (stickyFooterAdContainer != null) {
            stickyFooterAdContainer.addDelegateView(aRecyclerView);
        }
    }
}
