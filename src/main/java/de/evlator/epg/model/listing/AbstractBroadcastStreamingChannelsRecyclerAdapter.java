/*
 * Lazily loads the current day's program for a set of channels and lists the broadcasts of all its
 * rows back to back, in row order. The first getItemCount call with no data starts the load: if
 * all channels are already done, the item count is summed at once; otherwise a listener is
 * registered and the request is enqueued. The listener callbacks then set the count and notify the
 * views. setData and the inherited detach handling reset the count to -1, so the next getItemCount
 * loads again. Binding walks the rows to turn a flat position into a broadcast within a channel.
 */
package de.evlator.epg.model.listing;

import android.view.View;

import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.httpx.HttpClient;
import de.evlator.util.Helper;

import java.util.Arrays;

public abstract class AbstractBroadcastStreamingChannelsRecyclerAdapter extends AbstractBroadcastRecyclerAdapter {
	private BroadcastDataNG aData;
	private BroadcastDataListener aDataListener;
	private OnBroadcastClickListener aOnBroadcastClickListener;
	/**
	 * Compared by content in setData, so passing an equal array does not trigger a reload.
	 */
	private int[] aChannelIds;
	/**
	 * -1 until loaded; 0 after a failure or an empty result; otherwise the value returned by
	 * refillAdPositions for the summed broadcast count.
	 */
	private int aItemCount;

	/** Constructor. */
	public AbstractBroadcastStreamingChannelsRecyclerAdapter() {
		aChannelIds = Helper.EMPTY_INT_ARRAY;
		aItemCount = -1;
	}

	/**
	 * Returns false when no outside listener is set and fills in aData when the holder passes null
	 * data.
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
		return ((aItemCount == 0) || ((aData != null) && (aData.done == 0) && (aData.rowCount == 0)));
	}

	/** {@inheritDoc} */
	@Override
	public int getItemCount() {
		if (aItemCount >= 0) {
			return aItemCount;
		}
		if (aData == null) {
			if (isEmpty()) {
				return 0;
			}
			aData = BroadcastDataNG.obtainProgramByStation(BroadcastFactoryNG.alignRemoteDay(HttpClient.getServerTimeInt()), false, false, aChannelIds);
			// Data counts as complete only when done equals the number of requested channels, e.g.
			// 3 of 3.
			if (aData.done == aChannelIds.length) {
				int itemCount = 0;

				// Null rows and rows without broadcasts add nothing, so a partly empty result
				// still counts correctly.
				if (aData.rows != null) {
					for (final BroadcastChannelNG channel : aData.rows) {
						if ((channel != null) && (channel.broadcasts != null)) {
							itemCount += channel.broadcasts.length;
						}
					}
				}

				if ((aItemCount = refillAdPositions(itemCount, 0)) == 0) {
					notifyEmptyChanged(true);
				}
				return aItemCount;
			}
			if (aDataListener == null)
				aDataListener = new BroadcastDataListener();
			aData.addListener(aDataListener);
			BroadcastFactoryNG.enqueue(aData);
		}
		// While loading, zero items are shown until onBroadcastDataDone sets the count.
		return 0;
	}

	/** @param pChannelIds Channel Ids. */
	public void setData(final int[] pChannelIds) {
		// Arrays.equals compares contents and order, so the same ids in a new order do cause a
		// reload.
		if (!Arrays.equals(aChannelIds, pChannelIds)) {
			// Taken before the reset so that only a real change in emptiness is reported.
			final boolean empty = isEmpty();
			aChannelIds = pChannelIds;
			if (aData != null) {
				if (aDataListener != null)
					aData.removeListener(aDataListener);
				BroadcastFactoryNG.remove(aData);
				aData = null;
			}
			aItemCount = -1;
			if (isEmpty() != empty) {
				notifyEmptyChanged(!empty);
			}
			// Returns to the top because flat positions from the old channel set are no longer
			// valid.
			scrollToPosition(aRecyclerViews, 0, 0);
			notifyDataSetChanged();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onBindViewHolder(final AbstractViewHolder pHolder, final int pPosition) {
		super.onBindViewHolder(pHolder, pPosition);

		if (pHolder instanceof AbstractBroadcastViewHolder) {
			final AbstractBroadcastViewHolder holder = (AbstractBroadcastViewHolder)pHolder;
			holder.setOnBroadcastClickListener((aOnBroadcastClickListener == null) ? null : aInternalOnBroadcastClickListener);

			final int position = mapAdapterToDataPosition(pPosition);
			BroadcastNG broadcast = null;

			// Subtracts each row's length until the position falls inside a row: with rows of 3
			// and 5 broadcasts, position 4 skips the first row (index becomes 3) and binds
			// broadcasts[1] of the second.
			if ((position >= 0) && (aData != null) && (aData.rows != null)) {
				int index = 0;

				for (final BroadcastChannelNG channel : aData.rows) {
					if ((channel != null) && (channel.broadcasts != null)) {
						if (channel.broadcasts.length > (position - index)) {
							broadcast = channel.broadcasts[position - index];
							break;
						}
						index += channel.broadcasts.length;
					}
				}
			}

			// A position past every row, a negative position or missing data all bind a
			// placeholder with channel 0.
			if (broadcast == null) {
				holder.update(null, 0, Long.MIN_VALUE, 0, null, true);
			} else {
				holder.update(broadcast, broadcast.channelId, broadcast.id, 0, null, false);
			}
		}
	}

	private class BroadcastDataListener implements IBroadcastDataNGListener {
		@Override
		public void onBroadcastDataFailed(final BroadcastDataNG pData, final String pError, final int pId) {
			// Only callbacks for the current data count; a failure marks the list empty and
			// reports the error text.
			if (aData == pData) {
				aItemCount = 0;
				notifyEmptyChanged(true);
				notifyError(pError);
			}
		}

		@Override
		public void onBroadcastDataDone(final BroadcastDataNG pData) {
			if (aData == pData) {
				// Sums row lengths the same way as getItemCount so that the count matches the flat
				// positions used in binding.
				int itemCount = 0;

				if (pData.rows != null) {
					for (final BroadcastChannelNG channel : pData.rows) {
						if ((channel != null) && (channel.broadcasts != null)) {
							itemCount += channel.broadcasts.length;
						}
					}
				}

				aItemCount = refillAdPositions(itemCount, 0);
				// An empty result is reported as an empty state instead of a data refresh.
				if (aItemCount == 0) {
					notifyEmptyChanged(true);
				} else {
					notifyDataSetChanged();
				}
			}
		}
	}
}
