/*
 * Adapts the list of remembered broadcasts from BroadcastDataNG.obtainRememberBroadcasts() to one
 * or more attached RecyclerViews. getItemCount() builds the data lazily through rebuild(), which
 * drops any earlier data object and, when done is below rowCount, registers a listener and
 * enqueues loading in BroadcastFactoryNG. The listener's callbacks repaint the visible holders
 * through update(). A WatchItemManager observer registered on first attachment calls rebuild() and
 * notifyDataSetChanged() whenever watch items change, and the last detachment unregisters it and
 * releases the data. Adapter positions go through mapAdapterToDataPosition before they index rows,
 * rowPositions and inChannelIds.
 */
package de.evlator.epg.model.listing;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import de.evlator.epg.organizer.WatchItemManager;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.ui.OnBroadcastClickListener;

import java.util.Calendar;

public abstract class AbstractBroadcastRememberRecyclerAdapter extends AbstractBroadcastRecyclerAdapter {
	protected BroadcastDataNG aData;
	private WatchItemManager.WatchItemObserver aObserver;
	private BroadcastDataListener aDataListener;
	private OnBroadcastClickListener aOnBroadcastClickListener;
	/**
	 * Holders only ever get this wrapper, never the external listener. When a holder passes null
	 * data, it forwards the adapter's current data, or else a freshly obtained remember list. It
	 * returns false when no external listener is set.
	 */
	private OnBroadcastClickListener aInternalOnBroadcastClickListener = new OnBroadcastClickListener() {
		@Override
		public boolean onBroadcastLongClicked(final long aBroadcastId, final BroadcastDataNG aData, final View aSource) {
			if (aOnBroadcastClickListener != null) {
				return aOnBroadcastClickListener.onBroadcastLongClicked(aBroadcastId, aData != null ? aData : (AbstractBroadcastRememberRecyclerAdapter.this.aData != null ? AbstractBroadcastRememberRecyclerAdapter.this.aData : BroadcastDataNG.obtainRememberBroadcasts()), aSource);
			}

			return false;
		}

		@Override
		public boolean onBroadcastClicked(final long aBroadcastId, final BroadcastDataNG aData, final View aSource) {
			if (aOnBroadcastClickListener != null) {
				return aOnBroadcastClickListener.onBroadcastClicked(aBroadcastId, aData != null ? aData : (AbstractBroadcastRememberRecyclerAdapter.this.aData != null ? AbstractBroadcastRememberRecyclerAdapter.this.aData : BroadcastDataNG.obtainRememberBroadcasts()), aSource);
			}

			return false;
		}
	};

	/**
	 * Each callback compares the reported object with the current aData by identity, so events
	 * from a data object that rebuild() has already replaced are ignored. A failure repaints
	 * holders before reporting the message.
	 */
	protected class BroadcastDataListener implements IBroadcastDataNGListener {
		@Override
		public void onBroadcastDataUpdate(final BroadcastDataNG aData) {
			if (aData == AbstractBroadcastRememberRecyclerAdapter.this.aData) {
				update();
			}
		}

		@Override
		public void onBroadcastDataFailed(final BroadcastDataNG aData, final String aMessage, final int aResult) {
			if (aData == AbstractBroadcastRememberRecyclerAdapter.this.aData) {
				update();

				notifyError(aMessage);
			}
		}

		@Override
		public void onBroadcastDataStart(final BroadcastDataNG aData) {
		}

		@Override
		public void onBroadcastDataDone(final BroadcastDataNG aData) {
			if (aData == AbstractBroadcastRememberRecyclerAdapter.this.aData) {
				update();
			}
		}
	}

	/**
	 * -1 means not computed yet. rebuild() sets the real count, including ad slots, and sets 0
	 * when no RecyclerView is attached.
	 */
	private int aItemCount = -1;

	/**
	 * Holders are only redistributed when the listener changes from null or to null. Replacing one
	 * non-null listener with another just swaps the field, because the internal wrapper reads it
	 * on every click.
	 */
	@Override
	public void setOnBroadcastClickListener(final OnBroadcastClickListener aListener) {
		if (this.aOnBroadcastClickListener != aListener) {
			if (this.aOnBroadcastClickListener == null) {
				aOnBroadcastClickListener = aListener;
				distributeOnBroadcastListener(aInternalOnBroadcastClickListener);
			}
			else if (aListener == null) {
				aOnBroadcastClickListener = null;
				distributeOnBroadcastListener(null);
			}
			else {
				aOnBroadcastClickListener = aListener;
			}
		}
	}

	@Override
	public void onBindViewHolder(final AbstractViewHolder aHolder, final int aPosition) {
		super.onBindViewHolder(aHolder, aPosition);
		// A negative data position makes updateHolder show a placeholder with channel id 0.
		updateHolder(aHolder, mapAdapterToDataPosition(aPosition));
	}

	@Override
	public void onViewAttachedToWindow(final AbstractViewHolder aHolder) {
		super.onViewAttachedToWindow(aHolder);
		// Applying the data again on attach lets a holder bound before its row finished loading
		// show the current state.
		updateHolder(aHolder, mapAdapterToDataPosition(aHolder.getAdapterPosition()));
	}

	/**
	 * A null row, meaning not yet loaded, is shown with the last update flag true. A row whose
	 * position lies beyond its broadcasts is shown empty with the flag false.
	 */
	private void updateHolder(final AbstractViewHolder aHolder, final int aPosition) {
		if (aHolder instanceof AbstractBroadcastViewHolder) {
			final AbstractBroadcastViewHolder theHolder = (AbstractBroadcastViewHolder) aHolder;
			theHolder.setOnBroadcastClickListener(aOnBroadcastClickListener != null ? aInternalOnBroadcastClickListener : null);

			BroadcastChannelNG theChannel = null;
			if ((aPosition >= 0)
			        && (aData != null)
			        && (aData.rows != null)
			        && (aData.rows.length > aPosition)) {
				theChannel = aData.rows[aPosition];
			}

			if (theChannel == null) {
				theHolder.update(null, (aPosition < 0 ? 0 : aData.inChannelIds[aPosition]), Long.MIN_VALUE, 0, null, true);
			}
			else {
				final int thePosition = aData.rowPositions[aPosition];
				if (thePosition >= theChannel.broadcasts.length) {
					theHolder.update(null, aData.inChannelIds[aPosition], Long.MIN_VALUE, 0, null, false);
				}
				else {
					theHolder.update(theChannel.broadcasts[thePosition], aData.inChannelIds[aPosition], Long.MIN_VALUE, 0, null, false);
				}
			}
		}
	}

	@Override
	protected void onAttachedToRecyclerViewFirst(final RecyclerView aRecyclerView) {
		super.onAttachedToRecyclerViewFirst(aRecyclerView);

		if (aObserver == null) {
			aObserver = new WatchItemManager.WatchItemObserver() {
				@Override
				public void onWatchItemsChanged() {
					rebuild();
					notifyDataSetChanged();
				}
			};
			WatchItemManager.registerObserver(aObserver);
		}

		// Clearing the data and count makes the first getItemCount() after attachment run
		// rebuild().
		aData = null;
		aItemCount = -1;
	}

	@Override
	protected void onDetachedFromRecyclerViewLast(final RecyclerView aRecyclerView) {
		if (aObserver != null) {
			WatchItemManager.unregisterObserver(aObserver);
			aObserver = null;
		}

		// Removing the data from the factory and detaching the listener stops load callbacks once
		// no view shows this adapter.
		if (aData != null) {
			BroadcastFactoryNG.remove(aData);

			if (aDataListener != null) {
				aData.removeListener(aDataListener);
				aDataListener = null;
			}

			aData = null;
		}

		aItemCount = -1;

		super.onDetachedFromRecyclerViewLast(aRecyclerView);
	}

	@Override
	public int getItemCount() {
		// Only a missing data object triggers a rebuild, so the count stays cached between calls.
		if (aData == null) {
			rebuild();
		}

		return aItemCount;
	}

	private void rebuild() {
		if ((aRecyclerViews != null)
		        && !aRecyclerViews.isEmpty()) {
			if (aData != null) {
				if (aDataListener != null) {
					aData.removeListener(aDataListener);
				}
				// The previous data is unhooked from its listener and load direction before the
				// factory drops it.
				aData.setLoadDirectionAdapter(null);

				BroadcastFactoryNG.remove(aData);

				aData = null;
				aItemCount = 0;
			}

			aData = BroadcastDataNG.obtainRememberBroadcasts();
			aItemCount = refillAdPositions(aData.broadcastIds.length, 0);
			// Loading is enqueued only while some rows are missing. A fully loaded list gets no
			// listener.
			if (aData.done < aData.rowCount) {
				if (aDataListener == null) {
					aDataListener = getBroadcastDataListenerImpl();
				}
				aData.addListener(aDataListener);

				BroadcastFactoryNG.enqueue(aData);
			}
		}
		else {
			aItemCount = 0;
		}
	}

	@Override
	public void triggerRefresh() {
		super.triggerRefresh();

		// After rebuilding, the new data is removed again, so the getItemCount() call that follows
		// notifyDataSetChanged() builds it once more.
		rebuild();
		if (aData != null) {
			if (aDataListener != null) {
				aData.removeListener(aDataListener);
			}

			BroadcastFactoryNG.remove(aData);

			aData = null;
		}

		notifyDataSetChanged();
	}

	/**
	 * An out-of-range index or a null row throws inside the try, and the method yields null.
	 */
	private BroadcastNG getItemByDataPosition(final int aPosition) {
		try {
			return (aData != null ? aData.rows[aPosition].broadcasts[aData.rowPositions[aPosition]] : null);
		}
		catch (final Throwable theE) {
		}

		return null;
	}

	@Override
	public boolean isDayStart(final int aPosition) {
		if (isAdPosition(aPosition)) {
			return false;
		}

		final int thePosition = mapAdapterToDataPosition(aPosition);
		if ((thePosition >= 0) && (thePosition < aData.rowCount)) {
			if (thePosition == 0) {
				return true;
			}

			// a stream starts a new section only if the item before it is no stream
			final BroadcastNG theBroadcast = getItemByDataPosition(thePosition);
			if (theBroadcast != null && theBroadcast.isStreamBroadcast()) {
				final BroadcastNG theNextBroadcast = getItemByDataPosition(thePosition - 1);

				return theNextBroadcast == null || theNextBroadcast.isStreamBroadcast() == false;
			}

			// For example, rows at 23:30 and 00:15 local time have different DAY_OF_YEAR values,
			// so the later one starts a day. The year check catches day 10 of one year followed by
			// day 10 of the next.
			final int[] theTimes = aData.getTimes();
			final Calendar theCalendar = BroadcastFactoryNG.getLocalCalendar();
			// Times are stored as int seconds, so the cast to long before multiplying by 1000
			// avoids int overflow.
			theCalendar.setTimeInMillis((long) theTimes[thePosition] * 1000L);
			final int theYear = theCalendar.get(Calendar.YEAR);
			final int theDay = theCalendar.get(Calendar.DAY_OF_YEAR);
			theCalendar.setTimeInMillis((long) theTimes[thePosition - 1] * 1000L);

			return (theDay != theCalendar.get(Calendar.DAY_OF_YEAR)) || (theYear != theCalendar.get(Calendar.YEAR));
		}

		return false;
	}

	@Override
	public int getItemTime(final int aPosition) {
		if (isAdPosition(aPosition)) {
			return 0;
		}

		final int thePosition = mapAdapterToDataPosition(aPosition);
		// The result is in seconds, as stored in getTimes(). Ad slots and positions outside
		// rowCount give 0.
		if ((thePosition >= 0) && (thePosition < aData.rowCount)) {
			return aData.getTimes()[thePosition];
		}

		return 0;
	}

	@Override
	public boolean isItemStream(final int aPosition) {
		if (isAdPosition(aPosition)) {
			return false;
		}

		final int thePosition = mapAdapterToDataPosition(aPosition);
		if ((thePosition >= 0) && (thePosition < aData.rowCount)) {
			final BroadcastNG theBroadcast = getItemByDataPosition(thePosition);

			// stream flag
			return ((theBroadcast != null) && ((theBroadcast.flags & 0x800000) != 0));
		}

		return false;
	}

	@Override
	public boolean isEmpty() {
		// This may trigger rebuild() through getItemCount().
		return getItemCount() == 0;
	}

	/**
	 * Walks the children of every attached RecyclerView from last to first. Each broadcast holder
	 * is filled from aData the same way updateHolder does, without notifying the adapter.
	 */
	protected void update() {
		if ((aRecyclerViews != null)
		        && !aRecyclerViews.isEmpty()) {
			for (final RecyclerView theRecyclerView : aRecyclerViews) {
				for (int theIndex = theRecyclerView.getChildCount() - 1; theIndex >= 0; --theIndex) {
					final AbstractViewHolder theHolder = (AbstractViewHolder) theRecyclerView.getChildViewHolder(theRecyclerView.getChildAt(theIndex));
					if (theHolder instanceof AbstractBroadcastViewHolder) {
						final int thePosition = mapAdapterToDataPosition(theHolder.getAdapterPosition());
						final BroadcastChannelNG theChannel = (thePosition < 0 ? null : aData.rows[thePosition]);
						if (theChannel == null) {
							((AbstractBroadcastViewHolder) theHolder).update(null, (thePosition < 0 ? 0 : aData.inChannelIds[thePosition]), Long.MIN_VALUE, 0, null, true);
						}
						else {
							final int thePosition2 = aData.rowPositions[thePosition];
							if (thePosition2 >= theChannel.broadcasts.length) {
								((AbstractBroadcastViewHolder) theHolder).update(null, aData.inChannelIds[thePosition], Long.MIN_VALUE, 0, null, false);
							}
							else {
								((AbstractBroadcastViewHolder) theHolder).update(theChannel.broadcasts[thePosition2], aData.inChannelIds[thePosition], Long.MIN_VALUE, 0, null, false);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Subclasses can override this to supply a listener subclass. rebuild() creates it once and
	 * reuses it across rebuilds.
	 */
	protected BroadcastDataListener getBroadcastDataListenerImpl() {
		return new BroadcastDataListener();
	}
}
