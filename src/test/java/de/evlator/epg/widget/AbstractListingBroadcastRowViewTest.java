/*
 * Drives a minimal row subclass through its update, frame, touch and rebinding paths, and checks
 * what the base row reports back. Before each test an app is launched against a running backend
 * and kept running until its session knows channel 1. The Row built on that screen places holders
 * at a fixed 1000 px each. The Provider answers every time lookup with a broadcast at that time
 * and one an hour either side, while every position lookup finds nothing. Tests call update and
 * then computeScroll, as a frame follows a new binding, before they touch the row or assert.
 */
package de.evlator.epg.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import de.evlator.epg.model.IBroadcastProvider;
import de.evlator.epg.model.IBroadcastProvider.BroadcastTarget;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.hoerzu.app.AppHost;
import de.evlator.hoerzu.app.FreshAppRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;

/** A row of one channel's broadcasts, one hour apart, at rest, dragged by a finger and rebound by its list. */
@RunWith(FreshAppRunner.class)
public class AbstractListingBroadcastRowViewTest {
	/**
	 * Seconds since the epoch, taken once when the class loads, so every update in a test asks for
	 * the same broadcast time.
	 */
	private static final int TIME = (int) (System.currentTimeMillis() / 1000);
	private Activity screen;
	private Row row;

	@Before
	public void start() throws Exception {
		backend.Backend.start();
		final AppHost host = new AppHost();
		host.launch();
		// Waits up to 60 s until channel 1 exists in the session, because every test binds the row
		// to channel 1 or 2.
		screen = host.runUntil(a -> AbstractSession.getChannelById(1) != null, 60000);
		row = new Row(screen);
	}

	@After
	public void stopBackend() {
		// Runs after every test so that the next test's start gets a fresh backend.
		backend.Backend.stop();
	}

	@Test
	public void bothDirectionsAreReportedDraggableWhenTheyAre() {
		row.update(1, TIME, 0, new Provider());
		// The frame after the update is where the row settles its holders and reports whether it
		// can be dragged.
		row.computeScroll();
		// The Provider finds a broadcast an hour before and an hour after any time, so
		// onDraggableChanged must have been called with true for both sides.
		assertEquals("true true", row.draggable);
	}

	@Test
	public void aDragOfTheRowLastsBeyondTheNextFrame() {
		row.update(1, TIME, 0, new Provider());
		row.computeScroll();
		// Going from x 500 to x 400 is a 100 px drag to the left at the row's vertical middle.
		row.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 500));
		row.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 400));
		row.computeScroll();
		// The frame after the move must not end the drag, so the scroll state is still 1.
		assertEquals(1, row.getScrollState());
	}

	@Test
	public void aDragTakenFromAHolderLastsBeyondTheNextFrame() {
		row.update(1, TIME, 0, new Provider());
		row.computeScroll();
		// This is the same drag, but it reaches the row through interception, the way a touch that
		// begins over a child holder does.
		row.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 500));
		row.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 400));
		row.computeScroll();
		assertEquals(1, row.getScrollState());
	}

	@Test
	public void theSameUpdateAgainShowsTheBroadcastAgain() {
		final Provider provider = new Provider();
		row.update(1, TIME, 0, provider);
		row.computeScroll();
		// Binding the same channel, time and provider again must not leave the row without its
		// holder.
		row.update(1, TIME, 0, provider);
		row.computeScroll();
		assertEquals(1, row.getChildCount());
	}

	@Test
	public void anotherChannelSoonAfterAnIndexKeepsTheRowThere() {
		// The row is attached with a 1000 by 100 size, so it is laid out and its posted work runs
		// on the main looper.
		screen.addContentView(row, new Row.LayoutParams(1000, 100));
		final Provider provider = new Provider();
		row.update(1, TIME, 2, provider);
		row.update(2, TIME, 0, provider);
		// Runs 300 ms of main-looper work, so anything the first update posted has run before the
		// channel is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// The later update for channel 2 has to win over whatever the update with 2 as its third
		// argument started.
		assertEquals(2, row.getChannelId());
	}

	private static MotionEvent touch(final int action, final float x) {
		final long t = SystemClock.uptimeMillis();
		// Down time and event time are both now, y 50 is the middle of a 100 px row, and the meta
		// state is 0.
		return MotionEvent.obtain(t, t, action, x, 50, 0);
	}

	/** Holders a thousand pixels wide, side by side. */
	static class Row extends AbstractListingBroadcastRowView<Row.Holder> {
		/**
		 * Holds the last pair reported by onDraggableChanged as "left right", and stays null until
		 * the row reports once.
		 */
		String draggable;

		Row(final Context context) {
			super(context);
		}

		@Override
		protected void onDraggableChanged(final boolean draggableLeft, final boolean draggableRight) {
			draggable = draggableLeft + " " + draggableRight;
		}

		@Override
		protected Holder onCreateViewHolder() {
			final View view = new View(getContext());
			view.setLayoutParams(new LayoutParams(1000, 100));
			return new Holder(view);
		}

		@Override
		protected void onBindViewHolder(final Holder holder, final BroadcastTarget broadcast, final BroadcastTarget beforeBroadcast, final BroadcastTarget afterBroadcast, final int channelId) {
		}

		@Override
		protected int calculateViewHolderX(final int holderIndex, final int offsetX) {
			// Holder 2 at offset -300 is placed at x 1700.
			return holderIndex * 1000 + offsetX;
		}

		@Override
		protected int calculateViewHolderDiff(final int offsetX) {
			// The integer division truncates toward zero, so an offset of 2500 has passed 2
			// holders and one of -999 has passed none.
			return offsetX / 1000;
		}

		@Override
		protected int calculateViewHolderShift(final int oldOffsetX, final int diff) {
			// Together with calculateViewHolderDiff, an offset of 2500 with a diff of 2 leaves
			// 500.
			return oldOffsetX - diff * 1000;
		}

		@Override
		protected void onViewRecycled(final Holder holder) {
		}

		static class Holder extends AbstractViewHolder {
			Holder(final View itemView) {
				super(itemView);
			}

			@Override
			protected void setOnBroadcastClickListener(final OnBroadcastClickListener lis) {
			}
		}
	}

	/** A broadcast at every time asked for, with one an hour before and one an hour after it. */
	static class Provider implements IBroadcastProvider {
		/**
		 * Fills the target with an empty broadcast for the channel at the given time and reports
		 * it as found.
		 */
		private static boolean put(final BroadcastTarget target, final int channelId, final int time) {
			target.broadcast = BroadcastNG.createEmptyBroadcast(time, channelId, "Tatort");
			target.broadcast.time = time;
			return true;
		}

		public boolean getBroadcastAfterByPos(final int aChannelId, final int aDay, final int aBroadcastPos, final BroadcastTarget targetBroadcast) {
			// Lookups by position find nothing, so the row has only the by-time answers to work
			// with.
			return false;
		}

		public boolean getBroadcastAfterByTime(final int aChannelId, final int aTime, final BroadcastTarget targetBroadcast) {
			// 3600 s later, so there is always a broadcast one hour on.
			return put(targetBroadcast, aChannelId, aTime + 3600);
		}

		public boolean getBroadcastAtByPos(final int aChannelId, final int aDay, final int aBroadcastPos, final BroadcastTarget targetBroadcast) {
			return false;
		}

		public boolean getBroadcastAtByTime(final int aChannelId, final int aTime, final BroadcastTarget targetBroadcast) {
			return put(targetBroadcast, aChannelId, aTime);
		}

		public boolean getBroadcastBeforeByPos(final int aChannelId, final int aDay, final int aBroadcastPos, final BroadcastTarget targetBroadcast) {
			return false;
		}

		public boolean getBroadcastBeforeByTime(final int aChannelId, final int aTime, final BroadcastTarget targetBroadcast) {
			// 3600 s earlier, so there is always a broadcast one hour back.
			return put(targetBroadcast, aChannelId, aTime - 3600);
		}

		public int getBroadcastIdx(final int aChannelId, final int aDay, final BroadcastNG aBroadcast) {
			return 0;
		}
	}
}
