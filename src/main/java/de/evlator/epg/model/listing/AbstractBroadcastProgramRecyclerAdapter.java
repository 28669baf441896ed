/*
 * Drives a program listing with one row per channel: each row maps to a channel id in aChannelIds,
 * and its view holder shows the broadcast at the shared time aTime, looked up through a
 * BroadcastProvider. Day data for each channel lives in a small per-channel LRU cache. A lookup
 * answers from that cache, falls back to an immediate single-channel fetch from BroadcastDataNG,
 * or records the missing day in the channel's request set and posts MSG_WALK_CACHE. Each handler
 * walk picks one day to load for all channels and registers a listener and a load director, so
 * partial results flow into the cache and visible holders redraw. Scroll callbacks keep the
 * visible channel range that steers both the walk and the load direction.
 */
package de.evlator.epg.model.listing;

import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.evlator.epg.model.IBroadcastProvider;
import de.evlator.epg.model.OnIndexChangedListener;
import de.evlator.epg.model.OnTimeChangedListener;
import de.evlator.gong.base.R;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.broadcast.IBroadcastLoadDirectionAdapter;
import de.evlator.gong.model.broadcast.TimeUtil;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.util.Helper;
import de.evlator.util.IntSet;

import java.util.Arrays;

/**
 * Each adapter position maps through mapAdapterToDataPosition either to an index into aChannelIds
 * or to a negative value. Every loop over holders or positions here skips the negative ones, so
 * only channel rows receive program data.
 */
public abstract class AbstractBroadcastProgramRecyclerAdapter extends AbstractBroadcastRecyclerAdapter {

	/**
	 * Handler message that runs one cache walk. Every poster checks hasMessages first, so at most
	 * one walk is queued at a time and a burst of requests collapses into a single walk.
	 */
	private static final int MSG_WALK_CACHE = 1;

	/**
	 * Set when scrollToTop is called while no RecyclerView is attached. The first attach performs
	 * the scroll and clears it, and restoreState clears it when the saved listing matches.
	 */
	private static final int FLAG_SCROLL_TO_TOP = 1 << 0;
	/**
	 * Set while an attached RecyclerView is settling after a fling. While it is set, the walk
	 * skips its visible-range passes and only checks that the current day is complete for every
	 * channel.
	 */
	private static final int FLAG_SCROLLING = 1 << 1;

	/**
	 * Number of day rows one LruChannel can hold; caching a fifth distinct day drops the least
	 * recently used one.
	 */
	private static final int LRU_CHANNEL_SIZE = 4;

	/**
	 * Lock for the aScrollChannelItemPosTop/Bottom pair, so the load director reads both values
	 * from the same scroll update.
	 */
	private final Object aScrollItemMutex = new Object();
	/**
	 * Multi-channel load currently in flight, or null. At most one exists, and the walk discards
	 * it when it targets another day.
	 */
	private BroadcastDataNG aData;
	private BroadcastDataListener aDataListener;
	/**
	 * Maps channel id to cached day rows. It is created lazily by the walk or by the provider.
	 * setData removes entries for channels no longer in aChannelIds, and the whole map is dropped
	 * on the last detach.
	 */
	private SparseArray<LruChannel> aCache;
	private BroadcastLoadDirector aDataLoadDirector;
	/**
	 * Channel ids in row order, indexed by data position; setData keeps the caller's array by
	 * reference.
	 */
	private int[] aChannelIds = Helper.EMPTY_INT_ARRAY;
	private int aFlags;
	/**
	 * Listing time shared by all rows, in the units used for broadcast times. Zero or less means
	 * no time is set, and the walk then does nothing.
	 */
	private int aTime;
	/**
	 * Row count computed by rebuild, or -1 when stale so the next getItemCount recomputes it.
	 */
	private int aItemCount;
	/**
	 * Scratch set of channel ids that received rows in moveDataToCache; it is reused and cleared
	 * at the end of each call.
	 */
	private IntSet aPopulateSet;
	/**
	 * First and last adapter positions of visible channel rows, as last reported by onScrolled; -1
	 * when unknown or empty.
	 */
	private int aScrollChannelItemPosTop = -1;
	private int aScrollChannelItemPosBottom = -1;
	/**
	 * Per-channel index reported by holders through aInternalOnIndexChangedListener. Only non-zero
	 * values are stored, so a missing key reads as index 0. Cleared whenever setData changes the
	 * time.
	 */
	private SparseIntArray aIndices;
	private OnScrollListener aOnScrollListener;
	private OnItemTouchListener aOnItemTouchListener;
	/**
	 * Created lazily on first bind or update, shared by all holders, and dropped on the last
	 * detach.
	 */
	private BroadcastProvider aBroadcastProvider;
	private OnBroadcastClickListener aOnBroadcastClickListener;
	private OnTimeChangedListener aOnTimeChangedListener;
	private OnIndexChangedListener aOnIndexChangedListener;

	// Precalculated time bounds
	private int aTimeIn;
	/**
	 * rebuild sets aTimeIn and aTimeOut. Provider lookups return false for times outside [aTimeIn,
	 * aTimeOut) and for days outside the two Aligned bounds.
	 */
	private int aTimeInAligned;
	private int aTimeOut;
	private int aTimeOutAligned;

	/**
	 * Returns the live map, so any change by the caller alters the indices used for binding and
	 * for saved state.
	 */
	public SparseIntArray getIndices() {
		return aIndices;
	}

	public boolean isEmpty() {
		return getItemCount() == 0;
	}

	/**
	 * A stale count (-1) triggers rebuild, which also refreshes the time bounds, and posts a walk
	 * so loading starts as soon as rows exist. Example: after setData with five channels, the
	 * first call computes the count from refillAdPositions(5, 0) and queues MSG_WALK_CACHE.
	 */
	public int getItemCount() {
		if (aItemCount == -1) {
			rebuild();
			triggerCacheWalker();
		}

		return aItemCount;
	}

	/**
	 * Channel and time changes are handled separately. A new channel list prunes the cache, marks
	 * the count stale, scrolls to top and needs a full notify. A new time clears the indices and,
	 * when rows already exist, updates visible holders in place. Example: same channels, new time,
	 * aItemCount 12 -> updateTime and a walk, but no notifyDataSetChanged. With a stale count and
	 * a new time only the notify is issued, and getItemCount posts the walk later.
	 */
	public void setData(int[] pChannelIds, int pTime) {
		// Compares contents, so an equal new array counts as unchanged and the old array is kept.
		final boolean lChanged = !Arrays.equals(aChannelIds, pChannelIds);
		boolean lChanged2 = false;
		boolean lChanged1 = false;

		if (lChanged) {
			aChannelIds = pChannelIds;

			if (aCache != null) {
				SparseArray<LruChannel> lCache = aCache;

				// Walks backwards because removeAt shifts the later entries down.
				for (int i = lCache.size() - 1; i >= 0; --i) {
					final int lChannelId = lCache.keyAt(i);
					boolean ok = false;

					for (int j = pChannelIds.length - 1; j >= 0; --j) {
						if (pChannelIds[j] == lChannelId) {
							ok = true;
							break;
						}
					}

					if (!ok) lCache.removeAt(i);
				}
			}

			aItemCount = -1;
			lChanged1 = true;
			lChanged2 = true;
			scrollToTop();
		}

		if (aTime != pTime) {
			aTime = pTime;

			// Every per-channel index falls back to 0 when setData changes the time.
			if (aIndices != null)
				aIndices.clear();

			// Zero rows need neither an update nor a notify. A stale count only needs the notify,
			// since binding after it reads the new time.
			if (aItemCount > 0) {
				lChanged1 = true;
				updateTime();
			} else if (aItemCount == -1) {
				lChanged2 = true;
			}

			// pChanged false marks a change that came from setData; the internal holder listener
			// forwards with true.
			if (aOnTimeChangedListener != null)
				aOnTimeChangedListener.onTimeChanged(pTime, false);
		}

		if (lChanged2)
			notifyDataSetChanged();
		if (lChanged1)
			triggerCacheWalker();
	}

	/**
	 * Posts a walk unless one is already queued; when no handler is available, nothing is
	 * scheduled.
	 */
	private void triggerCacheWalker() {
		final Handler lHandler = getHandler();

		if ((lHandler != null) && !lHandler.hasMessages(MSG_WALK_CACHE))
			lHandler.sendEmptyMessage(MSG_WALK_CACHE);
	}

	/**
	 * Rebinds every visible program holder to the new time, keeping each holder's channel;
	 * non-channel rows are skipped. Does nothing while detached.
	 */
	private void updateTime() {
		if ((aRecyclerViews == null) || aRecyclerViews.isEmpty())
			return;

		final int lTime = aTime;

		for (final RecyclerView lRecycler : aRecyclerViews) {
			for (int i = lRecycler.getChildCount() - 1; i >= 0; --i) {
				final AbstractViewHolder lHolder = (AbstractViewHolder)lRecycler.getChildViewHolder(lRecycler.getChildAt(i));
				if (!(lHolder instanceof AbstractProgramViewHolder))
					continue;

				final int lAdapterPosition = mapAdapterToDataPosition(lHolder.getAdapterPosition());
				if (lAdapterPosition < 0)
					continue;

				if (aBroadcastProvider == null)
					aBroadcastProvider = new BroadcastProvider();

				((AbstractProgramViewHolder)lHolder).update(aChannelIds[lAdapterPosition], lTime, aBroadcastProvider);
			}
		}
	}

	/**
	 * Rebinds only the holders showing pChannelId, using its stored index (0 when absent). Channel
	 * id 0 is ignored.
	 */
	private void updateIndex(int pChannelId) {
		if ((aRecyclerViews == null) || aRecyclerViews.isEmpty() || (pChannelId == 0))
			return;

		final int lTime = aTime;
		final int lIndex;

		if (aIndices != null)
			lIndex = aIndices.get(pChannelId, 0);
		else
			lIndex = 0;

		for (final RecyclerView lRecycler : aRecyclerViews) {
			for (int i = lRecycler.getChildCount() - 1; i >= 0; --i) {
				final AbstractViewHolder lHolder = (AbstractViewHolder)lRecycler.getChildViewHolder(lRecycler.getChildAt(i));
				if (!(lHolder instanceof AbstractProgramViewHolder))
					continue;

				final int lAdapterPosition = mapAdapterToDataPosition(lHolder.getAdapterPosition());
				if (lAdapterPosition < 0)
					continue;
				if (pChannelId != aChannelIds[lAdapterPosition])
					continue;

				if (aBroadcastProvider == null)
					aBroadcastProvider = new BroadcastProvider();

				((AbstractProgramViewHolder)lHolder).update(aChannelIds[lAdapterPosition], lTime, lIndex, aBroadcastProvider);
			}
		}
	}

	/**
	 * Recomputes the time bounds and the row count. With no channels every value becomes zero and
	 * the listing is empty.
	 */
	private void rebuild() {
		final int lChannelIdCount = aChannelIds.length;
		if (lChannelIdCount == 0) {
			aTimeIn = aTimeInAligned = aTimeOut = aTimeOutAligned = aItemCount = 0;
			return;
		}

		// The remote min and max dates are divided by 1000 to match the units that pTime is
		// compared in by the provider.
		aTimeIn = (int)(TimeUtil.getRemoteMinDate() / 1000);
		aTimeInAligned = BroadcastFactoryNG.alignRemoteDay(aTimeIn);
		aTimeOut = (int)(TimeUtil.getRemoteMaxDate() / 1000);
		aTimeOutAligned = BroadcastFactoryNG.alignRemoteDay(aTimeOut);

		// refillAdPositions from the base class turns the channel count into the adapter row
		// count. That count may include rows that map to no channel.
		aItemCount = refillAdPositions(lChannelIdCount, 0);
	}

	/**
	 * Acts only on a real transition. The walk posted afterwards lets the end of a fling run the
	 * visible-range passes that were skipped while settling.
	 */
	private void setScrollState(boolean pScrolling) {
		if (((aFlags & FLAG_SCROLLING) != 0) == pScrolling)
			return;

		aFlags = (aFlags & ~FLAG_SCROLLING) | (pScrolling ? FLAG_SCROLLING : 0);
		triggerCacheWalker();
	}

	/**
	 * On the first attach it performs a deferred scrollToTop and installs the shared scroll
	 * listener. It also seeds the scrolling flag from the current state and marks the count stale
	 * so the time bounds are recomputed.
	 */
	@Override
	protected void onAttachedToRecyclerViewFirst(RecyclerView pRecyclerView) {
		super.onAttachedToRecyclerViewFirst(pRecyclerView);

		if ((aFlags & FLAG_SCROLL_TO_TOP) != 0) {
			scrollToPosition(pRecyclerView, 0, scrollPositionOffset(0));
			aFlags &= ~FLAG_SCROLL_TO_TOP;
		}

		if (aOnScrollListener == null)
			aOnScrollListener = new OnScrollListener();

		pRecyclerView.addOnScrollListener(aOnScrollListener);
		setScrollState(pRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING);
		aItemCount = -1;
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView pRecyclerView) {
		pRecyclerView.removeOnScrollListener(aOnScrollListener);
		pRecyclerView.removeOnItemTouchListener(aOnItemTouchListener);
		super.onDetachedFromRecyclerView(pRecyclerView);
	}

	/**
	 * On the last detach, any in-flight load is unregistered and removed from BroadcastFactoryNG.
	 * The cache, provider and listeners are dropped, so the next attach starts empty.
	 */
	@Override
	protected void onDetachedFromRecyclerViewLast(RecyclerView pRecyclerView) {
		aBroadcastProvider = null;
		aOnScrollListener = null;
		aOnItemTouchListener = null;
		setScrollState(false);

		if (aData != null) {
			if (aDataListener != null)
				aData.removeListener(aDataListener);

			aData.setLoadDirectionAdapter(null);
			BroadcastFactoryNG.remove(aData);
			aData = null;
		}

		aDataListener = null;

		if (aCache != null) {
			aCache.clear();
			aCache = null;
		}

		aItemCount = -1;

		super.onDetachedFromRecyclerViewLast(pRecyclerView);
	}

	/**
	 * Saves only when both a time and channels are set. Channels and indices are referenced, not
	 * copied, and are written out when the state is parcelled.
	 */
	public void saveState(SparseArray<Parcelable> pState) {
		super.saveState(pState);

		if ((aTime > 0) && (aChannelIds.length > 0)) {
			final SavedState lSavedState = new SavedState();
			lSavedState.time = aTime;
			lSavedState.channelIds = aChannelIds;
			lSavedState.indicies = aIndices;
			pState.put(R.id.save_data_listing_program, lSavedState);
		}
	}

	/**
	 * Restoring never changes time, channels or indices. It only cancels a pending scroll-to-top
	 * when the saved state describes exactly the current listing, so any mismatch keeps a pending
	 * scroll-to-top.
	 */
	public void restoreState(SparseArray<Parcelable> pState) {
		super.restoreState(pState);

		final Parcelable lState = pState.get(R.id.save_data_listing_program);
		if (!(lState instanceof SavedState))
			return;

		final SavedState lSavedState = (SavedState)lState;
		if ((lSavedState.time != aTime) || !Arrays.equals(lSavedState.channelIds, aChannelIds))
			return;

		// Reads as (saved non-empty) or (current non-empty). Two empty or null maps match.
		// Otherwise both must exist, have equal size and hold identical key/value pairs position
		// by position, which works because SparseIntArray keeps its keys sorted.
		if ((lSavedState.indicies != null) && (lSavedState.indicies.size() != 0) || (aIndices != null) && (aIndices.size() != 0)) {
			if ((lSavedState.indicies == null) || (aIndices == null) || (lSavedState.indicies.size() != aIndices.size()))
				return;

			for (int k = aIndices.size() - 1; k >= 0; --k) {
				if ((lSavedState.indicies.keyAt(k) != aIndices.keyAt(k)) || (lSavedState.indicies.valueAt(k) != aIndices.valueAt(k)))
					return;
			}
		}

		aFlags &= ~FLAG_SCROLL_TO_TOP;
	}

	/**
	 * Merges each row of a loaded multi-channel result into the per-channel caches, then asks
	 * visible holders of the touched channels to redraw. Rows for channels not in aChannelIds are
	 * ignored.
	 */
	private void moveDataToCache(BroadcastDataNG pData) {
		final BroadcastChannelNG[] lRows = pData.rows;
		final int lDay = pData.day;

		SparseArray<LruChannel> lCache = aCache;
		IntSet lSet = aPopulateSet;

		l1: for (final BroadcastChannelNG lRow : lRows) {
			if (lRow == null) continue;

			LruChannel lChannel = lCache.get(lRow.channelId);
			if (lChannel == null) {
				for (final int k : aChannelIds) {
					if (k == lRow.channelId) {
						lChannel = new LruChannel();
						lCache.put(k, lChannel);
						break;
					}
				}

				if (lChannel == null) continue;
			}

			final BroadcastChannelNG[] lChanneldata = lChannel.data;
			final int[] lChannelDataDays = lChannel.dataDays;

			if (lChanneldata != null) {
				// Slots fill from index 0, so the first null ends the used part.
				for (int i = 0; (i < LRU_CHANNEL_SIZE) && (lChanneldata[i] != null); ++i) {
					if (lChannelDataDays[i] == lDay) {
						// A complete row replaces a cached sparse row for the same day. In every
						// other case the cached row is kept, the day stops being pending and the
						// channel is not refreshed.
						if (lRow.sparse != lChanneldata[i].sparse && !lRow.sparse) {
							break;
						}

						if (lChannel.requested != null) lChannel.requested.remove(lDay);
						continue l1;
					}
				}
			}

			// A sparse row leaves its day pending, so the walk's pending-request pass can still
			// pick that day.
			lChannel.moveToFront(lRow, lDay);
			if (lChannel.requested != null && !lRow.sparse) lChannel.requested.remove(lDay);

			if (lSet == null) aPopulateSet = lSet = new IntSet();

			lSet.add(lRow.channelId);
		}

		if ((lSet == null) || lSet.isEmpty() || (aRecyclerViews == null) || aRecyclerViews.isEmpty())
			return;

		for (final RecyclerView lRecycler : aRecyclerViews) {
			for (int i = lRecycler.getChildCount() - 1; i >= 0; --i) {
				final AbstractViewHolder lHolder = (AbstractViewHolder)lRecycler.getChildViewHolder(lRecycler.getChildAt(i));
				if (!(lHolder instanceof AbstractProgramViewHolder))
					continue;

				final int lAdapterPosition = mapAdapterToDataPosition(lHolder.getAdapterPosition());
				if (lAdapterPosition < 0)
					continue;
				if (!lSet.has(aChannelIds[lAdapterPosition]))
					continue;

				((AbstractProgramViewHolder)lHolder).update();
			}
		}

		// Emptied so the next merge can reuse it.
		lSet.clear();
	}

	/**
	 * Program holders get the internal listeners, then the channel, time and stored index for
	 * their row. The click listener is installed only while an external one exists.
	 */
	@Override
	public void onBindViewHolder(AbstractViewHolder pHolder, int pPosition) {
		if (pHolder instanceof AbstractProgramViewHolder) {
			if (aBroadcastProvider == null)
				aBroadcastProvider = new BroadcastProvider();

			((AbstractProgramViewHolder)pHolder).setOnBroadcastClickListener(aOnBroadcastClickListener != null ? aInternalOnBroadcastClickListener : null);
			((AbstractProgramViewHolder)pHolder).setOnTimeChangedListener(aInternalOnTimeChangedListener);
			((AbstractProgramViewHolder)pHolder).setOnIndexChangedListener(aInternalOnIndexChangedListener);

			// Program holders are expected only at positions that map to a channel; a negative
			// mapping would index outside aChannelIds.
			final int lAdapterPosition = mapAdapterToDataPosition(pPosition);
			final int lChannelId = aChannelIds[lAdapterPosition];
			((AbstractProgramViewHolder)pHolder).update(lChannelId, aTime, aIndices != null ? aIndices.get(lChannelId, 0) : 0, aBroadcastProvider);
		}

		super.onBindViewHolder(pHolder, pPosition);
	}

	/**
	 * Without an attached RecyclerView, the scroll is deferred through FLAG_SCROLL_TO_TOP until
	 * the first attach.
	 */
	public void scrollToTop() {
		if ((aRecyclerViews == null) || aRecyclerViews.isEmpty()) {
			aFlags |= FLAG_SCROLL_TO_TOP;

			return;
		}

		scrollToPosition(aRecyclerViews, 0, scrollPositionOffset(0));
		aFlags &= ~FLAG_SCROLL_TO_TOP;
	}

	/**
	 * Holders never see the external listener, only aInternalOnBroadcastClickListener, so only a
	 * switch between none and some listener touches holders. Example: replacing listener A with B
	 * just swaps the field, while setting A to null detaches the internal listener from every
	 * visible holder.
	 */
	public void setOnBroadcastClickListener(OnBroadcastClickListener pListener) {
		if (aOnBroadcastClickListener == pListener)
			return;
		if (aOnBroadcastClickListener == null) {
			aOnBroadcastClickListener = pListener;
			pListener = aInternalOnBroadcastClickListener;
		} else if (pListener != null) {
			aOnBroadcastClickListener = pListener;
			return;
		}
		else aOnBroadcastClickListener = null;
		if ((aRecyclerViews == null) || aRecyclerViews.isEmpty())
			return;

		for (final RecyclerView lRecycler : aRecyclerViews) {
			for (int i = lRecycler.getChildCount() - 1; i >= 0; --i) {
				final AbstractViewHolder lHolder = (AbstractViewHolder)lRecycler.getChildViewHolder(lRecycler.getChildAt(i));
				if (!(lHolder instanceof AbstractProgramViewHolder))
					continue;

				((AbstractProgramViewHolder)lHolder).setOnBroadcastClickListener(pListener);
			}
		}

		distributeOnBroadcastListener(pListener);
	}

	public void setOnIndexChangedListener(OnIndexChangedListener pListener) {
		aOnIndexChangedListener = pListener;
	}

	public void setOnTimeChangedListener(OnTimeChangedListener pListener) {
		aOnTimeChangedListener = pListener;
	}

	/**
	 * A refresh also posts a walk, so missing days are picked up again.
	 */
	@Override
	public void triggerRefresh() {
		super.triggerRefresh();
		triggerCacheWalker();
	}

	/**
	 * Taking the set from a channel leaves that channel's set null, which every lookup treats the
	 * same as an empty set.
	 */
	private IntSet newRequestSet() {
		if (aCache != null) {
			for (int i = aCache.size() - 1; i >= 0; --i) {
				final LruChannel lChannel = aCache.valueAt(i);
				if ((lChannel.requested == null) || !lChannel.requested.isEmpty())
					continue;

				// detach the empty set from its channel so it can be reused
				final IntSet lReturn = lChannel.requested;
				lChannel.requested = null;

				return lReturn;
			}
		}

		// minimal initial capacity
		return new IntSet(1);
	}

	/**
	 * One walk step chooses at most one day to load for all channels, starts or keeps that load,
	 * and stops. Later steps come from posts by the provider, the data listener, scroll-state
	 * changes and setData.
	 */
	@Override
	protected boolean handleMessage(Message pMessage) {
		if (super.handleMessage(pMessage))
			return true;
		switch (pMessage.what) {
			case MSG_WALK_CACHE :

				// Nothing to do until the adapter is attached with channels and a time set.
				if ((aRecyclerViews == null) || aRecyclerViews.isEmpty() || (aChannelIds.length == 0) || (aTime <= 0))
					return true;
				// The walk does nothing until onScrolled has reported a valid visible channel
				// range.
				if ((aScrollChannelItemPosTop > aScrollChannelItemPosBottom) || (aScrollChannelItemPosTop == -1) || (aScrollChannelItemPosBottom == -1))
					return true;

				SparseArray<LruChannel> lCache = aCache;
				// Current day as an aligned value, the key used in dataDays and in request sets.
				final int lDay = BroadcastFactoryNG.alignRemoteDay(aTime);
				final int[] lChannelIds = aChannelIds;
				int lTargetDay = 0;

				if (((aFlags & FLAG_SCROLLING) == 0) && (lCache != null)) {
					// scroll is not running, a good opportunity to finish pending tasks

					// first, prioritize all visible children (first pass)
					l2: for (int i = aScrollChannelItemPosTop; (i <= aScrollChannelItemPosBottom) && (lTargetDay == 0); ++i) {
						final int lAdapterPosition = mapAdapterToDataPosition(i);
						if (lAdapterPosition < 0)
							continue;

						final LruChannel lChannel = lCache.get(lChannelIds[lAdapterPosition]);
						if ((lChannel != null) && (lChannel.data != null)) {
							final BroadcastChannelNG[] lChanneldata = lChannel.data;
							final int[] lChannelDataDays = lChannel.dataDays;

							for (int k = 0; k < LRU_CHANNEL_SIZE; ++k) {
								if (lChannelDataDays[k] != lDay)
									continue;

								final BroadcastChannelNG lRow = lChanneldata[k];
								lChannel.moveToFront(lRow, lDay);
								if (lRow.sparse) break;
								else continue l2;
							}
						}

						// Reached when this visible channel has no current-day row or only a
						// sparse one. Example: visible channels A, B and C, with A complete and B
						// sparse -> the target is the current day and the pass stops at B.
						lTargetDay = lDay;
						break;
					}

					// second pass: pick a pending request of a visible channel
					for (int i = aScrollChannelItemPosTop; (i <= aScrollChannelItemPosBottom) && (lTargetDay == 0); ++i) {
						int lAdapterPosition = mapAdapterToDataPosition(i);
						if (lAdapterPosition < 0) continue;

						LruChannel lChannel = lCache.get(lChannelIds[lAdapterPosition]);
						if (lChannel == null) continue;

						IntSet lSet = lChannel.requested;
						if ((lSet == null) || (lSet.size() <= 0)) continue;

						// Takes the element at index 0 of the first visible channel that has
						// pending days; each pass stops as soon as a target is set.
						lTargetDay = lSet.get(0);
					}

					// drop pending requests of channels above the visible range
					for (int i = 0; i < aScrollChannelItemPosTop; ++i) {
						final int lAdapterPosition = mapAdapterToDataPosition(i);
						if (lAdapterPosition < 0)
							continue;

						// Off-screen channels lose their pending days, so requests made while
						// their rows were visible no longer drive loads.
						final LruChannel lChannel = lCache.get(lChannelIds[lAdapterPosition]);
						if ((lChannel != null) && (lChannel.requested != null))
							lChannel.requested.clear();
					}

					// and below the visible range
					for (int i = aScrollChannelItemPosBottom + 1; i < aItemCount; ++i) {
						final int lAdapterPosition = mapAdapterToDataPosition(i);
						if (lAdapterPosition < 0)
							continue;

						final LruChannel lChannel = lCache.get(lChannelIds[lAdapterPosition]);
						if ((lChannel != null) && (lChannel.requested != null))
							lChannel.requested.clear();
					}
				}

				// First walk with no cache at all: the cache is created and the current day is
				// loaded.
				if ((lTargetDay == 0) && (lCache == null)) {
					lCache = aCache = new SparseArray<>();
					lTargetDay = lDay;
				}

				// nothing pending, check that every channel holds complete data for the current day
				l4: if (lTargetDay == 0) {
					// Also runs while scrolling, when it is the only pass. The first channel
					// without a complete current-day row sets the target to the current day.
					l5: for (int z = 0, lChannelCount = lChannelIds.length; z < lChannelCount; ++z) {
						final LruChannel lChannel = lCache.get(lChannelIds[z]);
						if (lChannel == null) {
							lTargetDay = lDay;

							break l4;
						}

						final BroadcastChannelNG[] lData = lChannel.data;
						final int[] lDataDays = lChannel.dataDays;
						if (lData == null) {
							lTargetDay = lDay;

							break l4;
						}

						for (int k = 0; k < LRU_CHANNEL_SIZE; ++k) {
							if (lDataDays[k] != lDay) continue;

							final BroadcastChannelNG lRow = lData[k];
							lChannel.moveToFront(lRow, lDay);
							if (lRow.sparse) break;
							else continue l5;
						}

						lTargetDay = lDay;
						break l4;
					}
				}

				// A load for another day is detached and removed; a load for the target day keeps
				// running.
				if ((aData != null) && (aData.day != lTargetDay)) {
					aData.removeListener(aDataListener);
					aData.setLoadDirectionAdapter(null);
					BroadcastFactoryNG.remove(aData);
					aData = null;
				}

				// Nothing to load, or the load for this day is already running.
				if ((lTargetDay == 0) || (aData != null)) return true;

				// Results already available are merged at once. When every row is done no listener
				// is needed, and a new walk is posted to look for the next target.
				aData = BroadcastDataNG.obtainProgramByStation(lTargetDay, false, false, aChannelIds);
				moveDataToCache(aData);
				if (aData.done == aData.rowCount) {
					aData = null;
					if (!pMessage.getTarget().hasMessages(MSG_WALK_CACHE))
						pMessage.getTarget().sendEmptyMessage(MSG_WALK_CACHE);
				} else {
					// Otherwise the rest arrives through aDataListener, and aDataLoadDirector is
					// consulted for the load direction.
					if (aDataListener == null)
						aDataListener = new BroadcastDataListener();
					if (aDataLoadDirector == null)
						aDataLoadDirector = new BroadcastLoadDirector();

					aData.addListener(aDataListener);
					aData.setLoadDirectionAdapter(aDataLoadDirector);
					BroadcastFactoryNG.enqueue(aData);
				}

				return true;
			default :
				return false;
		}
	}

	public String toString() {
		return "[program, time=" + aTime + ", channels=" + Arrays.toString(aChannelIds) + "]";
	}

	/**
	 * Parcel layout: the time, the channel ids via BroadcastDataNG.writeIntArray, the number of
	 * index entries, then that many key/value pairs.
	 */
	public static class SavedState implements Parcelable {

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel pParcel) {
				return new SavedState(pParcel);
			}

			public SavedState[] newArray(int pSize) {
				return new SavedState[pSize];
			}
		};

		private int time;
		private int[] channelIds = Helper.EMPTY_INT_ARRAY;
		private SparseIntArray indicies;

		private SavedState() {
		}

		private SavedState(Parcel pParcel) {
			time = pParcel.readInt();
			channelIds = BroadcastDataNG.createIntArray(pParcel);
			// A count of 0 leaves indicies null, which restoreState treats like an empty map.
			int lCount = pParcel.readInt();
			if (lCount > 0) {
				indicies = new SparseIntArray();

				for (int i = lCount - 1, j, k; i >= 0; --i) {
					j = pParcel.readInt();
					k = pParcel.readInt();
					indicies.put(j, k);
				}
			}
		}

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel pParcel, int pFlags) {
			pParcel.writeInt(time);
			BroadcastDataNG.writeIntArray(pParcel, channelIds);

			if ((indicies == null) || (indicies.size() == 0)) {
				pParcel.writeInt(0);
			} else {
				pParcel.writeInt(indicies.size());
				// Pairs are written from the last index down; order does not matter because put
				// re-sorts keys on read.
				for (int i = indicies.size() - 1; i >= 0; --i) {
					pParcel.writeInt(indicies.keyAt(i));
					pParcel.writeInt(indicies.valueAt(i));
				}
			}
		}
	}

	/**
	 * Answers the view holders' lookups from the per-channel cache. False means the request is out
	 * of range, the channel is not listed or nothing is attached. True with a null broadcast means
	 * none is known, and maybeLoading tells whether a load for that day is pending.
	 */
	private class BroadcastProvider implements IBroadcastProvider {

		/**
		 * Search order: any cached day covering pTime, then a complete cached target day (none),
		 * then a pending request (loading), then a single-channel fetch, and finally a new
		 * request. Covering means time <= pTime < timeEnd, so a broadcast from 100 to 160 matches
		 * pTime 130 but not 160.
		 */
		public boolean getBroadcastAtByTime(int pChannelId, int pTime, BroadcastTarget pTarget) {
			if ((aRecyclerViews == null) || aRecyclerViews.isEmpty() || (aChannelIds.length == 0))
				return false;

			if ((pTime < aTimeIn) || (pTime >= aTimeOut))
				return false;

			int lTargetDay = BroadcastFactoryNG.alignRemoteDay(pTime);
			if ((lTargetDay < aTimeInAligned) || (lTargetDay > aTimeOutAligned))
				return false;

			SparseArray<LruChannel> lCache = aCache;
			if (lCache == null) {
				lCache = aCache = new SparseArray<>();
			}

			// Cache entries are created only for ids in aChannelIds; any other id returns false.
			LruChannel lChannel = lCache.get(pChannelId);
			if (lChannel == null) {
				for (final int k : aChannelIds) {
					if (k != pChannelId)
						continue;

					lChannel = new LruChannel();
					lCache.put(pChannelId, lChannel);

					break;
				}

				if (lChannel == null)
					return false;
			}

			final BroadcastChannelNG[] data = lChannel.data;
			int[] dataDays;
			BroadcastChannelNG lRow;

			// data[0] set means at least one day is cached.
			if ((data != null) && (data[0] != null)) {
				for (int j = 0; j < LRU_CHANNEL_SIZE; ++j) {
					lRow = data[j];
					if (lRow == null)
						break;
					if ((lRow.broadcasts == null) || (lRow.broadcasts.length == 0))
						continue;

					for (final BroadcastNG k : lRow.broadcasts) {
						// A broadcast with flag bit 0x800000 set is taken whatever its times, and
						// the match moves its day to the front of the cache.
						if (((k.time <= pTime) && (k.timeEnd > pTime)) || ((k.flags & 0x800000) != 0)) {
							// is viable
						} else {
							continue;
						}

						lChannel.moveToFront(lRow, lChannel.dataDays[j]);

						pTarget.broadcast = k;

						return true;
					}
				}

				// try catching full day-data for current day to determine if
				// broadcast is not exists
				dataDays = lChannel.dataDays;
				for (int j = 0; j < LRU_CHANNEL_SIZE; ++j) {
					if (dataDays[j] != lTargetDay)
						continue;

					lRow = data[j];
					if ((lRow != null) && !lRow.sparse) {
						pTarget.broadcast = null;
						pTarget.maybeLoading = false;

						return true;
					}

					break;
				}

				if ((lChannel.requested != null) && lChannel.requested.has(lTargetDay)) {
					pTarget.broadcast = null;
					pTarget.maybeLoading = true;

					return true;
				}
			}

			// obtain the day data of the channel from the factory
			final BroadcastDataNG lData = BroadcastDataNG.obtainProgramByStation(lTargetDay, false, false, pChannelId);
			// If the single-channel result has a row, that row is cached even when sparse and is
			// searched the same way.
			if (lData.rows[0] != null) {
				lRow = lData.rows[0];
				lChannel.moveToFront(lRow, lTargetDay);

				if ((lRow.broadcasts != null) && (lRow.broadcasts.length > 0)) {
					for (final BroadcastNG k : lRow.broadcasts) {
						if (((k.time <= pTime) && (k.timeEnd > pTime)) || ((k.flags & 0x800000) != 0)) {
							pTarget.broadcast = k;

							return true;
						}
					}
				}

				if (!lRow.sparse) {
					pTarget.broadcast = null;
					pTarget.maybeLoading = false;

					return true;
				}
			}

			if (lChannel.requested == null) lChannel.requested = newRequestSet();

			// add returns true only for a new day, so each missing day posts one walk.
			if (lChannel.requested.add(lTargetDay)) triggerCacheWalker();

			pTarget.broadcast = null;
			pTarget.maybeLoading = true;

			return true;
		}

		/**
		 * Finds the broadcast that ended last before the one running at pTime. A cached row needs
		 * a broadcast ending at or before pTime followed by one that does not; a row whose
		 * broadcasts start after pTime gives nothing. Example: 10-20 and 20-30 with pTime 25 ->
		 * 10-20. When no row answers and the target day is complete, the previous day is
		 * consulted.
		 */
		public boolean getBroadcastBeforeByTime(int pChannelId, int pTime, BroadcastTarget pTarget) {
			if ((aRecyclerViews == null) || aRecyclerViews.isEmpty() || (aChannelIds.length == 0))
				return false;

			if ((pTime < aTimeIn) || (pTime >= aTimeOut))
				return false;

			int lTargetDay = BroadcastFactoryNG.alignRemoteDay(pTime);
			if ((lTargetDay < aTimeInAligned) || (lTargetDay > aTimeOutAligned))
				return false;

			SparseArray<LruChannel> lCache = aCache;
			if (lCache == null) {
				lCache = aCache = new SparseArray<>();
			}

			LruChannel lChannel = lCache.get(pChannelId);
			if (lChannel == null) {
				for (final int k : aChannelIds) {
					if (k != pChannelId)
						continue;

					lChannel = new LruChannel();
					lCache.put(pChannelId, lChannel);

					break;
				}

				if (lChannel == null)
					return false;
			}

			BroadcastNG lBefore;
			BroadcastNG lCurrent;
			final BroadcastChannelNG[] data = lChannel.data;
			final int[] dataDays = lChannel.dataDays;
			BroadcastChannelNG lRow;

			if ((data != null) && (data[0] != null)) {
				l1: for (int j = 0, k, l; j < LRU_CHANNEL_SIZE; ++j) {
					lRow = data[j];
					if (lRow == null)
						break;
					if ((lRow.broadcasts == null) || (lRow.broadcasts.length == 0))
						continue;

					lBefore = null;
					for (k = 0, l = lRow.broadcasts.length; k < l; ++k) {
						lCurrent = lRow.broadcasts[k];
						if ((lCurrent.time <= pTime) && (lCurrent.timeEnd <= pTime)) {
							// broadcast ended before the requested time
							lBefore = lCurrent;

							continue;
						}

						// now we got current broadcast and may continue
						if (lBefore == null)
							continue l1;

						// sparse data may miss broadcasts between the two
						if ((lBefore.afterId != lCurrent.id) && (lCurrent.afterTime != lCurrent.time) && lRow.sparse) {
							// The two broadcasts are linked neither by afterId nor by afterTime,
							// so the day is requested and the caller is told to wait.
							if (lChannel.requested == null) lChannel.requested = newRequestSet();

							if (lChannel.requested.add(lTargetDay)) triggerCacheWalker();

							pTarget.broadcast = null;
							pTarget.maybeLoading = true;
							return true;
						}

						// before broadcast range is viable here
						if (lBefore.timeEnd <= aTimeIn)
							return false;

						lChannel.moveToFront(lRow, dataDays[j]);
						pTarget.broadcast = lBefore;

						return true;
					}
				}

				// Only a complete target-day row lets the previous day answer. A sparse or missing
				// one ends in a request for the target day.
				for (int j = 0, k; j < LRU_CHANNEL_SIZE; ++j) {
					lRow = data[j];
					if (lRow == null)
						break;
					if (dataDays[j] != lTargetDay)
						continue;

					// current day channel data is fully loaded, so able to do
					// shortcuts
					if (lRow.sparse) break;

					k = TimeUtil.addRemoteDayAligned(pTime, -1);
					if ((k < aTimeInAligned) || (k > aTimeOutAligned))
						return false;

					for (int m = 0; m < LRU_CHANNEL_SIZE; ++m) {
						lRow = data[m];
						if (lRow == null)
							break;
						if (dataDays[m] != k)
							continue;

						// previous day channel data is fully loaded, so able
						// to do shortcuts
						if (lRow.sparse) break;

						if ((lRow.broadcasts != null) && (lRow.broadcasts.length != 0)) {
							// Scans from the end, so the latest broadcast of the previous day that
							// starts before pTime wins.
							for (int n = lRow.broadcasts.length - 1; n >= 0; --n) {
								lCurrent = lRow.broadcasts[n];
								if (lCurrent.time < pTime) {
									pTarget.broadcast = lCurrent;
									return true;
								}
							}
						}

						// there is no earlier broadcast on the previous day
						pTarget.broadcast = null;
						pTarget.maybeLoading = false;
						return true;
					}

					// previous day is missing or sparse, request it
					if (lChannel.requested == null) lChannel.requested = newRequestSet();

					if (lChannel.requested.add(k)) triggerCacheWalker();
					pTarget.broadcast = null;
					pTarget.maybeLoading = true;

					return true;
				}

				// at least current day channel data is sparse
			}

			// request the channel data of the current day
			if (lChannel.requested == null) lChannel.requested = newRequestSet();

			if (lChannel.requested.add(lTargetDay)) triggerCacheWalker();
			pTarget.broadcast = null;
			pTarget.maybeLoading = true;

			return true;
		}

		/**
		 * Finds the broadcast that follows the one at pTime. A cached row answers directly when it
		 * holds the next broadcast. Otherwise the search continues by the known follower id
		 * (afterId) or by the current broadcast's end time: cached days first, then a fetch or a
		 * request for the day that should hold it.
		 */
		public boolean getBroadcastAfterByTime(int pChannelId, int pTime, BroadcastTarget pTarget) {
			if ((aRecyclerViews == null) || aRecyclerViews.isEmpty() || (aChannelIds.length == 0))
				return false;

			if ((pTime < aTimeIn) || (pTime >= aTimeOut))
				return false;

			int lTargetDay = BroadcastFactoryNG.alignRemoteDay(pTime);
			if ((lTargetDay < aTimeInAligned) || (lTargetDay > aTimeOutAligned))
				return false;

			SparseArray<LruChannel> lCache = aCache;
			if (lCache == null) {
				lCache = aCache = new SparseArray<>();
			}

			LruChannel lChannel = lCache.get(pChannelId);
			if (lChannel == null) {
				for (final int k : aChannelIds) {
					if (k != pChannelId)
						continue;

					lChannel = new LruChannel();
					lCache.put(pChannelId, lChannel);

					break;
				}

				if (lChannel == null)
					return false;
			}

			BroadcastNG lBefore;
			BroadcastNG lCurrent;
			BroadcastNG lAfter;
			final BroadcastChannelNG[] data = lChannel.data;
			final int[] dataDays = lChannel.dataDays;
			BroadcastChannelNG lRow;

			if ((data != null) && (data[0] != null)) {
				// lNextDayTime 0 and lNextDayBroadcast Long.MIN_VALUE mean no follower has been
				// located yet. Long.MIN_VALUE is also the value afterId holds when no follower id
				// is set.
				int lNextDayTime = 0;
				long lNextDayBroadcast = Long.MIN_VALUE;

				for (int j = 0, k, l; j < LRU_CHANNEL_SIZE; ++j) {
					lRow = data[j];
					if (lRow == null)
						break;
					if ((lRow.broadcasts == null) || (lRow.broadcasts.length == 0))
						continue;

					lBefore = null;
					for (k = 0, l = lRow.broadcasts.length; k < l; ++k) {
						lCurrent = lRow.broadcasts[k];
						// pTime falls before this broadcast, either in a gap or before the row's
						// first broadcast; only a complete row can answer then.
						if (lCurrent.time > pTime) {
							// Accepted when an earlier broadcast started before pTime or the row's
							// day begins at or before pTime. Example: a complete row for a day
							// starting at 0, with its first broadcast at 50 and pTime 20 -> the
							// broadcast at 50.
							if ((((lBefore != null) && (lBefore.time < pTime)) || (dataDays[j] <= pTime)) && !lRow.sparse) {
								lChannel.moveToFront(lRow, dataDays[j]);
								pTarget.broadcast = lCurrent;

								return true;
							}

							break;
						}

						// This broadcast covers pTime. Its neighbour in the row is the answer if
						// linked to it by id or by adjacent times, or if the row is complete.
						if ((lCurrent.time <= pTime) && (lCurrent.timeEnd > pTime)) {
							if (k + 1 < l) {
								lAfter = lRow.broadcasts[k + 1];
								if ((lAfter.id == lCurrent.afterId) || (lAfter.time == lCurrent.timeEnd) || !lRow.sparse) {
									if (lAfter.time >= aTimeOut)
										return false;

									lChannel.moveToFront(lRow, dataDays[j]);
									pTarget.broadcast = lAfter;

									return true;
								}
							}

							// The follower is known by id and start time but lies beyond this row,
							// so it is searched for below.
							if (lCurrent.afterId != Long.MIN_VALUE) {
								if (lCurrent.afterTime >= aTimeOut)
									return false;

								lNextDayBroadcast = lCurrent.afterId;
								lNextDayTime = lCurrent.afterTime;

								// continue with the remaining cached days
								break;
							}

							// Ends at or past the end of the range, so nothing can follow.
							if (lCurrent.timeEnd >= aTimeOut) {
								pTarget.broadcast = null;
								pTarget.maybeLoading = false;

								return true;
							}

							// Only the end time is known; the time-based search below starts from
							// it.
							lNextDayTime = lCurrent.timeEnd;

							// continue with the remaining cached days
							break;
						}

						lBefore = lCurrent;
					}
				}

				if (lNextDayBroadcast != Long.MIN_VALUE) {
					// lets find broadcast in next day channel data, if it is
					// here, returning it
					for (int j = 0, k, l; j < LRU_CHANNEL_SIZE; ++j) {
						lRow = data[j];
						if (lRow == null)
							break;
						if ((lRow.broadcasts == null) || (lRow.broadcasts.length == 0))
							continue;

						for (k = 0, l = lRow.broadcasts.length; k < l; ++k) {
							lCurrent = lRow.broadcasts[k];
							if (lCurrent.id != lNextDayBroadcast) {
								if (lCurrent.time > lNextDayTime)
									break;

								continue;
							}

							lChannel.moveToFront(lRow, dataDays[j]);
							pTarget.broadcast = lCurrent;
							return true;
						}
					}

					// none of the cached broadcasts matches the needed broadcast, so switching to load it
					pTime = lNextDayTime;

					// The day holding the follower's start time. A complete cached row for that
					// day without the follower means there is no follower.
					lTargetDay = BroadcastFactoryNG.alignRemoteDay(pTime);

					for (int j = 0; j < LRU_CHANNEL_SIZE; ++j) {
						if (dataDays[j] != lTargetDay)
							continue;

						lRow = data[j];
						// current day channel data is fully loaded, so able to
						// do shortcuts
						if ((lRow != null) && !lRow.sparse) {
							pTarget.broadcast = null;
							pTarget.maybeLoading = false;
							return true;
						}

						break;
					}

					// we got here, that means next day loading is required
					if ((lChannel.requested != null) && lChannel.requested.has(lTargetDay)) {
						pTarget.broadcast = null;
						pTarget.maybeLoading = true;
						return true;
					}

					// Same fetch-then-request order as getBroadcastAtByTime, but matching the
					// follower id.
					final BroadcastDataNG lData = BroadcastDataNG.obtainProgramByStation(lTargetDay, false, false, pChannelId);

					if (lData.rows[0] != null) {
						lRow = lData.rows[0];
						lChannel.moveToFront(lRow, lTargetDay);

						if ((lRow.broadcasts != null) && (lRow.broadcasts.length > 0))
							for (int i = 0; i < lRow.broadcasts.length; ++i)
								if (lRow.broadcasts[i].id == lNextDayBroadcast) {
									pTarget.broadcast = lRow.broadcasts[i];

									return true;
								} else if (lRow.broadcasts[i].time > lNextDayTime)
									break;

						if (!lRow.sparse) {
							// the day is loaded completely but the broadcast does not exist
							pTarget.broadcast = null;
							pTarget.maybeLoading = false;

							return true;
						}
					}

					if (lChannel.requested == null) lChannel.requested = newRequestSet();

					if (lChannel.requested.add(lTargetDay)) triggerCacheWalker();

					pTarget.broadcast = null;
					pTarget.maybeLoading = true;

					return true;
				}

				// no following broadcast id is known, search by the end time of the current broadcast
				if (lNextDayTime > 0) {
					for (int j = 0, k, l; j < LRU_CHANNEL_SIZE; ++j) {
						lRow = data[j];
						if (lRow == null)
							break;
						if ((lRow.broadcasts == null) || (lRow.broadcasts.length == 0))
							continue;

						for (k = 0, l = lRow.broadcasts.length; k < l; ++k) {
							lCurrent = lRow.broadcasts[k];

							// A broadcast starting exactly when the current one ends is the
							// follower.
							if (lCurrent.time == lNextDayTime) {
								lChannel.moveToFront(lRow, dataDays[j]);
								pTarget.broadcast = lCurrent;

								return true;
							}

							if (lCurrent.time > lNextDayTime)
								break;
						}
					}

					// also may be it is unloaded data for day at that time
					int lNextDay = BroadcastFactoryNG.alignRemoteDay(lNextDayTime);

					// Example: the current broadcast ends late on the complete target day and
					// nothing later is cached there, so lNextDay moves to the next day and the
					// slots are scanned again. If that day is complete with nothing after
					// lNextDayTime, the answer is none; if it is missing or sparse, it is
					// requested.
					for (int j = 0; j < LRU_CHANNEL_SIZE; ++j) {
						if (dataDays[j] != lNextDay)
							continue;

						lRow = data[j];
						// only fully loaded day data allows shortcuts
						if ((lRow == null) || lRow.sparse)
							break;

						if ((lRow.broadcasts != null) && (lRow.broadcasts.length > 0)) {
							for (int k = 0; k < lRow.broadcasts.length; ++k) {
								lCurrent = lRow.broadcasts[k];
								if (lCurrent.time > lNextDayTime) {
									pTarget.broadcast = lCurrent;
									return true;
								}
							}
						}

						if (lNextDay != lTargetDay) {
							pTarget.broadcast = null;
							pTarget.maybeLoading = false;
							return true;
						}

						// the current day has no later broadcast, continue with the next day
						lNextDay = TimeUtil.addRemoteDayAligned(lNextDay, 1);
						// After ++j this restarts the slot scan at 0.
						j = -1;
					}

					if ((lChannel.requested != null) && lChannel.requested.has(lNextDay)) {
						pTarget.broadcast = null;
						pTarget.maybeLoading = true;
						return true;
					}

					if (lChannel.requested == null) lChannel.requested = newRequestSet();

					if (lChannel.requested.add(lNextDay)) triggerCacheWalker();

					pTarget.broadcast = null;
					pTarget.maybeLoading = true;

					return true;
				}

				// no current broadcast found in the cached data
				pTarget.broadcast = null;
				pTarget.maybeLoading = false;

				return true;
			}

			// request the channel data of the current day
			if (lChannel.requested == null) lChannel.requested = newRequestSet();

			if (lChannel.requested.add(lTargetDay)) triggerCacheWalker();

			pTarget.broadcast = null;
			pTarget.maybeLoading = true;

			return true;
		}

		/**
		 * Index lookup for a holder that tracks a position instead of a time. It uses the
		 * front-most cached row with broadcasts, which moveToFront keeps as the most recently used
		 * day, whatever that day is; a pIdx past that row's end gives false. With no usable row it
		 * falls back to the target day derived from pTime, as getBroadcastAtByTime does.
		 */
		public boolean getBroadcastAtByPos(int pChannelId, int pIdx, int pTime, BroadcastTarget pTarget) {
			if ((aRecyclerViews == null) || aRecyclerViews.isEmpty() || (aChannelIds.length == 0))
				return false;

			if (pIdx < 0)
				return false;

			int lTargetDay = BroadcastFactoryNG.alignRemoteDay(pTime);
			if ((lTargetDay < aTimeInAligned) || (lTargetDay > aTimeOutAligned))
				return false;

			SparseArray<LruChannel> lCache = aCache;
			if (lCache == null) {
				lCache = aCache = new SparseArray<>();
			}

			LruChannel lChannel = lCache.get(pChannelId);
			if (lChannel == null) {
				for (final int k : aChannelIds) {
					if (k != pChannelId)
						continue;

					lChannel = new LruChannel();
					lCache.put(pChannelId, lChannel);

					break;
				}

				if (lChannel == null)
					return false;
			}

			final BroadcastChannelNG[] data = lChannel.data;
			int[] dataDays;
			BroadcastChannelNG lRow;

			if ((data != null) && (data[0] != null)) {
				for (int j = 0; j < LRU_CHANNEL_SIZE; ++j) {
					lRow = data[j];
					if (lRow == null) break;
					if ((lRow.broadcasts == null) || (lRow.broadcasts.length == 0)) continue;
					if (lRow.broadcasts.length <= pIdx) return false;

					lChannel.moveToFront(lRow, lChannel.dataDays[j]);
					pTarget.broadcast = lRow.broadcasts[pIdx];

					return true;
				}

				// try catching full day-data for current day to determine if
				// broadcast is not exists
				dataDays = lChannel.dataDays;
				for (int j = 0; j < LRU_CHANNEL_SIZE; ++j) {
					if (dataDays[j] != lTargetDay)
						continue;

					lRow = data[j];
					if ((lRow != null) && !lRow.sparse) {
						pTarget.broadcast = null;
						pTarget.maybeLoading = false;

						return true;
					}

					break;
				}

				if ((lChannel.requested != null) && lChannel.requested.has(lTargetDay)) {
					pTarget.broadcast = null;
					pTarget.maybeLoading = true;

					return true;
				}
			}

			// obtain the day data of the channel from the factory
			final BroadcastDataNG lData = BroadcastDataNG.obtainProgramByStation(lTargetDay, false, false, pChannelId);

			if (lData.rows[0] != null) {
				lRow = lData.rows[0];
				lChannel.moveToFront(lRow, lTargetDay);

				if ((lRow.broadcasts != null) && (lRow.broadcasts.length > pIdx)) {
					pTarget.broadcast = lRow.broadcasts[pIdx];

					return true;
				}

				if (!lRow.sparse) {
					pTarget.broadcast = null;
					pTarget.maybeLoading = false;

					return true;
				}
			}

			if (lChannel.requested == null) lChannel.requested = newRequestSet();

			if (lChannel.requested.add(lTargetDay)) triggerCacheWalker();

			pTarget.broadcast = null;
			pTarget.maybeLoading = true;

			return true;
		}

		/**
		 * Index 0 has no predecessor, so 0 and below give false; any other index is
		 * getBroadcastAtByPos at pIdx - 1.
		 */
		public boolean getBroadcastBeforeByPos(int pChannelId, int pIdx, int pTime, BroadcastTarget pTarget) {
			if ((aRecyclerViews == null) || aRecyclerViews.isEmpty() || (aChannelIds.length == 0))
				return false;

			if (pIdx <= 0)
				return false;

			return getBroadcastAtByPos(pChannelId, pIdx - 1, pTime, pTarget);
		}

		/**
		 * Delegates at pIdx + 1; running past the row end gives false from getBroadcastAtByPos.
		 */
		public boolean getBroadcastAfterByPos(int pChannelId, int pIdx, int pTime, BroadcastTarget pTarget) {
			if ((aRecyclerViews == null) || aRecyclerViews.isEmpty() || (aChannelIds.length == 0))
				return false;

			if (pIdx < 0)
				return false;

			return getBroadcastAtByPos(pChannelId, pIdx + 1, pTime, pTarget);
		}

		/**
		 * Returns the index of pBroadcast, matched by id, in the first cached row holding it.
		 * Returns -1 when out of range, when absent from a complete day, or when the day is not
		 * yet loaded; in that last case the target day is requested so a later call can succeed.
		 */
		public int getBroadcastIdx(int pChannelId, int pTime, BroadcastNG pBroadcast) {
			if ((aRecyclerViews == null) || aRecyclerViews.isEmpty() || (aChannelIds.length == 0))
				return -1;

			int lTargetDay = BroadcastFactoryNG.alignRemoteDay(pTime);
			if ((lTargetDay < aTimeInAligned) || (lTargetDay > aTimeOutAligned))
				return -1;

			SparseArray<LruChannel> lCache = aCache;
			if (lCache == null) {
				lCache = aCache = new SparseArray<>();
			}

			LruChannel lChannel = lCache.get(pChannelId);
			if (lChannel == null) {
				for (final int k : aChannelIds) {
					if (k != pChannelId)
						continue;

					lChannel = new LruChannel();
					lCache.put(pChannelId, lChannel);

					break;
				}

				if (lChannel == null)
					return -1;
			}

			final BroadcastChannelNG[] data = lChannel.data;
			int[] dataDays;
			BroadcastChannelNG lRow;

			if ((data != null) && (data[0] != null)) {
				for (int j = 0; j < LRU_CHANNEL_SIZE; ++j) {
					lRow = data[j];
					if (lRow == null) break;
					if ((lRow.broadcasts == null) || (lRow.broadcasts.length == 0)) continue;

					for (int k = 0; k < lRow.broadcasts.length; ++k) {
						BroadcastNG br = lRow.broadcasts[k];
						if ((br != null) && (br.id == pBroadcast.id)) {
							lChannel.moveToFront(lRow, lChannel.dataDays[j]);

							return k;
						}
					}
				}

				// try catching full day-data for current day to determine if
				// broadcast is not exists
				dataDays = lChannel.dataDays;
				for (int j = 0; j < LRU_CHANNEL_SIZE; ++j) {
					if (dataDays[j] != lTargetDay)
						continue;

					lRow = data[j];
					if ((lRow != null) && !lRow.sparse) return -1;

					break;
				}

				if ((lChannel.requested != null) && lChannel.requested.has(lTargetDay))
					return -1;
			}

			// obtain the day data of the channel from the factory
			final BroadcastDataNG lData = BroadcastDataNG.obtainProgramByStation(lTargetDay, false, false, pChannelId);

			if (lData.rows[0] != null) {
				lRow = lData.rows[0];
				lChannel.moveToFront(lRow, lTargetDay);

				if (lRow.broadcasts != null) {
					for (int i = 0; i < lRow.broadcasts.length; ++i) {
						BroadcastNG br = lRow.broadcasts[i];
						if ((br != null) && (br.id == pBroadcast.id))
							return i;
					}
				}

				if (!lRow.sparse) {
					return -1;
				}
			}

			if (lChannel.requested == null) lChannel.requested = newRequestSet();

			if (lChannel.requested.add(lTargetDay)) triggerCacheWalker();

			return -1;
		}
	}

	/**
	 * Keeps the scrolling flag and the visible channel range current for the walk and the load
	 * director.
	 */
	private class OnScrollListener extends RecyclerView.OnScrollListener {

		/**
		 * Only settling counts as scrolling. Dragging leaves the flag clear, so the walk keeps
		 * prioritising visible rows.
		 */
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int state) {
			setScrollState(state == RecyclerView.SCROLL_STATE_SETTLING);
		}

		/**
		 * Example: visible adapter positions 3 to 9, where 3 and 9 map to no channel, give a range
		 * of 4 to 8. If no visible position maps to a channel, the range becomes -1, -1.
		 */
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			int lTop = -1, lBottom = -1;

			if (aChannelIds.length > 0) {
				final RecyclerView.LayoutManager lLayout = recyclerView.getLayoutManager();
				if (lLayout instanceof LinearLayoutManager) {
					lTop = ((LinearLayoutManager)lLayout).findFirstVisibleItemPosition();
					lBottom = ((LinearLayoutManager)lLayout).findLastVisibleItemPosition();
				} else {
					// other layout managers: scan the attached children
					for (int i = 0, j = recyclerView.getChildCount(), p = -1; i < j; ++i) {
						p = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(i));
						if (p < 0)
							continue;
						if (lTop == -1) {
							lTop = p;
							lBottom = p;

							continue;
						}

						if (p < lTop) {
							lTop = p;
						} else if (p > lBottom) {
							lBottom = p;
						}
					}
				}

				// narrow the visible adapter range to its first and last channel rows
				int lFirst = lTop, lLast = lBottom;

				lTop = -1;
				for (; (lFirst >= 0) && (lFirst <= lLast); ++lFirst) {
					if (mapAdapterToDataPosition(lFirst) >= 0) {
						lTop = lFirst;
						break;
					}
				}

				lBottom = -1;
				// Continues from where the first search stopped. When that search found nothing,
				// lFirst already exceeds lLast and the bottom stays -1.
				for (; (lLast >= 0) && (lFirst <= lLast); --lLast) {
					if (mapAdapterToDataPosition(lLast) >= 0) {
						lBottom = lLast;
						break;
					}
				}
			} else {
				lTop = -1;
				lBottom = -1;
			}

			// An unchanged range skips the lock.
			if ((aScrollChannelItemPosTop == lTop) && (aScrollChannelItemPosBottom == lBottom))
				return;

			synchronized (aScrollItemMutex) {
				aScrollChannelItemPosTop = lTop;
				aScrollChannelItemPosBottom = lBottom;
			}
		}
	}

	/**
	 * A touch while the list is settling stops the fling before normal touch handling continues.
	 */
	private static class OnItemTouchListener extends RecyclerView.SimpleOnItemTouchListener {

		public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
			if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
				recyclerView.stopScroll();
			}

			return super.onInterceptTouchEvent(recyclerView, event);
		}
	}

	/**
	 * Holds up to LRU_CHANNEL_SIZE day rows of one channel, the most recently used at index 0.
	 * data and dataDays are parallel arrays allocated together on first insert, and used slots are
	 * contiguous from index 0. requested holds days that were asked for and are not yet complete.
	 */
	private static class LruChannel {

		BroadcastChannelNG[] data;
		int[] dataDays;
		IntSet requested;

		/**
		 * Moves an existing entry for pDay to the front or inserts a new one, shifting the entries
		 * before it back by one. Example: days [D3, D1, D2, empty] and D2 -> k = 2, slots 0..1
		 * move to 1..2, giving [D2, D3, D1, empty]. With four other days cached, the last entry
		 * falls off.
		 */
		private void moveToFront(BroadcastChannelNG pChannel, int pDay) {
			int k;

			if (data != null) {
				for (k = 0; k < LRU_CHANNEL_SIZE; ++k) {
					if ((data[k] == null) || (dataDays[k] == pDay)) break;
				}

				// k = 0 needs no shift; slot 0 is simply replaced.
				if ((k > 0) && (k < LRU_CHANNEL_SIZE)) {
					// shift the entries in front of the reused slot
					System.arraycopy(data, 0, data, 1, k);
					System.arraycopy(dataDays, 0, dataDays, 1, k);
				} else if (k == LRU_CHANNEL_SIZE) {
					// drop the least recently used entry
					System.arraycopy(data, 0, data, 1, LRU_CHANNEL_SIZE - 1);
					System.arraycopy(dataDays, 0, dataDays, 1, LRU_CHANNEL_SIZE - 1);
				}
			} else {
				data = new BroadcastChannelNG[LRU_CHANNEL_SIZE];
				dataDays = new int[LRU_CHANNEL_SIZE];
			}

			data[0] = pChannel;
			dataDays[0] = pDay;
		}
	}

	/**
	 * Base for holders that show one channel's program. recycle resets the click and time
	 * listeners and clears the holder with channel 0, time 0 and no provider.
	 */
	protected abstract static class AbstractProgramViewHolder extends AbstractViewHolder {

		protected AbstractProgramViewHolder(View pItemView) {
			super(pItemView);
		}

		@Override
		protected void recycle() {
			setOnBroadcastClickListener(null);
			setOnTimeChangedListener(null);
			update(0, 0, null);
		}

		protected abstract void setOnBroadcastClickListener(OnBroadcastClickListener pListener);

		protected abstract void setOnIndexChangedListener(OnIndexChangedListener pListener);

		protected abstract void setOnTimeChangedListener(OnTimeChangedListener pListener);

		/**
		 * Called by moveDataToCache when the holder's channel received new rows.
		 */
		protected abstract void update();

		protected abstract void update(int pChannelId, int pTime, IBroadcastProvider pBroadcastProvider);

		/**
		 * Variant that carries the stored per-channel index; the three-argument form is used for
		 * time changes and recycling.
		 */
		protected abstract void update(int pChannelId, int pTime, int pIndex, IBroadcastProvider pBroadcastProvider);
	}

	/**
	 * A time change made inside one holder becomes the listing time: every visible holder is
	 * rebound to it, and the external listener hears it with pChanged true. Calls with pChanged
	 * false or the same time are ignored.
	 */
	private final OnTimeChangedListener aInternalOnTimeChangedListener = new OnTimeChangedListener() {

		public void onTimeChanged(int pTime, boolean pChanged) {
			if (pChanged && (aTime != pTime)) {
				aTime = pTime;

				updateTime();

				if (aOnTimeChangedListener != null)
					aOnTimeChangedListener.onTimeChanged(pTime, true);
			}
		}
	};

	/**
	 * Stores a holder's index change for its channel, deleting the key for index 0 so the map
	 * holds only non-zero values. It then rebinds that channel's holders and forwards the change.
	 * Example: channel 7 moves to index 2 -> put(7, 2); moving back to 0 -> delete(7).
	 */
	private final OnIndexChangedListener aInternalOnIndexChangedListener = new OnIndexChangedListener() {

		public void onIndexChanged(int pIndex, int pChannelId, boolean pChanged) {
			if (pChanged) {
				if ((aIndices == null) && (pIndex != 0)) aIndices = new SparseIntArray();

				if ((aIndices != null) && (aIndices.get(pChannelId, 0) != pIndex)) {
					if (pIndex == 0) {
						aIndices.delete(pChannelId);
					} else {
						aIndices.put(pChannelId, pIndex);
					}

					updateIndex(pChannelId);

					if (aOnIndexChangedListener != null)
						aOnIndexChangedListener.onIndexChanged(pIndex, pChannelId, true);
				}
			}
		}
	};

	/**
	 * Forwards clicks to the external listener. When a holder supplies no data and a time and
	 * channels are set, data for the whole listing at aTime is obtained first.
	 */
	private final OnBroadcastClickListener aInternalOnBroadcastClickListener = new OnBroadcastClickListener() {

		public boolean onBroadcastLongClicked(long pId, BroadcastDataNG pBroadcast, View pParent) {
			if (aOnBroadcastClickListener != null) {
				if ((pBroadcast == null) && (aChannelIds.length > 0) && (aTime > 0))
					pBroadcast = BroadcastDataNG.obtainCurrentNext(aTime, false, aChannelIds);

				return aOnBroadcastClickListener.onBroadcastLongClicked(pId, pBroadcast, pParent);
			}

			return false;
		}

		public boolean onBroadcastClicked(long pId, BroadcastDataNG pBroadcast, View pParent) {
			if (aOnBroadcastClickListener != null) {
				if ((pBroadcast == null) && (aChannelIds.length > 0) && (aTime > 0))
					pBroadcast = BroadcastDataNG.obtainProgramByStation(aTime, true, aChannelIds);

				return aOnBroadcastClickListener.onBroadcastClicked(pId, pBroadcast, pParent);
			}

			return false;
		}
	};

	/**
	 * Receives progress of aData. Callbacks for any other data object are ignored, so a load the
	 * walk has replaced cannot reach the cache.
	 */
	private class BroadcastDataListener implements IBroadcastDataNGListener {

		public void onBroadcastDataStart(BroadcastDataNG pData) {
		}

		/**
		 * Each partial update is merged and a walk is posted, which either keeps the load running
		 * or moves on.
		 */
		public void onBroadcastDataUpdate(BroadcastDataNG pNewData) {
			if (aData == pNewData) {
				final Handler lHandler = getHandler();

				if (lHandler != null) {
					moveDataToCache(pNewData);

					if (!lHandler.hasMessages(MSG_WALK_CACHE))
						lHandler.sendEmptyMessage(MSG_WALK_CACHE);
				}
			}
		}

		/**
		 * aData is cleared first so the posted walk can start the next load.
		 */
		public void onBroadcastDataDone(BroadcastDataNG pData) {
			if ((aData != null) && (aData == pData)) {
				aData = null;

				pData.removeListener(this);
				pData.setLoadDirectionAdapter(null);

				Handler lHandler = getHandler();

				if (lHandler != null) {
					moveDataToCache(pData);

					if (!lHandler.hasMessages(MSG_WALK_CACHE))
						lHandler.sendEmptyMessage(MSG_WALK_CACHE);
				}
			}
		}

		/**
		 * On failure, the rows received so far are still merged, a queued walk is dropped and the
		 * error is reported. No walk runs until another trigger posts one.
		 */
		public void onBroadcastDataFailed(BroadcastDataNG pData, String pUrl, int pCode) {
			if ((aData == null) || (aData != pData))
				return;

			aData = null;

			pData.removeListener(this);
			pData.setLoadDirectionAdapter(null);

			final Handler lHandler = getHandler();
			if (lHandler != null) {
				moveDataToCache(pData);

				if (lHandler.hasMessages(MSG_WALK_CACHE))
					lHandler.removeMessages(MSG_WALK_CACHE);

				notifyError(pUrl);
			}
		}
	}

	/**
	 * Steers the factory's loading order toward the visible channel rows.
	 */
	private class BroadcastLoadDirector implements IBroadcastLoadDirectionAdapter {

		/**
		 * Returns 0 without a valid range. Example: an adapter range of 4 to 9 that maps to data
		 * positions 3 and 8 gives 3 + 5 / 2 = 5, returned as 0x80000000 | 5.
		 */
		public int calculateLoadDirection(BroadcastDataNG pData) {
			int lTop;
			int lBottom;

			synchronized (aScrollItemMutex) {
				lTop = aScrollChannelItemPosTop;
				lBottom = aScrollChannelItemPosBottom;
			}

			if ((lTop < 0) || (lTop > lBottom))
				return 0;

			// The range is kept in adapter positions; the factory counts channel rows.
			lTop = mapAdapterToDataPosition(lTop);
			lBottom = mapAdapterToDataPosition(lBottom);
			if ((lTop < 0) || (lTop > lBottom))
				return 0;

			// high bit set, lower bits hold the middle of the visible channel range
			return 0x80000000 | (lTop + (lBottom - lTop) / 2);
		}
	}
}
