/*
 * Shows a single-column list of broadcast search results and the search field used to start a new
 * search. setupLayout wires the field, the submit button, scroll tracking and the adapter.
 * onRefresh reads the term from the intent extra "searchAll" and the channel group from
 * "searchChannelGroup". It then either reuses aData, when term and channel ids match, or obtains,
 * enqueues and listens to a new search. onActivitySearchSubmit checks the typed term, rewrites
 * those extras and calls doRefresh. The data callbacks and onRefresh share one completion check
 * that switches the empty-result panel and watermark, and scrollPositionSet carries the list
 * position across refreshes that reuse data.
 */
package de.evlator.hoerzu.app;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.lorvanix.base.ui.BroadcastListRecyclerAdapter;
import de.lorvanix.hoerzu.R;
import de.evlator.ads.AdsFactory;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.NetworkDownActivity;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.hoerzu.model.session.Session;
import de.evlator.ui.EditText;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.ui.util.TextWatcherAdapter;
import de.evlator.util.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchResultActivity extends AdDistributorActivity implements IBroadcastDataNGListener {

    /**
     * Detached from its adapter in onStop; onRefresh reattaches aAdapter when the current adapter
     * differs from it.
     */
    RecyclerView aRecyclerView;
    BroadcastListRecyclerAdapter aAdapter;

    /**
     * Current search query and its rows; this activity is registered as its listener and it is
     * handed to aAdapter, and onRefresh replaces it when the term or channel ids change.
     */
    BroadcastDataNG aData;

	/**
	 * Index of the first completely visible item, recorded each time scrolling stops; reset to 0
	 * for a new query and applied in onRefresh only when the existing data is reused.
	 */
	int scrollPositionSet = 0;

    @Override
    protected void onStop() {
        // Clearing the adapter here is matched by the adapter comparison in onRefresh, which
        // restores it when the activity comes back.
        if (null != aRecyclerView) {
            aRecyclerView.setAdapter(null);
        }
        super.onStop();
    }

    @Override
    protected void setupLayout() {
        super.setupLayout();
        setupLayout(R.layout.navigation_top_default, R.layout.navigation_top_search_result, -1, -1, -1, R.layout.mainframe_search_result_ng);
        // The ad0 slot stays only in the tablet app; on phones it is removed from layout with
        // GONE.
        View ad0 = findViewById(R.id.ad0);
        if (null != ad0 && !AbstractApplication.isTabletApp(this)) {
            ad0.setVisibility(View.GONE);
        }
        setNavigationItemSelected(KlackViewEnum.search, true, true);
        setTopLogoEnabled(false);
        setTopBackEnabled(true);

        // clear hint on click if none existing
        View search = findViewById(R.id.activity_search);
        if (null != search) {
            search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicking the field shows the cursor and drops the hint; afterTextChanged
                    // puts the hint back once the text length returns to 0.
                    if (view instanceof EditText) {
                        EditText editText = (EditText) view;
                        editText.setCursorVisible(true);
                        editText.setHint(null);
                    }
                }
            });

            if (search instanceof EditText) {
                ((EditText) search).addTextChangedListener(new TextWatcherAdapter() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                        super.beforeTextChanged(s, start, count, after);
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {
                        super.onTextChanged(s, start, before, count);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        super.afterTextChanged(s);
                        if (s.length() == 0) {
                            ((EditText) search).setHint(R.string.hint_activity_search);
                        }
                    }
                });
            }

            // request focus only if no search term is pending
            Intent intent = getIntent();
            // A pending "searchAll" extra means onRefresh will run that query, so the field takes
            // focus only when no term is pending.
            if (null != intent && !intent.hasExtra("searchAll")) {
                search.requestFocus();
            }
        }

        View btn_search = findViewById(R.id.btn_activity_search);
        if (null != btn_search) {
            btn_search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActivitySearchSubmit(v);
                }
            });
        }

        // setup card list
        aRecyclerView = findViewById(R.id.recyclerView);

        aRecyclerView.addItemDecoration(new BroadcastListRecyclerAdapter.ItemDecoration());

        // With a cache size of 0, views scrolled off screen go straight to the recycled pool
        // instead of being kept bound.
        aRecyclerView.setItemViewCacheSize(0);
        aRecyclerView.setHasFixedSize(true);
        aRecyclerView.setItemAnimator(null);

        // positions must persist
        aRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // now track scroll position
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                        scrollPositionSet = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                    } else {
                        scrollPositionSet = 0; // safety measurement
                    }
                }
            }
        });

        // setup adapters
        aAdapter = new BroadcastListRecyclerAdapter(this, 2);
        aAdapter.setSingleColumn(true);
        aAdapter.setShowHeaders(true);
        aAdapter.setOnBroadcastClickListener(new OnBroadcastClickListener() {
            @Override
            public boolean onBroadcastClicked(long itemId, BroadcastDataNG dataNG, View view) {
                // A click delegates to onShowDetails with the item id and its data; long clicks
                // return false, so they are not consumed.
                return onShowDetails(itemId, -1, null, dataNG);
            }

            @Override
            public boolean onBroadcastLongClicked(long itemId, BroadcastDataNG dataNG, View view) {
                return false;
            }
        });
        aRecyclerView.setAdapter(aAdapter);
    }

    @Override
    public KlackViewEnum getCurrentKlackView() {
        return KlackViewEnum.search;
    }

    @Override
    public void pokeAdItems() {
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        // restore adapter?
        if (aRecyclerView != null) {
            RecyclerView.Adapter adapter = aRecyclerView.getAdapter();
            // Reattaches the adapter that onStop cleared, keeping the same adapter and its data.
            if (adapter != aAdapter) {
                aRecyclerView.setAdapter(aAdapter);
            }
        }

        updateAds(SimpleAdTypes.TYPE_ONLY_PORTRAIT_TABLET, 64);

        setEmptyResult(false);

        View watermark = findViewById(R.id.watermark);
        if (null != watermark) {
			// The watermark is hidden once the data is complete (rowCount equals done) or done is
			// 0; e.g. rowCount 3 and done 1 keeps it visible, and with no data yet it is visible.
			watermark.setVisibility((aData != null && (aData.rowCount == aData.done || aData.done == 0)) ? View.GONE : View.VISIBLE);
        }

        Session session = getSession();

        // create program data query
        int serverTime = (int) (System.currentTimeMillis() / 1000);
        String searchTitle = null;
        String searchDescription = null;
        String searchAll = null;

        // all or manual search
        Intent intent = getIntent();
        if (intent.hasExtra("searchAll")) {
            // Without the extra, searchAll stays null and is compared as null against the reused
            // data below.
            searchAll = Helper.mangleSearchString(intent.getStringExtra("searchAll"), false);
            setTopTitle("Suchergebnisse");
        } else {
            setTopTitle("Suchergebnisse");
        }

        // restrict to current channel group ?
        int channelGroupId = intent.getIntExtra("searchChannelGroup", 0);

        // first try to return to list
        ChannelGroup channelGroup = session.getCurrentChannelGroup(channelGroupId);
        // When the stored id yields no group, the session's default group supplies the channel
        // ids.
        if (channelGroup == null) {
            channelGroup = session.getCurrentDefaultChannelGroup();
        }

        boolean obtain = true;

        // reuse existing search data only for a matching search query
        if (aData != null && (aData.type == BroadcastDataNG.TYPE_BROADCAST_SEARCH || aData.type == BroadcastDataNG.TYPE_BROADCAST_LIST)) {
            // A new query is needed when the term or the channel ids changed.
            obtain = !TextUtils.equals(aData.searchAll, searchAll) ||
                    !Arrays.equals(aData.inChannelIds, channelGroup.getChannels());
        }

        boolean historyLoad = false;

        if (aData != null && !obtain) {
            // Marks that the existing rows are shown again, so the saved scroll position is
            // restored below.
            historyLoad = true;

            // check if query data is complete and filter results
            if (aData != null && (aData.rowCount == aData.done || aData.done == 0)) {
                // Complete data with zero rows shows the empty result; incomplete data keeps the
                // state set by setEmptyResult(false) above, and the listener callbacks decide
                // later.
                if (aData.rows.length == 0) {
                    setEmptyResult(true);
                } else {
                    setEmptyResult(false);
                }
            }
        } else {
            if (aData != null) {
                // The old query is taken out of the factory and this listener detached before the
                // reference is dropped, so its callbacks no longer reach this activity.
                BroadcastFactoryNG.remove(aData);
                aData.removeListener(this);
                aData = null;
            }

            // A new result list starts at the top, so the old position is discarded.
            scrollPositionSet = 0;

            aData = BroadcastDataNG.obtainProgramBySearch(serverTime, false, true, null, searchTitle, searchDescription, searchAll, channelGroup.getChannels());
            // obtainProgramBySearch may return null; then nothing is enqueued, but the adapter
            // still receives the null data.
            if (aData != null) {
                BroadcastFactoryNG.enqueue(aData);
                aData.addListener(this);
            }
            aAdapter.setData(aData);

            // Ads are regenerated only for a new query, not when reusing data.
            AdsFactory.regenerate();
        }

        // position to last saved
        if (null != aRecyclerView) {
            // Scrolling happens only for reused data, where scrollPositionSet still refers to the
            // same rows.
            if (historyLoad) {
                aRecyclerView.scrollToPosition(scrollPositionSet);
            }
        }

        // tracking
        trackPageView("Suchergebnis/", null);
    }

    /**
     * The no-result panel appears only when a term was actually searched; the watermark is shown
     * in either case.
     */
    private void onEmptyResult() {
        Intent intent = getIntent();

        boolean showNoResult = intent != null && intent.hasExtra("searchAll");

        View no_result = findViewById(R.id.subframe_no_result);
        if (null != no_result) {
            no_result.setVisibility(showNoResult ? View.VISIBLE : View.GONE);
        }

        // watermark
        View watermark = findViewById(R.id.watermark);
        if (null != watermark) {
            watermark.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both views are looked up on each call and null-checked, so a layout lacking either still
     * works.
     */
    private void setEmptyResult(boolean isEmptyResult) {
        if (isEmptyResult) {
            onEmptyResult();
        } else {
            View watermark = findViewById(R.id.watermark);
            if (null != watermark) {
                watermark.setVisibility(View.GONE);
            }
            View no_result = findViewById(R.id.subframe_no_result);
            if (null != no_result) {
                no_result.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Removes every search extra, including ones onRefresh does not read, so the next submit
     * starts from a clean intent.
     */
    private void onReset() {
        Intent intent = getIntent();
        intent.removeExtra("searchAll");
        intent.removeExtra("searchTitle");
        intent.removeExtra("searchDescription");
        intent.removeExtra("searchActor");
        intent.removeExtra("searchChannelGroup");
    }

    public void onActivitySearchSubmit(View v) {
        View search = findViewById(R.id.activity_search);
        if (search instanceof TextView) {
            Intent intent = getIntent();
            TextView textView = (TextView) search;
            String searchAll = Helper.mangleSearchString(textView.getText().toString(), false);
            if (searchAll != null) {
                // at least two characters besides wildcards and blanks
                if (searchAll.length() - Helper.countCharIn(searchAll, '*') - Helper.countCharIn(searchAll, ' ') < 2) {
                    Toast.makeText(this, "Suchfeld muss mindestens zwei Zeichen beinhalten.", Toast.LENGTH_LONG).show();
                    return;
                }
                onReset();
                if (searchAll.length() > 0) {
                    intent.putExtra("searchAll", searchAll);
                }
                // Keyboard is hidden and the field emptied before the refresh, and the hint is
                // restored for the next entry.
                SoftInputUtil.hideSoftKeyboardRecursive(search);
                textView.setText("");
                // store channel group
                intent.putExtra("searchChannelGroup", getCurrentChannelGroup().getId());
                if (search instanceof EditText) {
                    ((EditText) search).setCursorVisible(false);
                    ((EditText) search).setHint(getString(R.string.hint_activity_search));
                }
                doRefresh();
            } else {
                Toast.makeText(this, "Suchfeld muss mindestens zwei Zeichen beinhalten.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCurtainClicked(View v) {
        super.onCurtainClicked(v);
        View search = findViewById(R.id.activity_search);
        SoftInputUtil.hideSoftKeyboardRecursive(search);
    }

    @Override
    public void onBroadcastDataStart(BroadcastDataNG data) {
    }

    @Override
    public void onBroadcastDataFailed(BroadcastDataNG data, String url, int responseCode) {
        // Callbacks for data other than the current aData leave the panels untouched.
        if (data == aData) {

            // check if query data is complete and filter results
            if (data.rowCount == data.done || data.done == 0) {
                if (data.rows.length == 0) {
                    setEmptyResult(true);
                } else {
                    setEmptyResult(false);
                }
            }
        }

        // Runs for every failure, whether or not it belongs to the current query.
        NetworkDownActivity.startActivityIfDown(this);
    }

    @Override
    public void onBroadcastDataUpdate(BroadcastDataNG data) {
    }

    @Override
    public void onBroadcastDataDone(BroadcastDataNG data) {
        // Same completion rule as in onRefresh: complete or never-started data with zero rows
        // shows the empty result.
        if (data == aData) {

            // check if query data is complete and filter results
            if (data.rowCount == data.done || data.done == 0) {
                if (data.rows.length == 0) {
                    setEmptyResult(true);
                } else {
                    setEmptyResult(false);
                }
            }
        }
    }

    @Override
    public List<String> getAdKeywords() {
        // A fresh list is built on each call, so callers may modify it.
        ArrayList<String> result = new ArrayList<>();
        result.add("page");
        result.add("search");
        return result;
    }


	@Override
    protected void setupStickyBanner() {
        super.setupStickyBanner();

        // The list is registered with the sticky footer only when that container exists after the
        // base setup.
        if (stickyFooterAdContainer != null) {
            stickyFooterAdContainer.addDelegateView(aRecyclerView);
        }
    }
}
