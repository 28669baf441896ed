/*
 * Shows the user's remembered broadcasts as a single-column list with headers and delete views,
 * and lets a long press remove one after a confirmation dialog. onRefresh obtains the current
 * remember data and compares its type and ids with the data on screen. It swaps in and enqueues
 * the new data only when they differ; otherwise it restores the scroll position that the
 * idle-scroll listener recorded. A long press finds the broadcast in the row data, computes its
 * height relative to the root container and opens a dialog placed there. Confirming sends a
 * DontRemember watch request, and its success or failure callback refreshes the list. onResume
 * opens details for an alarm broadcast id carried by the intent, and onStop detaches the adapter,
 * which onRefresh reattaches.
 */
package de.evlator.hoerzu.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.lorvanix.base.ui.BroadcastListRecyclerAdapter;
import de.lorvanix.hoerzu.R;
import de.evlator.ads.AdsFactory;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.ui.dialog.PopupDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Showing "TV-Planer".
 */
public class TVPlanerActivity extends AdDistributorActivity implements SessionHandler.WatchItemListener {

    BroadcastListRecyclerAdapter aAdapter;
    /**
     * Data currently bound to the adapter. onRefresh compares it with freshly obtained data and
     * hands the old instance to BroadcastFactoryNG.remove when it is replaced.
     */
    BroadcastDataNG aData;
    RecyclerView aRecyclerView;
    /**
     * Index of the first fully visible row, recorded each time scrolling comes to rest and
     * reapplied by onRefresh while the data is unchanged. It is reset to 0 when the data changes
     * or the layout manager is not a LinearLayoutManager.
     */
    int scrollPositionSet = 0;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // call the super implementation
        super.onCreate(savedInstanceState);

        // handle the calling intent
        onNewIntent(getIntent());
    }

    /**
     * Initializes/ reinitializes the layout.
     */
    @Override
    protected void setupLayout() {
        // setup
        super.setupLayout();

        // Inflates the top navigation and the TV planer frame; the findViewById calls below look
        // for views in this layout.
        setupLayout(R.layout.navigation_top_default, -1, -1, -1, -1, R.layout.mainframe_tvplaner_ng);

        // disable ad0 on phones
        View view = findViewById(R.id.ad0);
        // The ad0 slot is hidden on phones and left as laid out on tablets; the null check covers
        // layouts without that view.
        if (view != null) {
            if (!AbstractApplication.isTabletApp(this)) {
                view.setVisibility(View.GONE);
            }
        }

        // mark self as selected navigation item
        setNavigationItemSelected(KlackViewEnum.tvplaner, true, true);

        // adjust navigation
        adjustNavTop();


        // setup RecyclerView
        aRecyclerView = findViewById(R.id.recyclerView);
        aRecyclerView.addItemDecoration(new BroadcastListRecyclerAdapter.ItemDecoration());
        // With no cache of detached views and no item animator, rows scrolled back into view are
        // rebound from the adapter, and data changes apply without animation.
        aRecyclerView.setItemViewCacheSize(0);
        aRecyclerView.setHasFixedSize(true);
        aRecyclerView.setItemAnimator(null);
        aRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        // The position is recorded only when scrolling stops, so positions passed
                        // during a fling do not overwrite it.
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if(recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                                scrollPositionSet = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                            } else {
                                scrollPositionSet = 0;
                            }
                        }
                    }
                });

        aAdapter = new BroadcastListRecyclerAdapter(this, 4);

        aAdapter.setSingleColumn(true);
        aAdapter.setShowHeaders(true);
        aAdapter.setShowDeleteView(true);
        // A long press resolves the broadcast and asks for removal; a plain click opens its
        // details.
        aAdapter.setOnBroadcastClickListener(new OnBroadcastClickListener() {
            @Override
            public boolean onBroadcastLongClicked(long broadcastId, BroadcastDataNG broadcastData, View broadcastMaster) {
                BroadcastNG broadcast = null;

                // The click reports only an id, so the broadcast object is looked up. For each row
                // i, the broadcast at index rowPositions[i] of that row's channel is checked, and
                // the first one with a matching id wins. Null channels, null or too short
                // broadcast arrays and null entries are skipped.
                if (broadcastData != null && broadcastData.rows != null && broadcastData.rows.length > 0) {
                    for (int i = 0, c = broadcastData.rows.length; i < c; ++i) {
                        BroadcastChannelNG channel = broadcastData.rows[i];

                        if (channel != null && channel.broadcasts != null
                                && channel.broadcasts.length > broadcastData.rowPositions[i]
                                && channel.broadcasts[broadcastData.rowPositions[i]] != null
                                && channel.broadcasts[broadcastData.rowPositions[i]].id == broadcastId) {
                            // this is the broadcast
                            broadcast = channel.broadcasts[broadcastData.rowPositions[i]];

                            break;
                        }
                    }
                }

                // Returning true consumes the long press; false is returned when no matching
                // broadcast was found.
                if (broadcast != null) {
                    // find top of the clicked thing
                    int top = -1;

                    // top stays -1 when no view is given. Otherwise it is the view's screen y
                    // minus the screen y of the nearest ancestor with id root. Example: a view at
                    // screen y 900 inside a root at y 150 gives top 750.
                    if (broadcastMaster != null) {
                        int[] xy = new int[2];
                        broadcastMaster.getLocationOnScreen(xy);
                        top = xy[1];

                        // get offset (again for tablet)
                        int topOff = 0;
                        View container = (broadcastMaster.getParent() != null) ? ((View)broadcastMaster.getParent()) : null;

                        // Walks up the parent chain until the root id is found. If the chain ends
                        // first, or a parent is not a View and the cast throws, container becomes
                        // null and topOff stays 0, leaving top in screen coordinates.
                        while (container != null && container.getId() != R.id.root) {
                            try {
                                container = (View)container.getParent();
                            } catch (Throwable t) {
                                t.printStackTrace();
                                container = null;
                            }
                        }

                        if (container != null) {
                            int[] cxy = new int[2];
                            container.getLocationOnScreen(cxy);
                            topOff = cxy[1];
                        }

                        top -= topOff;
                    }

                    TVPlanerActivity.this.onBroadcastDontRemember(broadcast, top);

                    return true;
                }

                return false;
            }
            @Override
            public boolean onBroadcastClicked(long broadcastId, BroadcastDataNG broadcastData, View broadcastMaster) {
                // Plain clicks open details. The time and user-agent arguments, which onResume
                // fills from the alarm intent, are -1 and null here, and the row data is passed
                // along.
                return onShowDetails(broadcastId, -1,
                        null, broadcastData);
            }
        });

        // set adapter
        aRecyclerView.setAdapter(aAdapter);
    }

    /**
     * Handles incoming {@link Intent}s.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // onCreate routes the launching intent through here too. The data URI is cleared before
        // the intent becomes current, so onResume and onRefresh read its extras through getIntent.
        super.onNewIntent(intent);

        intent.setData(null);
        setIntent(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        // check for a broadcast id to display
        Intent intent = getIntent();

        if (intent != null) {
            // An alarm launch carries alarmBroadcastId; -1 means none was given.
            long broadcastId = intent.getLongExtra("alarmBroadcastId", -1L);

            if (broadcastId != -1L) {
                // While a session refresh, app-data refresh or restart is pending, the extra is
                // kept and only the data is cleared, so a later onResume can still show it.
                // Otherwise the extra is removed before showing, so the details open once.
                if (getSessionHandler().isSessionRefreshRequired() || getSessionHandler().isAppDataRefreshRequired() || ((AbstractApplication)getApplication()).needsRestart()) {
                    intent.setData(null);
                } else {
                    // wipe it out
                    intent.removeExtra("alarmBroadcastId");

                    // trigger display
                    onShowDetails(broadcastId, intent.getIntExtra("alarmBroadcastTime", -1),
                            getString(de.lorvanix.base.R.string.user_agent_url_format, getString(de.lorvanix.base.R.string.user_agent_uri_tvplaner)));
                }
            }
        }
    }

    /**
     * Adjusts the navigation top.
     */
    private void adjustNavTop() {
        // logo
        setTopLogoEnabled(false);

        // back
        setTopBackEnabled(true);

        // title
        setTopTitle("TV-Planer");

        // set border color
        setNavigationTopBorderColorAndHeight((int)0xFF6AC0AD, getResources().getDimension(R.dimen.navigation_top_border_height));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public KlackViewEnum getCurrentKlackView() {
        return KlackViewEnum.tvplaner;
    }

    /**
     * On refresh.
     */
    @Override
    public void onRefresh() {
        // all the stuff
        super.onRefresh();


        // onStop sets the adapter to null, so it is reattached here when the activity becomes
        // active again.
        if (aRecyclerView != null && aRecyclerView.getAdapter() != aAdapter) {
            aRecyclerView.setAdapter(aAdapter);
        }

        updateAds(SimpleAdTypes.TYPE_ONLY_PORTRAIT_TABLET, 64);

        // Scroll restoring stays on unless the data obtained below turns out to differ from the
        // shown data.
        boolean doRestoreScroll = true;

        // -> "fill" the data
        BroadcastDataNG data = BroadcastDataNG.obtainRememberBroadcasts();

        // drop the current data if it has changed
        if (aData != null && (aData.type != data.type || !Arrays.equals(aData.broadcastIds, data.broadcastIds))) {
            // The data counts as changed when its type differs or its broadcast id arrays differ
            // element by element. Example: ids {5, 7} replaced by {5} releases the old data, and
            // the list starts again at row 0 without restoring.
            BroadcastFactoryNG.remove(aData);
            aData = null;
            doRestoreScroll = false;
            scrollPositionSet = 0;
        }

        // Reached on the first refresh or after a change. When nothing changed, the freshly
        // obtained object is left unused and aData keeps its instance.
        if (aData == null) {
            // regenerate the ads
            AdsFactory.regenerate();

            // set data
            aData = data;
            BroadcastFactoryNG.enqueue(data);
        }

        // "empty"?
        showEmptyResult(aData == null || aData.rowCount == 0);

        // set data
        aAdapter.setData(aData);

        // set scroll position
        if (doRestoreScroll && aRecyclerView != null) {
            // Restores the row recorded by the scroll listener, for example row 12 if scrolling
            // last stopped with row 12 as the first fully visible row.
            aRecyclerView.scrollToPosition(scrollPositionSet);
        }

        // is there a tablet detail?
        // skip tracking if requested
        if (getIntent().getLongExtra("tabletDetailId", Long.MIN_VALUE) == Long.MIN_VALUE) {
            // A tabletDetailId extra suppresses page-view tracking; Long.MIN_VALUE is the default
            // that signals the extra is absent.
            trackPageView("TVPlaner/", null);
        }
    }

    /**
     * Cleanup.
     */
    @Override
    protected void onStop() {
        // clear adapter
        if (aRecyclerView != null) {
            // Setting the adapter to null recycles the row views while stopped; onRefresh
            // reattaches the adapter.
            aRecyclerView.setAdapter(null);
        }

        super.onStop();
    }

    /**
     * Displays or hides the empty message.
     *
     * @param result        : <code>true</code> to display the message, <code>false</code> to hide it.
     */
    private void showEmptyResult(boolean result) {
        // Showing looks the view up through findViewByIdInflated and hiding through plain
        // findViewById; a null result is ignored in both cases.
        if (result) {
            // display empty view
            View empty = findViewByIdInflated(null, R.id.subframe_remember_empty);
            if (empty != null) {
                empty.setVisibility(View.VISIBLE);
            }
        } else {
            // hide empty view
            View empty = findViewById(R.id.subframe_remember_empty);
            if (empty != null) {
                empty.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called when an item has been detach clicked.
     */
    public void onBroadcastDontRemember(BroadcastNG broadcast, int top) {
        // A null broadcast opens no dialog.
        if (broadcast != null) {

            // create the question dialog
            final PopupDialog dialog = new PopupDialog(this, de.lorvanix.base.R.style.AppTheme_Dialog_Question_Login);

            // set dialog content
            final View popup = View.inflate(this, R.layout.popup_question_broadcast_delete, null);

            // "no" button
            View child = popup.findViewById(de.lorvanix.base.R.id.popupdialog_button_no);
            if (child != null) {
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // close the dialog
                        dialog.dismiss();
                    }
                });
            }

            // "yes" button
            child = popup.findViewById(de.lorvanix.base.R.id.popupdialog_button_yes);
            if (child != null) {
                // The yes button sends a DontRemember request for the broadcast's id and channel,
                // with this activity as listener so both callbacks refresh the list. The dialog
                // closes at once without waiting for the result.
                final Context ctx = this;

                // set listener
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AbstractApplication
                                .getSessionHandler(ctx)
                                .watchItem(broadcast.id, broadcast.channelId, RememberType.DontRemember, (SessionHandler.WatchItemListener)ctx);

                        // close the dialog
                        dialog.dismiss();
                    }
                });
            }

            // show dialog
            int vBase = dialog.getRootLayout().getPaddingTop() + dialog.getRootLayout().getPaddingBottom();
            // The dialog's height is the root padding plus the fixed content height. It is
            // centered on the touched row by raising its top by half the amount it is taller than
            // one row. Example: top 750, padding 40, content 300 and row 100 give y = 750 - (40 +
            // 300 - 100) / 2 = 630.
            int vHeight = getResources().getDimensionPixelOffset(R.dimen.remember_delete_dialog_height);
            dialog.setContentView(popup, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, vHeight));
            dialog.setCancelable(true);
            dialog.setTitle(null);

            // outside?
            dialog.setCanceledOnTouchOutside(true);

            // position at the top
            int y = top - (vBase + vHeight - getResources().getDimensionPixelOffset(R.dimen.bc_list_row_size)) / 2;

            // set pos (for tablets)
            try {
                // With TOP gravity, attributes.y is an offset from the top of the screen. If this
                // setup throws, the dialog keeps its default position and is still shown.
                WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();

                attributes.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                attributes.y = y;

                dialog.getWindow().setAttributes(attributes);
            } catch (Throwable t) {
                // ignore a failed window position setup
            }

            // display dialog
            dialog.show();
        }
    }

    /**
     * Triggered when watching an item succeeds.
     *
     * @param item
     * @param result
     */
    @Override
    public void onWatchItemSuccess(String item, ModificationResult result) {
        // refresh the list
        doRefresh();
    }

    /**
     * Triggered when watching an item has failed.
     *
     * @param itemBroadcast
     * @param result
     */
    @Override
    public void onWatchItemFailure(String itemBroadcast, ModificationResult result) {
        // refresh the list
        doRefresh();
    }

    /**
     * Gets the {@link List} of keywords.
     *
     * @return            : The keywords.
     */
    @Override
    public List<String> getAdKeywords() {
        List<String> keywords = new ArrayList<String>();

        keywords.add("page");
        keywords.add("tv-planer");

        return keywords;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setupStickyBanner() {
        super.setupStickyBanner();

        // Registers the list as a delegate view of the sticky footer container; this is skipped
        // when no container exists.
        if (stickyFooterAdContainer != null) {
            stickyFooterAdContainer.addDelegateView(aRecyclerView);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pokeAdItems() {
        // Overridden to do nothing on this screen.
        return;
    }
}
