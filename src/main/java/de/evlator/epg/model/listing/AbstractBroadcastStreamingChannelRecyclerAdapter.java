/*
 * Lazily loads the current day's program for one channel and shows its broadcasts as list items. A
 * count of -1 in aItemCount means "not known yet". The first getItemCount call with no data starts
 * the load. If the data comes back already complete, the count is set at once; otherwise a
 * listener is registered and the request is enqueued, and its callbacks set the count and notify
 * the views. setData and the final detach both drop the data and reset the count to -1, so the
 * next getItemCount starts a fresh load. Clicks from holders pass through an internal wrapper that
 * forwards them to the outside listener.
 */
package de.evlator.epg.model.listing;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.httpx.HttpClient;

public abstract class AbstractBroadcastStreamingChannelRecyclerAdapter extends AbstractBroadcastRecyclerAdapter {
	private BroadcastDataNG aData;
	private BroadcastDataListener aDataListener;
	private OnBroadcastClickListener aOnBroadcastClickListener;
	/**
	 * Zero is the initial value; setData only reloads when the id differs from this.
	 */
	private int aChannelId;
	/**
	 * -1 until loaded; 0 after a failure or an empty result; otherwise the value returned by
	 * refillAdPositions.
	 */
	private int aItemCount;

	/** Constructor. */
	public AbstractBroadcastStreamingChannelRecyclerAdapter() {
		aChannelId = 0;
		aItemCount = -1;
	}

	/**
	 * Holders always get this wrapper rather than the outside listener; it returns false when no
	 * listener is set and substitutes aData when the holder passes null data.
	 */
	private final OnBroadcastClickListener aInternalOnBroadcastClickListener = new OnBroadcastClickListener() {
		@Override
		public boolean onBroadcastLongClicked(final long pId, final BroadcastDataNG pData, final View pView) {
			return ((aOnBroadcastClickListener == null) ? false : aOnBroadcastClickListener.onBroadcastLongClicked(pId, ((pData == null) ? aData : pData), pView));
		}

		@Override
		public boolean onBroadcastClicked(final long pId, final BroadcastDataNG pData, final View pView) {
			return ((aOnBroadcastClickListener == null) ? false : aOnBroadcastClickListener.onBroadcastClicked(pId, ((pData == null) ? aData : pData), pView));
		}
	};

	/** {@inheritDoc} */
	@Override
	public void setOnBroadcastClickListener(final OnBroadcastClickListener pOnBroadcastClickListener) {
		// Only null/non-null transitions redistribute the internal listener; replacing one
		// non-null listener with another only updates the field, because the internal wrapper reads the
		// field at click time.
		if (aOnBroadcastClickListener != pOnBroadcastClickListener) {
			if (aOnBroadcastClickListener == null) {
				aOnBroadcastClickListener = pOnBroadcastClickListener;
				distributeOnBroadcastListener(aInternalOnBroadcastClickListener);
			} else if (pOnBroadcastClickListener == null) {
				aOnBroadcastClickListener = null;
				distributeOnBroadcastListener(null);
			} else {
				aOnBroadcastClickListener = pOnBroadcastClickListener;
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEmpty() {
		// Empty when the count is known to be zero, or when data exists with done and rowCount
		// both at zero.
		return ((aItemCount == 0) || ((aData != null) && (aData.done == 0) && (aData.rowCount == 0)));
	}

	/** {@inheritDoc} */
	@Override
	public int getItemCount() {
		// A known count short-circuits so the data is not requested again on every layout pass.
		if (aItemCount >= 0) {
			return aItemCount;
		}
		if (aData == null) {
			if (isEmpty()) {
				return 0;
			}
			// Requests the program for the server's current time, aligned by alignRemoteDay, for
			// this single channel.
			aData = BroadcastDataNG.obtainProgramByStation(BroadcastFactoryNG.alignRemoteDay(HttpClient.getServerTimeInt()), false, false, aChannelId);
			// A done value of 1 means the single-channel data is already complete, so the count
			// comes from the first row without waiting for a callback.
			if (aData.done == 1) {
				if ((aItemCount = refillAdPositions(aData.rows[0].broadcasts.length, 0)) == 0) {
					notifyEmptyChanged(true);
				}
				return aItemCount;
			}
			// The listener is created once and reused across reloads until the last detach clears
			// it.
			if (aDataListener == null)
				aDataListener = new BroadcastDataListener();
			aData.addListener(aDataListener);
			BroadcastFactoryNG.enqueue(aData);
		}
		// While the request is pending the list reports zero items; onBroadcastDataDone later sets
		// the count and refreshes.
		return 0;
	}

	/** @param pChannelId Channel Id. */
	public void setData(final int pChannelId) {
		if (aChannelId != pChannelId) {
			// The empty state is captured before the reset so that notifyEmptyChanged fires only
			// on an actual transition.
			final boolean empty = isEmpty();
			aChannelId = pChannelId;
			if (aData != null) {
				if (aDataListener != null)
					aData.removeListener(aDataListener);
				BroadcastFactoryNG.remove(aData);
				aData = null;
			}
			// Resetting to -1 makes the next getItemCount load data for the new channel.
			aItemCount = -1;
			if (isEmpty() != empty) {
				notifyEmptyChanged(!empty);
			}
			// Jumps back to the top before rebinding, since positions from the old channel no
			// longer apply.
			scrollToPosition(aRecyclerViews, 0, 0);
			notifyDataSetChanged();
		}
	}

	public int getChannelId() {
		return aChannelId;
	}

	/** {@inheritDoc} */
	@Override
	public void onBindViewHolder(final AbstractViewHolder pHolder, final int pPosition) {
		super.onBindViewHolder(pHolder, pPosition);

		if (pHolder instanceof AbstractBroadcastViewHolder) {
			final AbstractBroadcastViewHolder holder = (AbstractBroadcastViewHolder)pHolder;
			holder.setOnBroadcastClickListener((aOnBroadcastClickListener == null) ? null : aInternalOnBroadcastClickListener);

			final int position = mapAdapterToDataPosition(pPosition);
			// No row is used when the mapped position is negative or no rows have loaded yet.
			BroadcastChannelNG row = ((position < 0) || (aData == null) || (aData.rows == null) || (aData.rows.length == 0)) ? null : aData.rows[0];

			if (row == null) {
				// A negative mapped position binds a placeholder with channel 0; missing data
				// binds a placeholder carrying the current channel id.
				holder.update(null, ((position < 0) ? 0 : aChannelId), Long.MIN_VALUE, 0, null, true);
			} else {
				holder.update(row.broadcasts[position], row.broadcasts[position].channelId, row.broadcasts[position].id, 0, null, false);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onDetachedFromRecyclerViewLast(final RecyclerView pRecyclerView) {
		// After the last RecyclerView detaches, the request is dropped, the listener is released
		// and the count is reset, so a later attach reloads.
		if (aData != null) {
			BroadcastFactoryNG.remove(aData);
			if (aDataListener != null) {
				aData.removeListener(aDataListener);
				aDataListener = null;
			}
			aData = null;
		}
		aItemCount = -1;

		super.onDetachedFromRecyclerViewLast(pRecyclerView);
	}

	private class BroadcastDataListener implements IBroadcastDataNGListener {
		@Override
		public void onBroadcastDataFailed(final BroadcastDataNG pData, final String pError, final int pId) {
			// The identity check ignores callbacks from data that setData or detach has already
			// replaced.
			if (aData == pData) {
				aItemCount = 0;
				notifyEmptyChanged(true);
				notifyError(pError);
			}
		}

		@Override
		public void onBroadcastDataDone(final BroadcastDataNG pData) {
			if (aData == pData) {
				// Only the first row is counted, matching the single-row binding in
				// onBindViewHolder.
				aItemCount = refillAdPositions(aData.rows[0].broadcasts.length, 0);

				if (aItemCount == 0) {
					notifyEmptyChanged(true);
				} else {
					notifyDataSetChanged();
				}
			}
		}
	}
}
