/*
 * Lays out broadcasts on a grid whose primary axis is time, measured in pixels from aTimeIn at
 * aHourSize pixels per hour, and whose secondary axis is channel rows of aChannelSize pixels each,
 * with a pixel viewport over that content. configure sets the scales and viewport sizes and
 * rescales the position, and getHourViewPortPosition places the viewport lazily on first use.
 * Every viewport move calls refresh, which drops data outside the visible days and requests
 * missing day/channel slots in batches. The listener callbacks write the returned rows into a
 * day-major slot array through updateData and refresh again. The iterator walks that slot array
 * for the visible channels and time window.
 */
package de.evlator.epg.model.matrix;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.broadcast.TimeUtil;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.httpx.HttpClient;
import de.evlator.util.Array;
import de.evlator.util.Helper;
import de.evlator.util.MathUtils;

import java.util.Calendar;
import java.util.concurrent.CopyOnWriteArrayList;

class BroadcastMatrixCursorChannelImpl extends BroadcastMatrixCursor.BroadcastMatrixCursorImpl implements IBroadcastDataNGListener
{
	/**
	 * One mutable element that the iterator reuses for every broadcast, so its values only hold
	 * until the next call to next(). Primary values are time pixels and secondary values are
	 * channel pixels.
	 */
	public class BroadcastElement implements IMatrixCursor.IMatrixElement<BroadcastNG>
	{
		/**
		 * Index of the channel row in the filtered channel list.
		 */
		int channelIn;
		/**
		 * Pixel offset of the row, the row index times channelSize.
		 */
		int channelPosition;
		int channelSize;
		BroadcastNG broadcast;
		/**
		 * Pixel offset of the broadcast start, counted from aTimeIn.
		 */
		int hourPosition;
		int hourPositionEnd;
		/**
		 * Width in pixels from the broadcast duration, computed on its own rather than as end
		 * minus start.
		 */
		int hourSize;

		private BroadcastElement()
		{
		}

		@Override
		public BroadcastNG getItem()
		{
			return broadcast;
		}

		@Override
		public long getItemId()
		{
			return broadcast.id;
		}

		@Override
		public int getItemRow()
		{
			return channelIn;
		}

		@Override
		public int getPrimaryPosition()
		{
			return hourPosition;
		}

		@Override
		public int getPrimaryPositionEnd()
		{
			return hourPositionEnd;
		}

		@Override
		public int getPrimarySize()
		{
			return hourSize;
		}

		@Override
		public int getSecondaryPosition()
		{
			return channelPosition;
		}

		@Override
		public int getSecondarySize()
		{
			return channelSize;
		}
	}

	/**
	 * Yields the broadcasts of the visible channels whose time overlaps the visible window, one
	 * channel after another. The window and channel range are fixed when the iterator is built.
	 */
	class BroadcastIteratorImpl extends BroadcastMatrixCursor.BroadcastIterator
	{
		/**
		 * Created on the first next() and then reused.
		 */
		private BroadcastElement aElement;
		/**
		 * Index of the current broadcast inside the current slot's array.
		 */
		private int aTmpI;
		/**
		 * Slot index into the local slot array: -1 means no slot is chosen for the current channel
		 * yet, and -2 means the iteration is exhausted.
		 */
		private int aTmpP = -1;
		private int aTmpTimeIn, aTmpTimeOut;
		private int aTmpChannelIn, aTmpChannelOut;
		private int aTmpChannelCount;
		/**
		 * Day index of the window start relative to aTimeInAligned; seek looks at this day's slot
		 * and its two neighbours only.
		 */
		private int aTmpDayPos;

		BroadcastIteratorImpl()
		{
			final int channelPos = aViewPortChannelPosition;
			final int channelSize = aChannelSize;
			final int hourPos = getHourViewPortPosition();
			final long hourSize = aHourSize;

			// Converts the viewport pixel offset to seconds after aTimeIn, e.g. hourPos 300 at
			// hourSize 100 gives 300*3600000/100/1000 = 10800 s, three hours in.
			aTmpTimeIn = (int) (hourPos * 3600000L / hourSize / 1000 + aTimeIn);
			// Window length in seconds, e.g. a 400 px viewport at 100 px per hour gives 14400 s.
			aTmpTimeOut = (int) (aTmpTimeIn + aViewPortHourSize * 3600L / hourSize);
			aTmpChannelIn = channelPos / channelSize;
			// Last visible row, clamped to the content, e.g. channelPos 0, viewport 250 and rows
			// of 50 give 249/50 = row 4, so rows 0..4.
			aTmpChannelOut = Math.min(channelPos + aViewPortChannelSize - 1, aContentChannelSize - 1) / channelSize;
			aTmpChannelCount = getChannelCount();
			aTmpDayPos = TimeUtil.getRemoteDayDiff(aTimeInAligned, BroadcastFactoryNG.alignRemoteDay(aTmpTimeIn));

			// Positions on the first match up front so hasNext() is correct before the first
			// next().
			seek();
		}

		@Override
		public boolean hasNext()
		{
			return (aTmpP != -2);
		}

		@Override
		public BroadcastElement next()
		{
			// Must only be called while hasNext() is true, since the current slot is read through
			// aTmpP.
			if (aElement == null)
			{
				aElement = new BroadcastElement();
				aElement.channelSize = aChannelSize;
			}

			final BroadcastNG nextBroadcast = aLocalBroadcastChannelNGs[aTmpP].broadcasts[aTmpI];
			aElement.broadcast = nextBroadcast;
			aElement.channelPosition = aTmpChannelIn * aChannelSize;
			// Whole hours and the remainder inside the hour are scaled apart, e.g. 5400 s after
			// aTimeIn at 100 px per hour gives 1*100 + 1800*100/3600 = 150.
			aElement.hourPosition = ((nextBroadcast.time - aTimeIn) / 3600) * aHourSize + (((nextBroadcast.time - aTimeIn) % 3600) * aHourSize) / 3600;
			aElement.hourPositionEnd = ((nextBroadcast.timeEnd - aTimeIn) / 3600) * aHourSize + (((nextBroadcast.timeEnd - aTimeIn) % 3600) * aHourSize) / 3600;
			aElement.hourSize = ((nextBroadcast.timeEnd - nextBroadcast.time) * aHourSize) / 3600;
			aElement.channelIn = aTmpChannelIn;

			// Advances after the element is filled, so hasNext() already reflects the following
			// broadcast.
			seek();

			return aElement;
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}

		/**
		 * Moves to the next broadcast that overlaps the window, first inside the current slot,
		 * then in the other day slots of the same channel, then in later channels. Work is done on
		 * locals and written back at the end.
		 */
		private void seek()
		{
			int tmpP = aTmpP;
			if (tmpP == -2)
				return;

			final int timeDays = aTmpDayPos;
			final int channelCount = aTmpChannelCount;
			int tmpChannelIn = aTmpChannelIn;
			final int tmpTimeIn = aTmpTimeIn;
			final int tmpTimeOut = aTmpTimeOut;
			int tmpI = aTmpI;

			final BroadcastChannelNG[] localBroadcastChannelNGs = getLocalBroadcastChannelNGs();

			while (tmpChannelIn <= aTmpChannelOut)
			{
				// 0: same day, 1: previous day, 2: following day
				int j;
				if (tmpP != -1)
				{
					final BroadcastChannelNG nextChannel = localBroadcastChannelNGs[tmpP];
					if (nextChannel != null)
					{
						final BroadcastNG[] broadcasts = nextChannel.broadcasts;
						++tmpI;
						if (tmpI < broadcasts.length)
						{
							final BroadcastNG nextBroadcast = broadcasts[tmpI];
							// Only the start is checked against the window end here, treating the
							// slot's array as ordered by start once an overlapping broadcast has
							// been found.
							if (nextBroadcast.time < tmpTimeOut)
								break;

							++tmpChannelIn;
							j = 0;
						} else
						{
							// p2 is the same-day slot of the current channel; if the exhausted
							// slot is that one or the previous day's, the following day is tried
							// next (j = 2), otherwise the channel is done.
							final int p2 = timeDays * channelCount + tmpChannelIn;
							if (p2 >= tmpP)
							{
								j = 2;
							} else
							{
								++tmpChannelIn;
								j = 0;
							}
						}
					} else
					{
						++tmpChannelIn;
						j = 0;
					}
				} else
				{
					j = 0;
				}

				BroadcastChannelNG nextChannel = null;

				// Candidate order is same day, previous day, following day; the first slot that
				// holds an overlapping broadcast wins.
				for (; j < 3 && nextChannel == null; ++j)
				{
					// Example: 10 channels, day index 3, channel 4 and j = 1 give 3*10 + 4 - 10 =
					// 24, the previous day's slot.
					tmpP = timeDays * channelCount + tmpChannelIn + (j == 0 ? 0 : j == 1 ? -channelCount : channelCount);
					// Skips neighbours before the first day or after the last day of the array.
					if (tmpP < 0 || tmpP >= localBroadcastChannelNGs.length)
						continue;

					nextChannel = localBroadcastChannelNGs[tmpP];
					if (nextChannel == null)
						continue;

					final BroadcastNG[] broadcasts = nextChannel.broadcasts;
					for (tmpI = 0; tmpI < broadcasts.length; ++tmpI)
					{
						final BroadcastNG b2 = broadcasts[tmpI];
						// Overlap test: a broadcast running across the window start, or starting
						// strictly inside the window. For window 3600..7200, 3000..4000 and
						// 5000..6000 match, while one starting at 7200 does not.
						if ((b2.time <= tmpTimeIn && b2.timeEnd > tmpTimeIn) || (b2.time < tmpTimeOut && b2.time > tmpTimeIn))
						{
							break;
						}
					}

					if (tmpI == broadcasts.length)
					{
						nextChannel = null;
					}
				}

				if (nextChannel != null)
					break;

				++tmpChannelIn;
				tmpP = -1;
			}

			// Passing the last visible row marks the iterator exhausted with -2.
			aTmpP = (tmpChannelIn <= aTmpChannelOut) ? tmpP : -2;
			aTmpI = tmpI;
			aTmpChannelIn = tmpChannelIn;
		}
	}

	private int aChannelSize;
	/**
	 * One flag per day/channel slot, set while a request covering that slot is outstanding.
	 */
	private boolean[] aChannelsInRequest;
	private int aContentChannelSize;
	private int aContentHourSize;
	/**
	 * Data requests still pending that this cursor listens to.
	 */
	private Array<BroadcastDataNG> aDatas = new Array<BroadcastDataNG>();
	private int aHourSize;

	private boolean aLoading;

	/**
	 * Day-major slot array of size aTimeDays times channel count, indexed by day * channelCount +
	 * channel.
	 */
	private BroadcastChannelNG[] aLocalBroadcastChannelNGs;
	/**
	 * Anchor kept until the viewport is first placed; returned by createAnchor meanwhile.
	 */
	private BroadcastMatrixAnchor aPendingAnchor;
	private int aTimeDays;
	private int aTimeHours;
	/**
	 * Content start and end in seconds; the Aligned fields hold the matching day starts.
	 */
	private int aTimeIn;
	private int aTimeInAligned;
	private int aTimeOut;
	private int aTimeOutAligned;
	/**
	 * Cached filtered channel list; null forces getChannels to rebuild it.
	 */
	private int[] aTmpChannels;
	/**
	 * Reusable buffer of channel ids for one request; only its first j entries are sent.
	 */
	private int[] aTmpRequestChannels;
	private int aViewPortChannelPosition;
	private int aViewPortChannelSize;
	/**
	 * The shift is subtracted together with half the viewport when centering on a time.
	 */
	private int aViewPortHourPosition, aViewPortHourPositionShift;
	private int aViewPortHourSize;
	/**
	 * False until getHourViewPortPosition has placed the viewport; moves are refused while false.
	 */
	private boolean aViewPortPositionIsSet;
	private final BroadcastMatrixCursor aCursor;

	BroadcastMatrixCursorChannelImpl(final BroadcastMatrixCursor cursor)
	{
		aCursor = cursor;
	}

	@Override
	boolean configure(final int hourSize, final int channelSize, final int viewPortHourSize, final int viewPortChannelSize, final int viewPortHourPositionShift)
	{
		int viewPortHourPos = aViewPortHourPosition;
		int viewPortChannelPos = aViewPortChannelPosition;

		aViewPortHourPositionShift = viewPortHourPositionShift;

		boolean doReeval = false;
		boolean viewChanged = false;
		boolean posChanged = false;

		if (aHourSize != hourSize)
		{
			// Content width is whole hours times the new scale, e.g. 48 hours at 100 px give 4800.
			aContentHourSize = aTimeHours * hourSize;
			if (aViewPortPositionIsSet)
			{
				// The whole hours and the pixel remainder inside the hour are rescaled apart. The
				// old aHourSize must still be set at this point, so the assignment
				// comes after.
				viewPortHourPos = (viewPortHourPos / aHourSize) * hourSize + (viewPortHourPos % aHourSize) * hourSize / aHourSize;

				if (viewPortHourPos + viewPortHourSize > aContentHourSize)
				{
					viewPortHourPos = aContentHourSize - viewPortHourSize;
				}
			}
			aHourSize = hourSize;
			doReeval = true;
		}

		if (aViewPortHourSize != viewPortHourSize)
		{
			aViewPortHourSize = viewPortHourSize;

			if (aViewPortPositionIsSet)
			{
				if (aContentHourSize - viewPortHourSize < viewPortHourPos)
				{
					viewPortHourPos = aContentHourSize - viewPortHourSize;
				}
			}

			viewChanged = true;
		}

		// Clamping to zero after the end clamp keeps the position valid when the content is
		// narrower than the viewport.
		if (viewPortHourPos < 0)
		{
			viewPortHourPos = 0;
		}

		if (aViewPortHourPosition != viewPortHourPos)
		{
			aViewPortHourPosition = viewPortHourPos;
			posChanged = true;
			viewChanged = true;
		}

		if (aChannelSize != channelSize)
		{
			aContentChannelSize = getChannelCount() * channelSize;
			if (aViewPortPositionIsSet)
			{
				// Rescales from the stored position, e.g. 125 at 50 px rows becoming 40 px rows
				// gives 2*40 + 25*40/50 = 100.
				viewPortChannelPos = (aViewPortChannelPosition / aChannelSize) * channelSize + (aViewPortChannelPosition % aChannelSize) * channelSize / aChannelSize;

				if (viewPortChannelPos + viewPortChannelSize > aContentChannelSize)
				{
					viewPortChannelPos = aContentChannelSize - viewPortChannelSize;
					viewChanged = true;
				}
			}
			aChannelSize = channelSize;
			doReeval = true;
		}

		if (aViewPortChannelSize != viewPortChannelSize)
		{
			aViewPortChannelSize = viewPortChannelSize;

			if (aViewPortPositionIsSet)
			{
				if (viewPortChannelPos + viewPortChannelSize > aContentChannelSize)
				{
					viewPortChannelPos = aContentChannelSize - viewPortChannelSize;
				}
			}

			viewChanged = true;
		}

		if (viewPortChannelPos < 0)
		{
			viewPortChannelPos = 0;
		}

		if (aViewPortChannelPosition != viewPortChannelPos)
		{
			aViewPortChannelPosition = viewPortChannelPos;
			posChanged = true;
			viewChanged = true;
		}

		if (viewChanged)
		{
			fireOnViewPortChanged();
		}

		if (posChanged)
		{
			aCursor.fireOnViewPortPositionChanged();
		}

		return viewChanged || doReeval;
	}

	@Override
	void attach()
	{
		// aTimeIn is set inside the expression and then aligned to its day start.
		aTimeInAligned = BroadcastFactoryNG.alignRemoteDay(aTimeIn = (int) (TimeUtil.getRemoteMinDate() / 1000));
		aTimeOutAligned = BroadcastFactoryNG.alignRemoteDay(aTimeOut = (int) (TimeUtil.getRemoteMaxDate() / 1000));
		// Day count is inclusive of both end days; aTimeHours is rounded down, e.g. a 90000 s
		// range gives 25 hours.
		aTimeDays = TimeUtil.getRemoteDayDiff(aTimeInAligned, aTimeOutAligned) + 1;
		aTimeHours = (aTimeOut - aTimeIn) / 3600;

		// Uses the current row scale; configure recomputes this when the scale changes.
		aContentChannelSize = getChannelCount() * aChannelSize;

		refresh();
		if (aHourSize >= 0)
		{
			fireOnViewPortChanged();
		}
	}

	@Override
	ICursorAnchor createAnchor()
	{
		// A pending anchor is returned unchanged so a position requested before placement is not
		// lost.
		if (aPendingAnchor != null)
		{
			return aPendingAnchor;
		}

		if (aHourSize > 0 && aChannelSize > 0)
		{
			return new BroadcastMatrixAnchor(aHourSize, aViewPortHourPosition, aChannelSize, aViewPortChannelPosition);
		}

		return null;
	}

	@Override
	void detach()
	{
		aLocalBroadcastChannelNGs = null;

		aChannelsInRequest = null;
		aTmpChannels = null;

		while (!aDatas.isEmpty())
		{
			final BroadcastDataNG dataNG = aDatas.pop();
			dataNG.removeListener(this);
			BroadcastFactoryNG.remove(dataNG);
		}

		if (aLoading)
		{
			aLoading = false;
			fireOnLoadingChanged(false);
		}
	}

	void fireOnLoadingChanged(final boolean loading)
	{
		// Only matrix listeners are notified; iterating the copy-on-write list tolerates listeners
		// changing during the loop.
		CopyOnWriteArrayList<ICursor.CursorListener> listeners = aCursor.aCursorListeners;
		if (listeners != null)
		{
			for (ICursor.CursorListener l : listeners)
			{
				if (l instanceof IMatrixCursor.CursorListener)
				{
					((IMatrixCursor.CursorListener) l).onLoadingChanged(loading);
				}
			}
		}
	}

	void fireOnViewPortChanged()
	{
		CopyOnWriteArrayList<ICursor.CursorListener> listeners = aCursor.aCursorListeners;
		if (listeners != null)
		{
			for (ICursor.CursorListener l : listeners)
			{
				if (l instanceof IMatrixCursor.CursorListener)
				{
					((IMatrixCursor.CursorListener) l).onViewPortChanged();
				}
			}
		}
	}

	@Override
	int getChannelContentSize()
	{
		return aContentChannelSize;
	}

	@Override
	int getChannelId(final int i)
	{
		// Returns 0 for any index outside the filtered channel list.
		if (i < 0)
			return 0;

		final int[] channels = getChannels();
		if (channels == null || channels.length <= i)
			return 0;

		return channels[i];
	}

	private int getChannelCount()
	{
		final int[] channels = getChannels();
		return channels == null ? 0 : channels.length;
	}

	@Override
	int getChannelViewPortPosition()
	{
		return aViewPortChannelPosition;
	}

	@Override
	int getChannelViewPortSize()
	{
		return aViewPortChannelSize;
	}

	@Override
	int getHourContentSize()
	{
		return aContentHourSize;
	}

	@Override
	int getHourViewPortPosition()
	{
		if (!aViewPortPositionIsSet)
		{
			if (aHourSize <= 0 || aViewPortHourSize <= 0)
				return 0;

			int time = aCursor.aQuery.getTimeRemote();
			// With no query time set, the server time is stored into the query first.
			if (time == 0)
			{
				aCursor.aQuery.setTime(HttpClient.getServerTimeInt(), true);
				time = aCursor.aQuery.getTimeRemote();
			}

			final long minDate = TimeUtil.getRemoteMinDate();

			if (minDate == -1)
			{
				return 0;
			}

			int pos;
			if (aPendingAnchor != null)
			{
				final BroadcastMatrixAnchor anchor = aPendingAnchor;
				aPendingAnchor = null;

				if (aHourSize != anchor.hourSize)
				{
					// Rescales the anchor, e.g. hourPos 250 at 100 px becoming 80 px gives 2*80 +
					// 0.5*80 = 200.
					pos = anchor.hourPos / anchor.hourSize * aHourSize;
					if (anchor.hourPos % anchor.hourSize > 0)
					{
						pos = (int) (pos + ((float) (anchor.hourPos % anchor.hourSize)) / anchor.hourSize * aHourSize);
					}
				} else
				{
					pos = anchor.hourPos;
				}

				if (aChannelSize != anchor.channelSize)
				{
					aViewPortChannelPosition = anchor.channelPos / anchor.channelSize * aChannelSize;
					if (anchor.channelPos % anchor.channelSize > 0)
					{
						aViewPortChannelPosition = (int) (aViewPortChannelPosition + ((float) (anchor.channelPos % anchor.channelSize)) / anchor.channelSize
								* aChannelSize);
					}

				} else
				{
					aViewPortChannelPosition = anchor.channelPos;
				}
			} else
			{
				// center the viewport on the query time
				final int n = time - ((int) (minDate / 1000));
				// Example: 9000 s after the min date at 100 px gives 2*100 + 1800*100/3600 = 250;
				// with a 400 px viewport and no shift the start is 250 - 200 = 50.
				pos = ((n / 3600) * aHourSize + (((n % 3600) * aHourSize) / 3600)) - (aViewPortHourSize / 2 + aViewPortHourPositionShift);
			}

			if (pos + aViewPortHourSize > aContentHourSize)
			{
				pos = aContentHourSize - aViewPortHourSize;
			}

			aViewPortHourPosition = pos < 0 ? 0 : pos;

			aViewPortPositionIsSet = true;

			// Loads the data for the newly placed viewport before listeners learn of the position.
			refresh();
			aCursor.fireOnViewPortPositionChanged();
		}

		return aViewPortHourPosition;
	}

	@Override
	int getHourViewPortSize()
	{
		return aViewPortHourSize;
	}

	@Override
	int getNowViewPortPosition()
	{
		final long serverTime = HttpClient.getServerTime();
		if (serverTime <= 0)
			return Integer.MIN_VALUE;

		return (int) ((serverTime - (aTimeIn * 1000L)) * aHourSize / 3600000L);
	}

	@Override
	long getNextNowViewPortPositionChange(final int diff)
	{
		final long serverTime = HttpClient.getServerTime();
		if (serverTime <= 0)
			return Long.MIN_VALUE;

		final long now = serverTime - (aTimeIn * 1000L);
		final int nowPos = (int) (now * aHourSize / 3600000L);

		if (nowPos <= aViewPortHourPosition)
		{
			return (aViewPortHourPosition * 3600000L / aHourSize) - now;
		}

		if (diff < nowPos)
		{
			return 0;
		}

		final int rightPos = diff + 1;
		if (rightPos >= aViewPortHourPosition + aViewPortHourSize)
			return Long.MIN_VALUE;

		return rightPos * 3600000L / aHourSize - now;
	}

	@Override
	int getTimeAt(final int hourPos)
	{
		final int hourSize = aHourSize;
		// Inverse of the pixel mapping, e.g. 150 at 100 px gives aTimeIn + 3600 + 1800; 0 while
		// the scale is unset.
		return hourSize > 0 ? (int) (aTimeIn + (hourPos / hourSize) * 3600 + (((float) (hourPos % hourSize)) / hourSize) * 3600) : 0;
	}

	@Override
	int getTimeIn()
	{
		return aTimeIn;
	}

	@Override
	int getTimeOut()
	{
		return aTimeOut;
	}

	private int[] getChannels()
	{
		if (aTmpChannels == null)
		{
			if (aCursor.aAttached)
			{
				int[] channels = aCursor.aQuery.getChannelIds();

				int len = channels == null ? 0 : channels.length;
				for (int i = 0; i < len; ++i)
				{
					final Channel channel = AbstractSession.getChannelById(channels[i]);
					// Known, non-streaming channels are kept; the rest are removed.
					if (channel != null && !channel.isStreaming)
						continue;

					if (channels.length == len)
					{
						// Clones before the first removal so the query's array is never changed in
						// place.
						channels = channels.clone();
					}

					if (i + 1 < len)
					{
						System.arraycopy(channels, i + 1, channels, i, len - i - 1);
					}

					--len;
					// Re-examines index i, which now holds the shifted next id.
					--i;
				}

				if (len == 0)
				{
					channels = Helper.EMPTY_INT_ARRAY;
				} else if (len != channels.length)
				{
					final int[] channelsNew = new int[len];
					System.arraycopy(channels, 0, channelsNew, 0, len);
					channels = channelsNew;
				}
				aTmpChannels = channels;
			}

			if (aTmpChannels == null)
			{
				aTmpChannels = Helper.EMPTY_INT_ARRAY;
			}
		}

		return aTmpChannels;
	}

	private boolean[] getChannelsInRequest()
	{
		// Reallocation whenever days times channels changes drops every flag, and the slot array
		// below behaves the same.
		if (aChannelsInRequest == null || aChannelsInRequest.length != aTimeDays * getChannelCount())
		{
			aChannelsInRequest = new boolean[aTimeDays * getChannelCount()];
		}
		return aChannelsInRequest;
	}

	private BroadcastChannelNG[] getLocalBroadcastChannelNGs()
	{
		if (aLocalBroadcastChannelNGs == null || aLocalBroadcastChannelNGs.length != aTimeDays * getChannelCount())
		{
			aLocalBroadcastChannelNGs = new BroadcastChannelNG[aTimeDays * getChannelCount()];
		}
		return aLocalBroadcastChannelNGs;
	}

	private void refresh()
	{
		if (aHourSize > 0)
		{
			final Array<BroadcastDataNG> datas = aDatas;

			final int channelPos = aViewPortChannelPosition;
			final int channelSize = aChannelSize;
			final int hourPos = aViewPortHourPosition;
			final long hourSize = aHourSize;

			final int tmpTimeIn = (int) (hourPos * 3600000L / hourSize / 1000 + aTimeIn);
			// The window end is clamped to aTimeOut so no day after the content is requested.
			final int tmpTimeOut = Math.min(aTimeOut, (int) (tmpTimeIn + aViewPortHourSize * 3600L / hourSize));

			final int[] channels = getChannels();
			if (channels != null)
			{
				boolean[] channelsInRequest = getChannelsInRequest();

				final int tmpChannelIn = channelPos / channelSize;
				final int tmpChannelOut = Math.min(channelPos + aViewPortChannelSize - 1, aContentChannelSize - 1) / channelSize;
				final int channelsPerRequest = aCursor.getChannelsPerRequest();

				final BroadcastChannelNG[] localBroadcastChannelNGs = getLocalBroadcastChannelNGs();

				int[] channelsInRequestFull = aTmpRequestChannels;

				final int tmpTimeDayIn = BroadcastFactoryNG.alignRemoteDay(tmpTimeIn);
				final int tmpTimeDayOut = BroadcastFactoryNG.alignRemoteDay(tmpTimeOut);
				final int tmpTimeDays = TimeUtil.getRemoteDayDiff(aTimeInAligned, tmpTimeDayIn);
				final int tmpTimeDayN = TimeUtil.getRemoteDayDiff(aTimeInAligned, tmpTimeDayOut);
				final Calendar cal = BroadcastFactoryNG.getRemoteCalendar2();

				// days before the visible range: keep only the adjacent day
				for (int i = 0, iEnd = channels.length * tmpTimeDays, iKeep = iEnd - channels.length; i < iEnd; ++i)
				{
					if (i < iKeep)
					{
						localBroadcastChannelNGs[i] = null;
					}
					channelsInRequest[i] = false;
				}

				// days after the visible range: keep only the adjacent day
				for (int i = channels.length * (tmpTimeDayN + 1), iEnd = i + channels.length, iLen = localBroadcastChannelNGs.length; i < iLen; ++i)
				{
					// Only days from the second one after the visible range lose their slots;
					// flags are cleared for every later day.
					if (iEnd <= i)
					{
						localBroadcastChannelNGs[i] = null;
					}
					channelsInRequest[i] = false;
				}

				for (int j = 0, jEnd = datas.size(); j < jEnd; ++j)
				{
					final BroadcastDataNG dataNG = datas.get(j);

					// Requests for days outside the visible range are dropped; their flags were
					// cleared by the loops above.
					if (dataNG.day < tmpTimeDayIn || dataNG.day > tmpTimeDayOut)
					{
						dataNG.removeListener(this);
						datas.removeAt(j);
						--jEnd;
						BroadcastFactoryNG.remove(dataNG);
						--j;
						continue;
					}

					final int[] dataChannels = dataNG.inChannelIds;

					int u;
					for (u = 0; u < dataChannels.length; ++u)
					{
						final int dataChannelId = dataChannels[u];

						int v;
						for (v = tmpChannelIn; v <= tmpChannelOut; ++v)
						{
							if (channels[v] == dataChannelId)
							{
								break;
							}
						}

						if (v <= tmpChannelOut)
						{
							break;
						}
					}

					// u reaching the end means none of the request's channels is visible.
					if (u != dataChannels.length)
						continue;

					dataNG.removeListener(this);
					datas.removeAt(j);
					--jEnd;
					BroadcastFactoryNG.remove(dataNG);
					--j;

					// Clears the dropped request's flags on its own day so those slots can be
					// requested again.
					final int dataDays = TimeUtil.getRemoteDayDiff(aTimeInAligned, dataNG.day);
					final int dataChannelPos = channels.length * dataDays;
					final int dataChannelPosEnd = dataChannelPos + channels.length;

					for (int t = dataChannelPos; t < dataChannelPosEnd; ++t)
					{
						final int channelId = channels[t % channels.length];

						for (int u2 = 0; u2 < dataChannels.length; ++u2)
						{
							if (dataChannels[u2] == channelId)
							{
								channelsInRequest[t] = false;
							}
						}
					}
				}

				// With no request left pending, no visible slot can still be in flight.
				if (datas.isEmpty())
				{
					for (int t = channels.length * tmpTimeDays, tEnd = channels.length * (tmpTimeDayN + 1); t < tEnd; ++t)
					{
						channelsInRequest[t] = false;
					}
				}

				// anfragen
				boolean loading = false;
				for (int z = tmpTimeDays; z <= tmpTimeDayN; ++z)
				{
					final int channelPosBase = channels.length * z;
					// Guards against a viewport row beyond the last channel.
					final int channelOutTmp = Math.min(tmpChannelOut, channels.length - 1);

					boolean loadingTmp = false;
					int j = 0;
					for (int y = tmpChannelIn; y <= channelOutTmp && j < channelsPerRequest; ++y)
					{
						final int n = y + channelPosBase;
						final int channelId = channels[y];
						final BroadcastChannelNG bnLocal = localBroadcastChannelNGs[n];
						if (bnLocal != null && !bnLocal.sparse)
							continue;

						// Loading counts any missing or sparse visible slot, even one already in
						// flight.
						loadingTmp = true;

						if (channelsInRequest[n])
							continue;

						if (channelsInRequestFull == null || channelsInRequestFull.length < channelsPerRequest)
						{
							channelsInRequestFull = new int[channelsPerRequest];
							aTmpRequestChannels = channelsInRequestFull;
						}

						channelsInRequestFull[j++] = channelId;
						channelsInRequest[n] = true;
					}

					if (j > 0)
					{
						// fill the request with channels around the visible ones
						for (int i = 0; j < channelsPerRequest; ++i)
						{
							final boolean a = tmpChannelIn - i >= 0;
							final boolean b = tmpChannelOut + i < channels.length;

							if (!a && !b)
							{
								break;
							}

							if (a)
							{
								final int n = channelPosBase + tmpChannelIn - i;
								final int channelId = channels[tmpChannelIn - i];
								final BroadcastChannelNG bnLocal = localBroadcastChannelNGs[n];
								if ((bnLocal == null || bnLocal.sparse) && !channelsInRequest[n])
								{
									channelsInRequestFull[j++] = channelId;
									channelsInRequest[n] = true;

									if (j >= channelsPerRequest)
										break;
								}
							}

							if (!b)
								continue;

							{
								final int n = channelPosBase + tmpChannelOut + i;
								final int channelId = channels[tmpChannelOut + i];
								final BroadcastChannelNG bnLocal = localBroadcastChannelNGs[n];
								if ((bnLocal != null && !bnLocal.sparse) || channelsInRequest[n])
									continue;

								channelsInRequestFull[j++] = channelId;
								channelsInRequest[n] = true;
							}
						}

						// Day start by calendar arithmetic from the first visible day rather than
						// adding a fixed number of seconds.
						cal.setTimeInMillis(tmpTimeDayIn * 1000L);
						cal.add(Calendar.DAY_OF_YEAR, z - tmpTimeDays);

						final BroadcastDataNG dataNG = BroadcastDataNG.obtainProgramByStation((int) (cal.getTimeInMillis() / 1000), false, false, channelsInRequestFull, j);

						// Already complete data (done equals rowCount) is applied at once as
						// final.
						if (updateData(dataNG, dataNG.done == dataNG.rowCount))
						{
							aCursor.fireOnCursorRefresh();
						}

						// Incomplete data is tracked, listened to and queued; its callbacks finish
						// it.
						if (dataNG.done != dataNG.rowCount)
						{
							loadingTmp = true;
							datas.push(dataNG);
							dataNG.addListener(this);
							BroadcastFactoryNG.enqueue(dataNG);
						} else
						{
							// already complete, check the same day again
							--z;
							loadingTmp = false;
						}
					}

					if (loadingTmp != false)
					{
						loading = true;
					}
				}

				if (loading != aLoading)
				{
					aLoading = loading;
					fireOnLoadingChanged(loading);
				}
			}
		}
	}

	/**
	 * A filter change lets the viewport be placed anew; a row change resets the channel position
	 * and, when attached, rebuilds everything through detach and attach.
	 */
	@Override
	void reeval(final boolean filterChanged, final boolean rowChanged)
	{
		if (filterChanged)
		{
			aViewPortPositionIsSet = false;
		}

		if (rowChanged)
		{
			aViewPortChannelPosition = 0;
			aTmpChannels = null;
			if (aCursor.aAttached)
			{
				detach();
				attach();
			}
		}
	}

	@Override
	boolean moveViewPortBy(final int hourDiff, final int channelDiff)
	{
		if (hourDiff == 0 && channelDiff == 0)
			return false;

		// This call may place the viewport first; if it still is not placed, nothing moves.
		int currentHourPos = getHourViewPortPosition();
		int currentChannelPos = getChannelViewPortPosition();

		if (!aViewPortPositionIsSet)
			return false;

		return moveViewPortTo(currentHourPos + hourDiff, currentChannelPos + channelDiff);
	}

	@Override
	boolean moveViewPortTo(int hourPos, int channelPos)
	{
		int currentHourPos = getHourViewPortPosition();
		int currentChannelPos = getChannelViewPortPosition();

		if (!aViewPortPositionIsSet)
			return false;

		// The end clamp comes before the zero clamp, so content narrower than the viewport lands
		// at 0, e.g. 300 px content and a 400 px viewport give -100 and then 0.
		if (hourPos + aViewPortHourSize > aContentHourSize)
		{
			hourPos = aContentHourSize - aViewPortHourSize;
		}

		if (hourPos < 0)
		{
			hourPos = 0;
		}

		if (channelPos + aViewPortChannelSize > aContentChannelSize)
		{
			channelPos = aContentChannelSize - aViewPortChannelSize;
		}

		if (channelPos < 0)
		{
			channelPos = 0;
		}

		if (currentHourPos != hourPos || currentChannelPos != channelPos)
		{
			aViewPortHourPosition = hourPos;
			aViewPortChannelPosition = channelPos;
			refresh();
			aCursor.fireOnViewPortPositionChanged();
			return true;
		}

		return false;
	}

	@Override
	boolean moveViewPortTo(final ICursorAnchor anchor)
	{
		if (anchor instanceof BroadcastMatrixAnchor)
		{
			final BroadcastMatrixAnchor anchorTmp = (BroadcastMatrixAnchor) anchor;

			// Before placement the anchor is stored and applied by getHourViewPortPosition.
			if (!aViewPortPositionIsSet)
			{
				aPendingAnchor = anchorTmp;
				return true;
			}

			// Rescales both axes if either scale differs; the axis with the same scale keeps its
			// value.
			if (aHourSize != anchorTmp.hourSize || aChannelSize != anchorTmp.channelSize)
			{
				int hourPos = anchorTmp.hourPos / anchorTmp.hourSize * aHourSize;
				if (anchorTmp.hourPos % anchorTmp.hourSize > 0)
				{
					hourPos = (int) (hourPos + ((float) (anchorTmp.hourPos % anchorTmp.hourSize)) / anchorTmp.hourSize * aHourSize);
				}

				int channelPos = anchorTmp.channelPos / anchorTmp.channelSize * aChannelSize;
				if (anchorTmp.channelPos % anchorTmp.channelSize > 0)
				{
					channelPos = (int) (channelPos + ((float) (anchorTmp.channelPos % anchorTmp.channelSize)) / anchorTmp.channelSize * aChannelSize);
				}

				aPendingAnchor = null;
				return moveViewPortTo(hourPos, channelPos);
			}

			aPendingAnchor = null;

			return moveViewPortTo(anchorTmp.hourPos, anchorTmp.channelPos);
		}

		return false;
	}

	@Override
	boolean moveViewPortToTime(final int timeTmp, final int mode)
	{
		getHourViewPortPosition();
		int newChannelPos = getChannelViewPortPosition();

		if (!aViewPortPositionIsSet)
			return false;

		// Example: time 5400 s after aTimeIn at 100 px gives 150, minus 200 with bit 1 and a 400
		// px viewport, before clamping.
		final int time = MathUtils.constrain(timeTmp, aTimeIn, aTimeOut);

		// mode bit 1: center on the time, bit 2: scroll to the first channel
		return moveViewPortTo((((time - aTimeIn) / 3600 * aHourSize + (int) (((time - aTimeIn) % 3600) / 3600F * aHourSize) + ((mode & 1) != 0 ? -(aViewPortHourSize / 2 + aViewPortHourPositionShift) : 0))), ((mode & 2) != 0 ? 0 : newChannelPos));
	}

	@Override
	public void onBroadcastDataDone(final BroadcastDataNG data)
	{
		// Only requests this cursor still tracks count; finishing calls updateData with done so
		// their flags clear and refresh can request again.
		int index = aDatas.indexOf(data);
		if (index >= 0)
		{
			aDatas.removeAt(index);
			if (updateData(data, true))
			{
				refresh();
				aCursor.fireOnCursorRefresh();
			}
		}
	}

	@Override
	public void onBroadcastDataFailed(final BroadcastDataNG data, final String message, final int id)
	{
		int index = aDatas.indexOf(data);
		if (index >= 0)
		{
			aDatas.removeAt(index);
			// The error is reported before the partial rows are applied.
			aCursor.fireError(message);
			if (updateData(data, true))
			{
				refresh();
				aCursor.fireOnCursorRefresh();
			}
		}
	}

	@Override
	public void onBroadcastDataStart(final BroadcastDataNG data)
	{
		// Partial progress: rows are applied, but sparse slots keep their in-request flag.
		if (aDatas.indexOf(data) >= 0 && updateData(data, false))
		{
			refresh();
			aCursor.fireOnCursorRefresh();
		}
	}

	@Override
	public void onBroadcastDataUpdate(final BroadcastDataNG data)
	{
		if (aDatas.indexOf(data) >= 0 && updateData(data, false))
		{
			refresh();
			aCursor.fireOnCursorRefresh();
		}
	}

	@Override
	BroadcastIteratorImpl iterator()
	{
		// No iterator while either scale is zero.
		if (aHourSize == 0 || aChannelSize == 0)
			return null;

		return new BroadcastIteratorImpl();
	}

	@Override
	boolean isEmpty()
	{
		return false;
	}

	private boolean updateData(final BroadcastDataNG data, final boolean done)
	{
		BroadcastChannelNG[] rows = data.rows;
		if (rows != null)
		{
			final int[] channels = getChannels();
			final int channelCount = channels.length;
			final int channelBasePos = channelCount * TimeUtil.getRemoteDayDiff(aTimeInAligned, data.day);
			final BroadcastChannelNG[] localBroadcastChannelNGs = getLocalBroadcastChannelNGs();
			final boolean[] channelsInRequest = getChannelsInRequest();
			boolean dataChanged = false;
			for (int i = 0; i < rows.length; ++i)
			{
				final BroadcastChannelNG bn = rows[i];
				if (bn != null)
				{
					final int bnId = bn.channelId;

					for (int j = 0; j < channelCount; ++j)
					{
						if (channels[j] == bnId)
						{
							final int n = j + channelBasePos;
							if (localBroadcastChannelNGs[n] != bn)
							{
								localBroadcastChannelNGs[n] = bn;
								// A flag is cleared once a row is not sparse or the request is
								// final.
								if (!bn.sparse || done)
								{
									channelsInRequest[n] = false;
								}
								dataChanged = true;
							} else if (done)
							{
								channelsInRequest[n] = false;
							}

							break;
						}
					}
				}
			}

			return dataChanged;
		}

		return false;
	}
}
