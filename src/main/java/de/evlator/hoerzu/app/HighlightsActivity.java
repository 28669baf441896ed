/*
 * Shows a single-column list of highlight broadcasts for today, tomorrow or the day after
 * tomorrow, picked from the "timeHint" intent extra. onRefresh maps that hint to aSelected and
 * marks the matching top navigation button. updateData then works out the day's key time and swaps
 * in new BroadcastDataNG when the day has changed. It registers this activity as the data's
 * listener, gives the data to the adapter and enqueues it in BroadcastFactoryNG. The failed and
 * done callbacks call updateEmpty, which switches between the list and the no-result views.
 * scrollPositionSet, updated whenever scrolling stops, restores the list position when the same
 * day's data is reused.
 */
package de.evlator.hoerzu.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.lorvanix.base.ui.BroadcastListRecyclerAdapter;
import de.lorvanix.hoerzu.R;
import de.evlator.ads.AdsFactory;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.ui.OnBroadcastClickListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HighlightsActivity extends AdDistributorActivity implements IBroadcastDataNGListener
{
	private BroadcastListRecyclerAdapter		aRecyclerAdapter;
	private RecyclerView						aRecyclerView;
	/**
	 * Day offset from today (0, 1 or 2), set in onRefresh, added to the key date in updateData and
	 * reported as the tracking hint.
	 */
	private int									aSelected;
	/**
	 * Index of the first fully visible item, recorded each time scrolling becomes idle; reset to 0
	 * whenever the shown day changes.
	 */
	private int									scrollPositionSet			= 0;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setNavigationItemSelected(KlackViewEnum.highlights, true, true);
		setupLayout(R.layout.navigation_top_default, R.layout.navigation_top_highlights, -1, -1, -1, R.layout.fragment_program_ng);

		View ad = findViewById(R.id.ad0);
		// The ad0 slot is hidden on phones and kept only in the tablet app.
		if (ad != null && !AbstractApplication.isTabletApp(this))
		{
			ad.setVisibility(View.GONE);
		}

		setTopLogoEnabled(false);
		setTopBackEnabled(true);
		setTopTitle("Tipps");

		aRecyclerView = findViewById(R.id.recyclerView);
		aRecyclerView.addItemDecoration(new BroadcastListRecyclerAdapter.ItemDecoration());
		aRecyclerView.setItemViewCacheSize(0);
		aRecyclerView.setHasFixedSize(true);
		aRecyclerView.setItemAnimator(null);
		aRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(final RecyclerView recyclerView, final int newState)
			{
				switch (newState)
				{
					case RecyclerView.SCROLL_STATE_IDLE:
						if (recyclerView.getLayoutManager() instanceof LinearLayoutManager)
						{
							scrollPositionSet = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
						}
						else
						{
							scrollPositionSet = 0;
						}
						break;
				}
			}
		});

		aRecyclerAdapter = new BroadcastListRecyclerAdapter(this, 16);
		aRecyclerAdapter.setSingleColumn(true);
		aRecyclerAdapter.setOnBroadcastClickListener(new OnBroadcastClickListener()
		{
			@Override
			public boolean onBroadcastClicked(final long broadcastId, final BroadcastDataNG broadcastData, final View sourceView)
			{
				return onShowDetails(broadcastId, -1, null, broadcastData);
			}

			@Override
			public boolean onBroadcastLongClicked(final long broadcastId, final BroadcastDataNG broadcastData, final View sourceView)
			{
				return false;
			}
		});

		updateData();
	}

	/**
	 * Builds or reuses the highlights data for the selected day and attaches it to the list; it
	 * must run after onCreate has created aRecyclerView and aRecyclerAdapter.
	 */
	private void updateData()
	{
		BroadcastDataNG data = aRecyclerAdapter.getData();
		boolean alreadySet = true;
		boolean scrollToFirst = false;
		final int dt = (int) (System.currentTimeMillis() / 1000L);
		// The local calendar supplies today's year and day of year, and the remote calendar turns
		// that day at 05:30 plus aSelected days into epoch seconds. With aSelected 1, this is the
		// next day's 05:30 in the remote calendar.
		final Calendar c = BroadcastFactoryNG.getLocalCalendar();
		c.setTimeInMillis(dt * 1000L);
		final Calendar c2 = BroadcastFactoryNG.getRemoteCalendar();
		c2.set(Calendar.YEAR, c.get(Calendar.YEAR));
		c2.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR));
		c2.set(Calendar.HOUR_OF_DAY, 5);
		c2.set(Calendar.MINUTE, 30);
		c2.add(Calendar.DAY_OF_YEAR, aSelected);
		int time = (int) (c2.getTimeInMillis() / 1000L);
		// c2 keeps the current seconds, so leftover seconds are cut to the full minute, e.g.
		// 05:30:42 becomes 05:30:00.
		time -= time % 60;

		// Data keyed to another day is detached: the listener is removed and the saved scroll
		// position no longer applies.
		if (data != null && data.date != time)
		{
			data.removeListener(this);
			scrollPositionSet = 0;
			data = null;
			alreadySet = false;
		}

		// Fresh data regenerates the ads and scrolls the list to the top; only the today tab asks
		// to jump to the first running broadcast.
		if (data == null)
		{
			// ads neu starten
			AdsFactory.regenerate();

			data = BroadcastDataNG.obtainHighlights(time);
			if (data != null)
			{
				data.addListener(this);
			}
			scrollToFirst = aSelected == 0;

			if (aRecyclerView != null)
				aRecyclerView.scrollToPosition(0);
		}

		// When the same day's data is reused and a scroll position was saved, restoring that
		// position wins over jumping to the first running broadcast.
		if (alreadySet && scrollPositionSet > 0)
			scrollToFirst = false;

		// The jump is marked before setData and carried out only after the adapter is attached.
		if (scrollToFirst)
			aRecyclerAdapter.markScrollToFirstRunning();

		aRecyclerAdapter.setData(data);

		// onStop detaches the adapter, so it is attached again here.
		if (aRecyclerView.getAdapter() != aRecyclerAdapter)
		{
			aRecyclerView.setAdapter(aRecyclerAdapter);
		}

		if (alreadySet)
		{
			aRecyclerView.scrollToPosition(scrollPositionSet);
		}

		if (data != null && scrollToFirst)
			aRecyclerAdapter.scrollToFirstRunning(aRecyclerView);

		// Runs on every call, whether the data is new or reused.
		BroadcastFactoryNG.enqueue(data);

		updateEmpty();
	}

	/**
	 * Start and update events leave the view unchanged; only failure and completion recheck the
	 * empty state.
	 */
	@Override
	public void onBroadcastDataStart(final BroadcastDataNG broadcastData)
	{
	}

	@Override
	public void onBroadcastDataUpdate(final BroadcastDataNG broadcastData)
	{
	}

	@Override
	public void onBroadcastDataFailed(final BroadcastDataNG broadcastData, final String errorMsg, final int errorCode)
	{
		// show failed
		updateEmpty();
	}

	@Override
	public void onBroadcastDataDone(final BroadcastDataNG broadcastData)
	{
		updateEmpty();
	}

	@Override
	public KlackViewEnum getCurrentKlackView()
	{
		return KlackViewEnum.highlights;
	}

	@Override
	public void onShowKlackView(final KlackViewEnum view)
	{
		if (view == KlackViewEnum.highlights)
		{
			// Selecting highlights again drops the time extras, so onRefresh falls back to Today
			// before refreshing.
			final Intent i = getIntent();
			i.removeExtra("time");
			i.removeExtra("timeHint");
			hideFloating();
			doRefresh();
		}
		else
			super.onShowKlackView(view);
	}

	@Override
	public void onRefresh()
	{
		if (!AdsFactory.isEnabled())
		{
			clearAllAds();
		}
		updateAds(SimpleAdTypes.TYPE_ONLY_PORTRAIT_TABLET, 64);

		final View nav = getNavigationTop();
		final Intent i = getIntent();
		if (nav != null)
		{
			// The hint is an ordinal into Time.values(), with -1 meaning none. Only Today,
			// Tomorrow and DayAfterTomorrow are accepted; no hint falls back to Today and the time
			// extras are removed.
			final int hint = i.getIntExtra("timeHint", -1);
			Time showTime = hint != -1 ? Time.values()[hint] : null;
			if (showTime != null && showTime == Time.DayAfterTomorrow || showTime == Time.Today || showTime == Time.Tomorrow)
			{
				// alles sauber
			}
			else
			{
				// time nicht korrekt
				showTime = Time.Today;
				i.removeExtra("time");
				i.removeExtra("timeUsed");
				i.removeExtra("timeHint");
			}

			// set active button
			if (showTime != null)
			{
				// Navigation buttons are found by a tag equal to the Time name. Their selected
				// state follows showTime, which also sets aSelected to 0, 1 or 2. Without a
				// navigation view, aSelected keeps its previous value.
				View v;

				v = nav.findViewWithTag(Time.Today.name());
				if (v != null)
				{
					v.setSelected(showTime == Time.Today);
				}
				if (showTime == Time.Today)
					aSelected = 0;

				v = nav.findViewWithTag(Time.Tomorrow.name());
				if (v != null)
				{
					v.setSelected(showTime == Time.Tomorrow);
				}
				if (showTime == Time.Tomorrow)
					aSelected = 1;

				v = nav.findViewWithTag(Time.DayAfterTomorrow.name());
				if (v != null)
				{
					v.setSelected(showTime == Time.DayAfterTomorrow);
				}
				if (showTime == Time.DayAfterTomorrow)
					aSelected = 2;
			}
		}

		updateData();

		reopenDetailIfNecessary();

		// The page view is tracked only when no tabletDetailId extra is present, with
		// Long.MIN_VALUE used as the missing marker.
		if (getIntent().getLongExtra("tabletDetailId", Long.MIN_VALUE) == Long.MIN_VALUE)
			trackCurrentPageView("Tipps");

		// propagate subscription button
		final View subscription = findViewById(R.id.nav_btn_subscription);
		if (subscription != null)
		{
			// The button shows only when subscriptions are supported and the resource flag for
			// Google Play payment is set.
			if (hasSubscriptionSupport() && getResources().getBoolean(de.lorvanix.base.R.bool.hasGooglePlayPayment))
				subscription.setVisibility(View.VISIBLE);
			else
				subscription.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStop()
	{
		// Detaching the adapter here pairs with the reattach in updateData.
		if (aRecyclerView != null)
			aRecyclerView.setAdapter(null);

		super.onStop();
	}

	@Override
	protected String getCurrentTrackHint()
	{
		// Gives "0", "1" or "2" for today, tomorrow or the day after.
		return Integer.toString(aSelected, 10);
	}

	/**
	 * The list stays visible while the data is loading or has at least one row. Otherwise,
	 * including when there is no data, the watermark and the no-result text are shown and the list
	 * is hidden.
	 */
	private void updateEmpty()
	{
		final BroadcastDataNG d = aRecyclerAdapter.getData();
		if (d != null && (d.isLoading() || d.rows != null && d.rows.length != 0))
		{
			View anchor = findViewById(R.id.watermark);
			if (anchor != null)
				anchor.setVisibility(View.GONE);
			anchor = findViewById(R.id.subframe_no_result);
			if (anchor != null)
				anchor.setVisibility(View.GONE);

			aRecyclerView.setVisibility(View.VISIBLE);
		}
		else
		{
			View anchor = findViewById(R.id.watermark);
			if (anchor != null)
				anchor.setVisibility(View.VISIBLE);

			anchor = findViewById(R.id.subframe_no_result);
			if (anchor != null)
			{
				if (anchor instanceof TextView)
					((TextView) anchor).setText("Für den Tag wurden leider keine passenden Sendungen gefunden.");

				anchor.setVisibility(View.VISIBLE);
			}

			aRecyclerView.setVisibility(View.GONE);
		}
	}

	@Override
	public void pokeAdItems()
	{

	}

	@Override
	public List<String> getAdKeywords()
	{
		final List<String> keywords = new ArrayList<>();
		keywords.add("page");
		keywords.add("highlights");
		return keywords;
	}

	@Override
	protected void setupStickyBanner()
	{
		super.setupStickyBanner();

		if (stickyFooterAdContainer != null)
		{
			// The list view is added as a delegate of the sticky footer ad container after the
			// base setup.
			stickyFooterAdContainer.addDelegateView(aRecyclerView);
		}
	}
}
