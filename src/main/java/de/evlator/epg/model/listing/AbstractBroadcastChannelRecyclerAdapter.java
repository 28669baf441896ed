/*
 * Feeds a RecyclerView with the broadcasts of one channel. Broadcasts are loaded one remote day at
 * a time and kept in a sliding window of day slots, so the list can grow at either end while
 * scrolling. setData picks the channel and a start time, and update then loads days until the
 * broadcast at that time can be scrolled to. Afterwards the scroll listener records the first and
 * last visible broadcast times and posts MSG_UPDATE so update can fetch neighbouring days.
 * Finished loads go through BroadcastDataListener into moveDataToMap, which inserts the day,
 * recomputes each slot's shown range and reports removed and inserted rows before update runs
 * again. Ad rows sit between data rows, so positions are mapped between adapter and data indices
 * throughout, and saveState and restoreState carry the scroll target across recreation.
 */
package de.evlator.epg.model.listing;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;

import androidx.core.util.Pools;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.evlator.epg.model.OnTimeChangedListener;
import de.evlator.gong.base.R;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.broadcast.TimeUtil;
import de.evlator.gong.ui.OnBroadcastClickListener;

import java.util.Calendar;

public abstract class AbstractBroadcastChannelRecyclerAdapter extends AbstractBroadcastRecyclerAdapter {

    /**
     * Minimum number of broadcasts wanted beyond each visible edge; checkAhead asks for another
     * day while fewer are loaded.
     */
    private static final int BROADCASTS_AHEAD_SIZE = 10;

    /**
     * Slots DATA_MAP_IN to DATA_MAP_OUT - 1 (1 to 18) hold loaded days in ascending order, filled
     * from slot 1 upward with the first null ending the list; slots 0 and 19 only briefly receive
     * a day pushed out by moveDataToMap and are cleared before it returns.
     */
    private static final int DATA_MAP_IN = 1;
    private static final int DATA_MAP_OUT = 19;
    private static final int DATA_MAP_SIZE = 20;

    /**
     * Set while the list still has to scroll to aPendingTime once that day is loaded.
     */
    private static final int FLAG_SCROLL_TO_TIME = 0x0001;

    private static final int MSG_UPDATE = 1;

    /**
     * Marks an int field as unset.
     */
    private static final int NOT_SET = Integer.MIN_VALUE;

    /**
     * Shared scratch cursors; acquire returns null when the pool is empty, so every caller then
     * creates one, and each release hands it back for reuse.
     */
    private static final Pools.SimplePool<Cursor> sCursorPool = new Pools.SimplePool<>(3);

    private int aChannelId = 0;
    /**
     * -1 means the count must be recomputed by update; 0 is used when no channel or time is set.
     */
    private int aItemCount = -1;
    private int aTime = 0;
    /**
     * Pending scroll target (start and end time, pixel offset, ad anchor, row parity and data
     * position), filled by setData or restoreState and consumed by the next first layout in
     * update.
     */
    private int aPendingTime = NOT_SET;
    private int aPendingTimeOut = NOT_SET;
    private int aPendingTimeOffset = NOT_SET;
    private int aPendingAdAnchorPos = NOT_SET;
    private Boolean aPendingEvenOdd = null;
    private int aPendingLastCursorPos = NOT_SET;
    /**
     * Times of the first and last visible dated rows and the first row's top offset, written by
     * the scroll listener; NOT_SET when nothing dated is visible.
     */
    private int aScrollTimeInOffset = NOT_SET;
    private int aScrollTimeIn = NOT_SET;
    private int aScrollTimeOut = NOT_SET;
    private int aFlags;

    /**
     * Day slots, see DATA_MAP_IN; allocated lazily by update or moveDataToMap and dropped when the
     * last RecyclerView detaches.
     */
    private Data[] aDataMap;
    /**
     * The single day load in flight, if any; update cancels it when a different day is needed.
     */
    private BroadcastDataNG aData;
    private BroadcastDataListener aDataListener;
    private OnTimeChangedListener aOnTimeChangedListener;
    private OnScrollListener aOnScrollListener;
    private OnBroadcastClickListener aOnBroadcastClickListener;
    /**
     * Swaps which parity isEvenPosition treats as even, so existing rows keep their striping when
     * an odd number of rows is added or removed at the front.
     */
    private boolean aFlipEvenOdd;
    /**
     * Data position passed to refillAdPositions as the anchor for ad placement; moved along with
     * the data when rows change at the front.
     */
    private int aAdAnchorPos;

    /**
     * A count of -1 is resolved lazily: with no channel or time the list reports empty and stays
     * at zero, otherwise update runs, which may leave -1 while a day is still loading, and zero
     * rows are shown until then.
     */
    @Override
    public int getItemCount() {
        if (aItemCount == -1) {
            if (aChannelId == 0 || aTime == 0) {
                notifyEmptyChanged(true);
                return aItemCount = 0;
            }
            update();
        }
        return aItemCount == -1 ? 0 : aItemCount;
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        aOnTimeChangedListener = listener;
    }

    /**
     * Repeating the current channel and time does nothing. Any other pair cancels the load in
     * flight and empties every slot. A zero channel or non-positive time leaves an empty list,
     * while a valid pair arms FLAG_SCROLL_TO_TIME with the time as target and clears all restored
     * scroll state, so the next getItemCount call runs update and starts loading that day.
     */
    public void setData(int channelId, int time) {
        if (aChannelId == channelId && aTime == time) {
            return;
        }
        aChannelId = channelId;
        aTime = time;
        // Captured before the count changes so notifyEmptyChanged fires only when the empty state
        // flips.
        boolean empty = aItemCount == 0;
        if (aData != null) {
            if (aDataListener != null) {
                aData.removeListener(aDataListener);
            }
            BroadcastFactoryNG.remove(aData);
            aData = null;
        }
        if (aDataMap != null) {
            for (int i = 0; i < DATA_MAP_SIZE; ++i) {
                aDataMap[i] = null;
            }
        }
        if (channelId == 0 || time <= 0) {
            aItemCount = 0;
            aFlags &= ~FLAG_SCROLL_TO_TIME;
            if (!empty) {
                notifyEmptyChanged(true);
            }
        } else {
            aItemCount = -1;
            aPendingTime = time;
            aPendingTimeOut = NOT_SET;
            aPendingTimeOffset = NOT_SET;
            aPendingAdAnchorPos = NOT_SET;
            aPendingEvenOdd = null;
            aPendingLastCursorPos = NOT_SET;
            aScrollTimeIn = NOT_SET;
            aScrollTimeOut = NOT_SET;
            aFlags |= FLAG_SCROLL_TO_TIME;
            if (empty) {
                notifyEmptyChanged(false);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Walks the slots, subtracting each day's shown count until the data position falls inside
     * one, then compares the local calendar day of that broadcast with the one before it. For the
     * first row of a slot, the previous row is the last shown broadcast of the nearest earlier
     * non-empty slot, and the very first data row is always a day start. Ads, unmapped positions
     * and positions past the loaded data return false.
     */
    @Override
    public boolean isDayStart(int position) {
        if (isAdPosition(position)) {
            return false;
        }
        position = mapAdapterToDataPosition(position);
        if (position < 0) {
            return false;
        }
        Data[] dataMap = aDataMap;
        if (dataMap == null) {
            return false;
        }
        for (int i = DATA_MAP_IN; i < DATA_MAP_OUT; ++i) {
            Data data = dataMap[i];
            if (data == null) {
                return false;
            }
            // Days whose broadcasts all fall outside the date range or repeat the previous day
            // contribute no rows.
            if (data.bcIn == data.bcOut) {
                continue;
            }
            if (data.bcOut - data.bcIn > position) {
                if (i == DATA_MAP_IN && position == 0) {
                    return true;
                }
                Calendar calendar = BroadcastFactoryNG.getLocalCalendar();
                calendar.setTimeInMillis(((long) data.row.broadcasts[data.bcIn + position].time) * 1000L);
                int year = calendar.get(Calendar.YEAR);
                int yearDay = calendar.get(Calendar.DAY_OF_YEAR);
                if (position == 0) {
                    // Step back to the nearest earlier slot that has rows; if only empty slots
                    // precede, the row is the first of the list.
                    while (i > DATA_MAP_IN) {
                        data = dataMap[--i];
                        if (data.bcIn < data.bcOut) {
                            break;
                        }
                    }
                    if (i == DATA_MAP_IN && data.bcIn == data.bcOut) {
                        return true;
                    }
                    // One past the previous slot's last row, so the next line reads its final
                    // broadcast.
                    position = data.bcOut - data.bcIn;
                }
                calendar.setTimeInMillis(((long) data.row.broadcasts[data.bcIn + position - 1].time) * 1000L);
                return (yearDay != calendar.get(Calendar.DAY_OF_YEAR)) || (year != calendar.get(Calendar.YEAR));
            }
            position -= data.bcOut - data.bcIn;
        }
        return false;
    }

    /**
     * Returns the start time in seconds of the broadcast at an adapter position, or 0 for ads,
     * unmapped positions and positions past the loaded slots; the scroll listener relies on 0 to
     * skip rows without a time.
     */
    @Override
    public int getItemTime(int position) {
        if (isAdPosition(position)) {
            return 0;
        }
        position = mapAdapterToDataPosition(position);
        if (position < 0) {
            return 0;
        }
        Data[] dataMap = aDataMap;
        if (dataMap == null) {
            return 0;
        }
        for (int i = DATA_MAP_IN; i < DATA_MAP_OUT; ++i) {
            Data data = dataMap[i];
            if (data == null) {
                return 0;
            }
            if (data.bcIn == data.bcOut) {
                continue;
            }
            if (data.bcOut - data.bcIn > position) {
                return data.row.broadcasts[data.bcIn + position].time;
            }
            position -= data.bcOut - data.bcIn;
        }
        return 0;
    }

    /**
     * With the flip off, even positions are even; toggling aFlipEvenOdd inverts the result for
     * every position at once.
     */
    @Override
    protected boolean isEvenPosition(int position) {
        return position % 2 == (aFlipEvenOdd ? 1 : 0);
    }

    /**
     * While FLAG_SCROLL_TO_TIME is set the list is not empty, even with a count of -1 or 0.
     */
    @Override
    public boolean isEmpty() {
        return aChannelId == 0 || aTime == 0 || ((aFlags & FLAG_SCROLL_TO_TIME) == 0 && aItemCount <= 0);
    }

    /**
     * Searches forward from the cursor for the first shown broadcast running at time or starting
     * after it, skipping slots whose first and last shown start do not span time. Empty slots have
     * timeIn and timeOut of 0 and are skipped for any positive time, and a time after a slot's
     * last start is not matched in that slot. Example: starts 10:00, 11:00, 12:30 and a search for
     * 11:40 stop on 11:00 if it ends after 11:40, else on 12:30. On success the cursor moves
     * there; on failure it is unchanged.
     */
    private boolean findTime(Cursor cursor, int time) {
        Data[] dataMap = aDataMap;
        if (dataMap == null) {
            return false;
        }
        Cursor search = sCursorPool.acquire();
        if (search == null) {
            search = new Cursor();
        }
        search.set(cursor);
        // Each step to the next slot resets bcPos, so the scan there begins at its first shown
        // broadcast.
        for (; search.dataMapPos < DATA_MAP_OUT; ++search.dataMapPos, search.bcPos = NOT_SET) {
            Data data = dataMap[search.dataMapPos];
            if (data == null) {
                break;
            }
            if (data.timeIn > time || data.timeOut < time) {
                continue;
            }
            if (search.bcPos == NOT_SET) {
                search.bcPos = data.bcIn;
            }
            BroadcastNG[] broadcasts = data.row.broadcasts;
            for (; search.bcPos < data.bcOut; ++search.bcPos) {
                BroadcastNG b = broadcasts[search.bcPos];
                if (b.time > time || (b.time <= time && b.timeEnd > time)) {
                    cursor.set(search);
                    sCursorPool.release(search);
                    return true;
                }
            }
        }
        sCursorPool.release(search);
        return false;
    }

    /**
     * Reports whether the day containing time is already loaded at or after the cursor's slot,
     * moving the cursor onto it; slots are ascending, so the scan stops at the first later day.
     * update treats true as a loaded day that has no broadcast for the target.
     */
    private boolean findAlignedDay(Cursor cursor, int time) {
        Data[] dataMap = aDataMap;
        if (dataMap == null) {
            return false;
        }
        time = TimeUtil.getRemoteDayAligned(time);
        for (int i = cursor.dataMapPos; i < DATA_MAP_OUT; ++i) {
            Data data = dataMap[i];
            if (data == null) {
                break;
            }
            if (data.time == time) {
                if (cursor.dataMapPos != i) {
                    cursor.dataMapPos = i;
                    cursor.bcPos = NOT_SET;
                }
                return true;
            }
            if (data.time > time) {
                break;
            }
        }
        return false;
    }

    /**
     * Runs update after the base refresh so missing days are requested again.
     */
    @Override
    public void triggerRefresh() {
        super.triggerRefresh();
        update();
    }

    /**
     * Drives all loading. Each pass works out one day to fetch (ahead, where 0 means none), first
     * for a pending scroll target and then for the visible edges. It then cancels a stale load,
     * starts the needed one, or, when the day is already complete, moves it into the map at once
     * and loops. Without a channel, time or attached RecyclerView it only zeroes the count.
     */
    private void update() {
        if (aTime == 0 || aChannelId == 0 || aRecyclerViews == null || aRecyclerViews.isEmpty()) {
            aItemCount = 0;
            return;
        }
        Data[] dataMap;
        if ((dataMap = aDataMap) == null) {
            dataMap = aDataMap = new Data[DATA_MAP_SIZE];
        }
        Cursor search = sCursorPool.acquire();
        if (search == null) {
            search = new Cursor();
        }
        Cursor scroll = null;
        // Bounds of the remote date range as day-aligned seconds; the edges are never extended
        // past them.
        final int limit1 = TimeUtil.getRemoteDayAligned((int) (TimeUtil.getRemoteMinDate() / 1000L));
        final int limit2 = TimeUtil.getRemoteDayAligned((int) (TimeUtil.getRemoteMaxDate() / 1000L));
        for (;;) {
            int ahead = 0;
            // With a pending scroll this either finds the target and scrolls, or names the day to
            // load and leaves through continue with ahead set.
            while (ahead == 0 && (aFlags & FLAG_SCROLL_TO_TIME) != 0) {
                search.reset();
                if (!findTime(search, aPendingTime)) {
                    // The target's day is loaded yet holds no match, so the scroll is dropped and
                    // the list reported empty.
                    if (findAlignedDay(search, aPendingTime)) {
                        aFlags &= ~FLAG_SCROLL_TO_TIME;
                        notifyEmptyChanged(true);
                        aItemCount = 0;
                        return;
                    }
                    ahead = TimeUtil.getRemoteDayAligned(aPendingTime);
                    continue;
                }
                // A restored end time must also be loaded before the saved layout can be rebuilt;
                // without one, enough broadcasts after the target are requested instead.
                if (aPendingTimeOut != NOT_SET) {
                    if (scroll == null) {
                        if ((scroll = sCursorPool.acquire()) == null) {
                            scroll = new Cursor();
                        }
                    }
                    scroll.set(search);
                    if (!findTime(scroll, aPendingTimeOut)) {
                        ahead = TimeUtil.getRemoteDayAligned(aPendingTimeOut);
                        continue;
                    }
                } else {
                    ahead = checkAhead(search, false);
                    if (ahead != 0) {
                        continue;
                    }
                }
                // The first layout after a reset computes the row count and ad anchor. A restored
                // anchor is shifted by how far the target's data position moved since saving: a
                // saved anchor 40 with saved position 25 and current position 5 gives 20, keeping
                // the same distance of 15.
                boolean firstLayout = aItemCount == -1;
                boolean checkSpacer = true;
                int pos = toDataPosition(search);
                if (firstLayout) {
                    int spacerAnchor;
                    if (aPendingAdAnchorPos == NOT_SET) {
                        spacerAnchor = pos;
                    } else {
                        if (aPendingLastCursorPos != NOT_SET) {
                            spacerAnchor = aPendingAdAnchorPos - (aPendingLastCursorPos - pos);
                            checkSpacer = false;
                        } else {
                            // A restored anchor without a saved position is taken as relative to
                            // the target.
                            spacerAnchor = aPendingAdAnchorPos + pos;
                        }
                    }
                    int items = 0;
                    search.reset();
                    for (; search.dataMapPos < DATA_MAP_OUT; ++search.dataMapPos) {
                        Data data = dataMap[search.dataMapPos];
                        if (data == null) {
                            break;
                        }
                        items += data.bcOut - data.bcIn;
                    }
                    aItemCount = refillAdPositions(items, spacerAnchor);
                    aAdAnchorPos = spacerAnchor;
                    spacerAnchor = mapDataToAdapterPosition(pos);
                    // Sets the flip so isEvenPosition at the target equals the saved parity;
                    // without a saved parity the target row is made even.
                    if (aPendingEvenOdd != null) {
                        aFlipEvenOdd = aPendingEvenOdd;
                        if (aFlipEvenOdd != isEvenPosition(spacerAnchor)) {
                            aFlipEvenOdd = !aFlipEvenOdd;
                        }
                    } else {
                        aFlipEvenOdd = spacerAnchor % 2 == 1;
                    }
                }
                pos = mapDataToAdapterPosition(pos);
                if (pos >= 0) {
                    // Include an ad row directly above the target in the scroll, unless the anchor
                    // came from a saved data position.
                    if (checkSpacer && isAdPosition(pos - 1)) {
                        pos--;
                    }
                    int off;
                    if (aPendingTimeOffset != NOT_SET) { // manually saved offset
                        off = aPendingTimeOffset;
                    } else {
                        off = scrollPositionOffset(pos);
                    }
                    scrollToPosition(aRecyclerViews, pos, off);
                    aFlags &= ~FLAG_SCROLL_TO_TIME;
                }
                break;
            }
            // Once the visible range is known, this ensures at least BROADCASTS_AHEAD_SIZE
            // broadcasts lie after the last visible row, then before the first. It then extends
            // the map by one day when the last visible row sits in the last filled slot or the
            // first visible row sits in slot 1, within the date bounds.
            if (ahead == 0 && aScrollTimeIn != NOT_SET && aScrollTimeOut != NOT_SET) {
                search.reset();
                if (findTime(search, aScrollTimeOut)) {
                    ahead = checkAhead(search, false);
                }
                if (ahead == 0) {
                    search.reset();
                    if (findTime(search, aScrollTimeIn)) {
                        ahead = checkAhead(search, true);
                    }
                }
                if (ahead == 0) {
                    search.reset();
                    if (findTime(search, aScrollTimeOut) && dataMap[search.dataMapPos].time < limit2) {
                        // When the last visible day is in the final slot the following day is
                        // still requested; moveDataToMap then drops the earliest slot.
                        if (search.dataMapPos + 1 < DATA_MAP_OUT) {
                            if (dataMap[search.dataMapPos + 1] == null) {
                                ahead = TimeUtil.addRemoteDayAligned(dataMap[search.dataMapPos].time, 1);
                            }
                        } else {
                            ahead = TimeUtil.addRemoteDayAligned(dataMap[search.dataMapPos].time, 1);
                        }
                    }
                    if (ahead == 0) {
                        search.reset();
                        if (findTime(search, aScrollTimeIn) && search.dataMapPos == DATA_MAP_IN && dataMap[search.dataMapPos].time > limit1) {
                            ahead = TimeUtil.addRemoteDayAligned(dataMap[search.dataMapPos].time, -1);
                        }
                    }
                }
            }
            // A load for a different day, or one no longer needed, is cancelled so at most one
            // load is in flight.
            if (aData != null && (ahead == 0 || aData.day != ahead)) {
                if (aDataListener != null) {
                    aData.removeListener(aDataListener);
                }
                BroadcastFactoryNG.remove(aData);
                aData = null;
            }
            if (ahead == 0 || aData != null) {
                break;
            }
            aData = BroadcastDataNG.obtainProgramByStation(ahead, false, false, aChannelId);
            // Already complete data is placed synchronously and the loop runs again, possibly
            // requesting another day.
            if (aData.done == aData.rowCount) {
                moveDataToMap(aData);
                aData = null;
                continue;
            }
            if (aDataListener == null) {
                aDataListener = new BroadcastDataListener();
            }
            // The listener is added before enqueueing; completion arrives in
            // BroadcastDataListener, which runs update again.
            aData.addListener(aDataListener);
            BroadcastFactoryNG.enqueue(aData);
            break;
        }
        if (scroll != null) {
            sCursorPool.release(scroll);
        }
        sCursorPool.release(search);
    }

    /**
     * Returns the day to load so at least BROADCASTS_AHEAD_SIZE broadcasts are available beside
     * the cursor, or 0 when enough are loaded, the next day is outside the remote date range, or
     * two or more contiguous neighbouring days were already counted. With forward false it counts
     * from the cursor to its day's end and then later slots; with forward true it counts entries
     * before the cursor and then earlier slots. A missing slot or a gap in days returns the day
     * next to the last one counted.
     */
    private int checkAhead(Cursor cursor, boolean forward) {
        Data[] dataMap = aDataMap;
        if (dataMap == null) {
            return 0;
        }
        int posInDataMap = cursor.dataMapPos;
        Data data = dataMap[posInDataMap];
        if (data == null) {
            return 0;
        }
        int remain;
        int check;
        int nextDay;
        if (forward) {
            check = cursor.bcPos;
            if (check == NOT_SET) {
                check = data.bcOut - 1;
            }
            // Example: a cursor 3 entries after bcIn leaves remain 7; in slot 1 the loop cannot
            // run, so the previous day is returned.
            remain = BROADCASTS_AHEAD_SIZE - (check - data.bcIn);
            if (remain <= 0) {
                return 0; // we have all the data
            }
            final int limit = TimeUtil.getRemoteDayAligned((int) (TimeUtil.getRemoteMinDate() / 1000L));
            nextDay = TimeUtil.addRemoteDayAligned(data.time, -1);
            if (nextDay < limit) {
                return 0;
            }
            final int minDataMapPos = posInDataMap - 2;
            for (posInDataMap--; posInDataMap >= DATA_MAP_IN && remain > 0; --posInDataMap) {
                data = dataMap[posInDataMap];
                if (data == null || data.time > nextDay) { // data in map not adjacent but sorted
                    return nextDay;
                }
                remain -= data.bcOut - data.bcIn;
                nextDay = TimeUtil.addRemoteDayAligned(data.time, -1);
                if (nextDay < limit) {
                    return 0;
                }
            }
            // Having stepped across two or more earlier slots counts as enough even if remain is
            // still positive.
            if (posInDataMap < minDataMapPos) {
                return 0;
            }
        } else {
            check = cursor.bcPos;
            if (check == NOT_SET) {
                check = data.bcIn;
            }
            // Counts from the cursor to the day's end, the cursor's own entry included: bcIn 0,
            // bcOut 12 and the cursor at 5 give 10 - 7 = 3 still wanted.
            remain = BROADCASTS_AHEAD_SIZE - (data.bcOut - check);
            if (remain <= 0) {
                return 0; // we have all the data
            }
            final int limit = TimeUtil.getRemoteDayAligned((int) (TimeUtil.getRemoteMaxDate() / 1000L));
            nextDay = TimeUtil.addRemoteDayAligned(data.time, 1);
            if (nextDay > limit) {
                return 0;
            }
            final int maxDataMapPos = posInDataMap + 2;
            for (posInDataMap++; posInDataMap < DATA_MAP_OUT && remain > 0; ++posInDataMap) {
                data = dataMap[posInDataMap];
                if (data == null || data.time < nextDay) { // data in map not adjacent but sorted
                    return nextDay;
                }
                remain -= data.bcOut - data.bcIn;
                nextDay = TimeUtil.addRemoteDayAligned(data.time, 1);
                if (nextDay > limit) {
                    return 0;
                }
            }
            if (posInDataMap > maxDataMapPos) {
                return 0;
            }
        }
        return remain > 0 ? nextDay : 0;
    }

    /**
     * Turns a cursor into a flat data index by adding the shown counts of all earlier slots to its
     * offset in its own slot; the cursor needs a bcPos, which findTime sets on success. Counts 8
     * and 6 in slots 1 and 2 with the cursor at bcIn + 2 of slot 3 give 16.
     */
    private int toDataPosition(Cursor cursor) {
        Data[] dataMap = aDataMap;
        Data data = dataMap[cursor.dataMapPos];
        int pos = cursor.bcPos - data.bcIn;
        for (int i = cursor.dataMapPos - 1; i >= DATA_MAP_IN; --i) {
            data = dataMap[i];
            pos += data.bcOut - data.bcIn;
        }
        return pos;
    }

    /**
     * Registers the scroll listener on the first attached view and forces a recount, since update
     * only zeroes the count while no view is attached.
     */
    @Override
    protected void onAttachedToRecyclerViewFirst(RecyclerView recyclerView) {
        super.onAttachedToRecyclerViewFirst(recyclerView);
        if (aOnScrollListener == null) {
            aOnScrollListener = new OnScrollListener();
        }
        recyclerView.addOnScrollListener(aOnScrollListener);
        if (aItemCount != -1) {
            aItemCount = -1;
            notifyEmptyChanged(false);
        }
    }

    /**
     * When the last view detaches, all loaded days and any pending load are dropped and the count
     * reset, so data is loaded again on the next attach.
     */
    @Override
    protected void onDetachedFromRecyclerViewLast(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerViewLast(recyclerView);
        aOnScrollListener = null;
        Data[] dataMap = aDataMap;
        if (dataMap != null) {
            for (int i = 0; i < DATA_MAP_SIZE; ++i) {
                dataMap[i] = null;
            }
            aDataMap = null;
        }
        if (aData != null) {
            if (aDataListener != null) {
                aData.removeListener(aDataListener);
            }
            BroadcastFactoryNG.remove(aData);
            aData = null;
        }
        aItemCount = -1;
        notifyEmptyChanged(false);
    }

    /**
     * MSG_UPDATE is posted by the scroll listener; handling it here folds many scroll events into
     * one update.
     */
    @Override
    protected boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        switch (msg.what) {
            case MSG_UPDATE:
                update();
                return true;
        }
        return false;
    }

    /**
     * Finds the broadcast for a data row and the broadcast after it. The stored successor is
     * preferred; when afterId is Long.MIN_VALUE the next shown broadcast is used, possibly the
     * first row of a later slot. If none follows, the id stays Long.MIN_VALUE and the stored after
     * fields are passed. Holders get the internal click wrapper only while an outer listener is
     * set.
     */
    @Override
    public void onBindViewHolder(AbstractViewHolder holder, int position) {
        if (holder instanceof AbstractBroadcastViewHolder) {
            int dataPosition = mapAdapterToDataPosition(position);
            if (dataPosition >= 0) {
                Data[] dataMap = aDataMap;
                long id = Long.MIN_VALUE;
                int time = 0;
                String title = null;
                BroadcastNG broadcast = null;
                for (int i = DATA_MAP_IN; i < DATA_MAP_OUT; ++i) {
                    Data data = dataMap[i];
                    if (data == null) {
                        break;
                    }
                    if (data.bcOut - data.bcIn <= dataPosition) {
                        dataPosition -= data.bcOut - data.bcIn;
                        continue;
                    }
                    broadcast = data.row.broadcasts[data.bcIn + dataPosition];
                    id = broadcast.afterId;
                    time = broadcast.afterTime;
                    title = broadcast.getCleanAfterTitle();
                    if (id == Long.MIN_VALUE) {
                        // no successor stored, take the following broadcast from the map
                        BroadcastNG next = null;
                        // Example: a slot with 4 shown entries and dataPosition 3 gives
                        // nextPosition 4, which becomes 0 in the next slot, its first shown entry.
                        int nextPosition = dataPosition + 1;
                        if (nextPosition >= data.bcOut - data.bcIn) {
                            nextPosition -= data.bcOut - data.bcIn;
                            for (++i; i < DATA_MAP_OUT; ++i) {
                                data = dataMap[i];
                                if (data == null) {
                                    break;
                                }
                                if (data.bcOut - data.bcIn <= nextPosition) {
                                    nextPosition -= data.bcOut - data.bcIn;
                                    continue;
                                }
                                next = data.row.broadcasts[data.bcIn + nextPosition];
                                break;
                            }
                        } else {
                            next = data.row.broadcasts[data.bcIn + dataPosition + 1];
                        }
                        if (next != null) {
                            id = next.id;
                            time = next.time;
                            title = next.getCleanTitle();
                        }
                    }
                    break;
                }
                AbstractBroadcastViewHolder broadcastHolder = (AbstractBroadcastViewHolder) holder;
                broadcastHolder.setOnBroadcastClickListener(aOnBroadcastClickListener != null ? aInternalOnBroadcastClickListener : null);
                broadcastHolder.update(broadcast, aChannelId, id, time, title, false);
            }
        }
        super.onBindViewHolder(holder, position);
    }

    /**
     * Holders keep the internal wrapper, which reads aOnBroadcastClickListener on each click, so
     * replacing one non-null listener with another only swaps the field; only changes between null
     * and non-null are pushed to the holders.
     */
    @Override
    public void setOnBroadcastClickListener(OnBroadcastClickListener listener) {
        if (aOnBroadcastClickListener == listener) {
            return;
        }
        if (aOnBroadcastClickListener == null) {
            aOnBroadcastClickListener = listener;
            listener = aInternalOnBroadcastClickListener;
        } else {
            if (listener != null) {
                aOnBroadcastClickListener = listener;
                return;
            }
            aOnBroadcastClickListener = null;
        }
        distributeOnBroadcastListener(listener);
    }

    /**
     * Inserts a finished day into the slots and keeps the RecyclerView in step. A day already
     * present is ignored, as is one that would land between two filled slots; a later day is
     * appended and an earlier one goes to slot 1. A full map pushes its earliest or latest day
     * into overflow slot 0 or 19. Every slot's shown range is then recomputed, rows of a
     * pushed-out day removed, new rows inserted at the front or the end, and the overflow slots
     * cleared.
     */
    private void moveDataToMap(BroadcastDataNG data) {
        Data[] dataMap = aDataMap;
        if (dataMap == null) {
            dataMap = aDataMap = new Data[DATA_MAP_SIZE];
        }
        int pos, oldBroadcastCount = 0;
        for (pos = DATA_MAP_IN; pos < DATA_MAP_OUT; ++pos) {
            Data d = dataMap[pos];
            if (d == null) {
                break;
            }
            oldBroadcastCount += d.bcOut - d.bcIn;
        }
        for (pos = DATA_MAP_IN; pos < DATA_MAP_OUT; ++pos) {
            Data d = dataMap[pos];
            if (d == null || d.time > data.day) {
                break;
            }
            if (d.time == data.day) {
                return;
            }
        }
        if (pos == DATA_MAP_OUT) {
            System.arraycopy(dataMap, DATA_MAP_IN, dataMap, 0, DATA_MAP_OUT - 1);
            pos--;
        } else {
            if (pos > DATA_MAP_IN && dataMap[pos] != null) {
                return;
            }
            // Shifts the slots from pos up by one; the former slot 18 lands in overflow slot 19.
            System.arraycopy(dataMap, pos, dataMap, pos + 1, DATA_MAP_OUT - pos);
        }
        Data d = new Data();
        dataMap[pos] = d;
        d.time = data.day;
        d.row = data.rows[0];

        int newBroadcastCount = 0;
        int remoteMinDate = (int) (TimeUtil.getRemoteMinDate() / 1000L);
        int remoteMaxDate = (int) (TimeUtil.getRemoteMaxDate() / 1000L);
        int bcIn, bcOut, t1, t2 = 0;
        for (int i = DATA_MAP_IN; i < DATA_MAP_OUT; ++i) {
            d = dataMap[i];
            if (d == null) {
                break;
            }
            BroadcastNG[] bc = d.row.broadcasts;
            // Shows entries starting before the remote max date and counts as skipped those that
            // ended by the min date or start no later than the previous shown day's last start,
            // which drops broadcasts repeated across a day boundary.
            for (bcIn = bcOut = 0; bcOut < bc.length && bc[bcOut].time < remoteMaxDate; bcOut++) {
                if (bc[bcOut].timeEnd <= remoteMinDate || bc[bcOut].time <= t2) {
                    bcIn++;
                }
            }
            d.bcIn = bcIn;
            d.bcOut = bcOut;
            if (bcIn < bcOut) {
                newBroadcastCount += (bcOut - bcIn);
                d.timeIn = d.row.broadcasts[bcIn].time;
                d.timeOut = t2 = d.row.broadcasts[bcOut - 1].time;
            } else {
                d.timeIn = d.timeOut = 0;
            }
        }

        // Rows are reconciled only when a count is known; with -1 the next update lays out from
        // scratch.
        int itemCount = aItemCount;
        if (itemCount >= 0) {
            int removed, mapPos;

            // The day pushed out at the end loses its rows: walking back from the last position,
            // non-ad rows are counted up to its broadcast count and the whole span, ads included,
            // is removed. With 50 rows, 3 broadcasts and an ad at 48, positions 46 to 49 go.
            if ((d = dataMap[DATA_MAP_OUT]) != null) {
                bcIn = d.bcIn;
                bcOut = d.bcOut;
                t1 = dataMap[DATA_MAP_OUT - 1].timeOut;
                BroadcastNG[] bc = d.row.broadcasts;
                if (d.timeIn <= t1 && bcIn < bcOut) {
                    for (; bcIn < bcOut; bcIn++) {
                        if (bc[bcIn].time > remoteMaxDate) {
                            d.timeIn = bc[bcIn].time;
                            break;
                        }
                    }
                    d.bcIn = bcIn;
                }
                int limit = bcOut - bcIn;
                removed = 0;
                mapPos = itemCount;
                for (mapPos--; mapPos >= 0 && removed < limit; mapPos--) {
                    if (!isAdPosition(mapPos)) {
                        removed++;
                    }
                }
                mapPos++;
                limit = itemCount - mapPos;
                if (limit > 0) {
                    itemCount -= limit;
                    oldBroadcastCount -= (bcOut - bcIn);
                    notifyItemRangeRemoved(mapPos, limit);
                }
            }

            // For the day pushed out at the front, positions from 0 are counted until its
            // broadcasts are covered, ads included. An odd removal flips the parity so the
            // remaining rows keep their striping, and the ad anchor moves back by the broadcast
            // count.
            if ((d = dataMap[0]) != null) {
                bcIn = d.bcIn;
                bcOut = d.bcOut;
                t1 = dataMap[DATA_MAP_IN].timeIn;
                BroadcastNG[] bc = d.row.broadcasts;
                if (d.timeOut >= t1 && bcIn < bcOut) {
                    while (bcIn < bcOut) {
                        if (bc[--bcOut].time < t1) {
                            d.timeOut = bc[bcOut].time;
                            break;
                        }
                    }
                    d.bcOut = ++bcOut;
                }
                int limit = bcOut - bcIn;
                removed = mapPos = 0;
                for (; mapPos < limit; removed++) {
                    if (!isAdPosition(removed)) {
                        mapPos++;
                    }
                }
                if (removed > 0) {
                    if (removed % 2 == 1) {
                        aFlipEvenOdd = !aFlipEvenOdd;
                    }
                    mapPos = 0;

                    aAdAnchorPos -= limit;
                    itemCount -= removed;
                    oldBroadcastCount -= (bcOut - bcIn);
                    notifyItemRangeRemoved(mapPos, removed);
                }
            }

            // After an insert at the front, the anchor moves by the net change in broadcasts so it
            // keeps pointing at the same broadcast.
            if (pos == DATA_MAP_IN) {
                aAdAnchorPos += newBroadcastCount - oldBroadcastCount;
            }
            aItemCount = refillAdPositions(newBroadcastCount, aAdAnchorPos);

            if (pos == DATA_MAP_IN) {
                if (newBroadcastCount - oldBroadcastCount > 0) {
                    int inserted = aItemCount - itemCount;
                    // An odd number of rows inserted at the front flips the parity for the same
                    // reason.
                    if (inserted % 2 == 1) {
                        aFlipEvenOdd = !aFlipEvenOdd;
                    }
                    notifyItemRangeInserted(0, inserted);
                }
            } else {
                int inserted = aItemCount - itemCount;
                if (inserted > 0) {
                    notifyItemRangeInserted(itemCount, inserted);
                }
            }
        }
        aDataMap[0] = null;
        aDataMap[DATA_MAP_OUT] = null;
    }

    /**
     * Saves nothing without channel and time, or when neither a visible range nor a pending scroll
     * exists. With a visible range it stores the first and last visible times, the first row's
     * offset, the ad anchor, and the data position and parity of the first visible broadcast.
     * Otherwise the pending values not yet applied are carried over unchanged.
     */
    @Override
    public void saveState(SparseArray<Parcelable> states) {
        super.saveState(states);
        if (aChannelId == 0 || aTime == 0 || ((aScrollTimeIn == NOT_SET || aScrollTimeOut == NOT_SET) && (aFlags & FLAG_SCROLL_TO_TIME) == 0)) {
            return;
        }
        SavedState s = new SavedState();
        s.channelId = aChannelId;
        s.time = aTime;
        if (aScrollTimeIn != NOT_SET && aScrollTimeOut != NOT_SET) {
            s.scrollTimeIn = aScrollTimeIn;
            s.scrollTimeOut = aScrollTimeOut;
            s.scrollTimeInOffset = aScrollTimeInOffset;
            s.adAnchorPos = aAdAnchorPos;
            Cursor cursor = sCursorPool.acquire();
            if (cursor == null) {
                cursor = new Cursor();
            }
            cursor.reset();
            if (findTime(cursor, aScrollTimeIn)) {
                s.lastCursorPos = toDataPosition(cursor);
                s.eveOdd = isEvenPosition(mapDataToAdapterPosition(s.lastCursorPos));
            }
            sCursorPool.release(cursor);
        } else {
            s.scrollTimeIn = aPendingTime;
            s.scrollTimeOut = aPendingTimeOut;
            s.scrollTimeInOffset = aPendingTimeOffset;
            s.adAnchorPos = aPendingAdAnchorPos;
            s.eveOdd = aPendingEvenOdd;
            s.lastCursorPos = aPendingLastCursorPos;
        }
        states.put(R.id.save_data_listing_channel, s);
    }

    /**
     * Applies saved state only for the same channel and time, turning it into a pending scroll
     * that update replays once the days are loaded; visible times are cleared so edge loading
     * waits for the new layout.
     */
    @Override
    public void restoreState(SparseArray<Parcelable> states) {
        super.restoreState(states);
        Parcelable s;
        if ((s = states.get(R.id.save_data_listing_channel)) instanceof SavedState) {
            SavedState state = (SavedState) s;
            if (state.channelId == aChannelId && state.time == aTime) {
                aPendingTime = state.scrollTimeIn;
                aPendingTimeOut = state.scrollTimeOut;
                aPendingTimeOffset = state.scrollTimeInOffset;
                aPendingAdAnchorPos = state.adAnchorPos;
                aPendingEvenOdd = state.eveOdd;
                aPendingLastCursorPos = state.lastCursorPos;
                aScrollTimeIn = NOT_SET;
                aScrollTimeOut = NOT_SET;
                aFlags |= FLAG_SCROLL_TO_TIME;
                update();
            }
        }
    }

    /**
     * A position in the slots: a slot index and an index into that slot's broadcasts, where
     * NOT_SET makes findTime start at the slot's first shown entry.
     */
    private static class Cursor {

        int dataMapPos = DATA_MAP_IN;
        int bcPos = NOT_SET;

        void reset() {
            dataMapPos = DATA_MAP_IN;
            bcPos = NOT_SET;
        }

        void set(Cursor cursor) {
            dataMapPos = cursor.dataMapPos;
            bcPos = cursor.bcPos;
        }
    }

    /**
     * One loaded day: its day-aligned time, its row of broadcasts, the shown index range from bcIn
     * inclusive to bcOut exclusive, and the start times of the first and last shown entries, both
     * 0 when nothing is shown.
     */
    private static class Data {

        private int time;
        private BroadcastChannelNG row;
        private int timeIn = NOT_SET;
        private int timeOut = NOT_SET;
        private int bcIn;
        private int bcOut;
    }

    /**
     * The reading constructor must take fields in the same order writeToParcel writes them.
     */
    public static class SavedState implements Parcelable {

        private int scrollTimeInOffset = NOT_SET;
        private int scrollTimeIn = NOT_SET;
        private int scrollTimeOut = NOT_SET;
        private int channelId = 0;
        private int time = NOT_SET;
        private int adAnchorPos = NOT_SET;
        private int lastCursorPos = NOT_SET;
        private Boolean eveOdd;

        private SavedState() {
        }

        private SavedState(Parcel parcel) {
            channelId = parcel.readInt();
            time = parcel.readInt();
            scrollTimeInOffset = parcel.readInt();
            scrollTimeIn = parcel.readInt();
            scrollTimeOut = parcel.readInt();
            adAnchorPos = parcel.readInt();
            lastCursorPos = parcel.readInt();
            // Byte 0 restores null, 1 true and 2 false; any other value leaves null.
            switch (parcel.readByte()) {
                case 1: {
                    eveOdd = true;
                    break;
                }
                case 2: {
                    eveOdd = false;
                    break;
                }
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(channelId);
            dest.writeInt(time);
            dest.writeInt(scrollTimeInOffset);
            dest.writeInt(scrollTimeIn);
            dest.writeInt(scrollTimeOut);
            dest.writeInt(adAnchorPos);
            dest.writeInt(lastCursorPos);
            if (eveOdd == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) (eveOdd ? 1 : 2));
            }
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Tracks which dated rows are visible and turns changes into a posted update and a time
     * callback.
     */
    private class OnScrollListener extends RecyclerView.OnScrollListener {

        private Rect aRect;

        /**
         * Takes the first and last visible adapter positions from a LinearLayoutManager, or else
         * by scanning children, then narrows them to the first and last rows with a time, which
         * skips ads. The offset is the top of the first dated row's decorated bounds. When either
         * time changes, an update is posted unless one is queued, and the listener gets the new
         * first time and whether the user is dragging. With nothing dated visible, both times
         * become NOT_SET.
         */
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int inTime = NOT_SET, outTime = NOT_SET, inTimeOffset = 0;
            if (aTime > 0 && aChannelId != 0) {
                int first = -1, last = -1;
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                if (lm instanceof LinearLayoutManager) {
                    first = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
                    last  = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
                } else {
                    for (int i = recyclerView.getChildCount() - 1; i >= 0; --i) {
                        int pos = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(i));
                        if (pos >= 0) {
                            if (first == -1) {
                                first = last = pos;
                            } else {
                                if (pos < first) {
                                    first = pos;
                                } else if (pos > last) {
                                    last = pos;
                                }
                            }
                        }
                    }
                }
                int t, p;
                for (; first >= 0 && first <= last; ++first) {
                    if ((t = getItemTime(first)) > 0) {
                        inTime = t;
                        break;
                    }
                }
                for (p = last; p >= 0 && first <= p; --p) {
                    if ((t = getItemTime(p)) > 0) {
                        outTime = t;
                        break;
                    }
                }
                if (inTime > 0) {
                    RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(first);
                    if (vh != null) {
                        if (aRect == null) {
                            aRect = new Rect();
                        }
                        recyclerView.getDecoratedBoundsWithMargins(vh.itemView, aRect);
                        inTimeOffset = aRect.top;
                    }
                } else {
                    inTime = NOT_SET;
                    outTime = NOT_SET;
                }
            }
            if (aScrollTimeIn != inTime || aScrollTimeOut != outTime) {
                Handler h = getHandler();
                if (h != null && !h.hasMessages(MSG_UPDATE)) {
                    h.sendEmptyMessage(MSG_UPDATE);
                }
                if (aScrollTimeIn != inTime && inTime > 0) {
                    if (aOnTimeChangedListener != null) {
                        aOnTimeChangedListener.onTimeChanged(inTime, recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING);
                    }
                }
            }
            aScrollTimeIn = inTime;
            aScrollTimeOut = outTime;
            aScrollTimeInOffset = inTimeOffset;
        }
    }

    /**
     * On success only the current load is handled: the finished day moves into the map and update
     * runs to request further days.
     */
    private class BroadcastDataListener implements IBroadcastDataNGListener {

        /**
         * Drops the pending load and reports the message through notifyError.
         */
        @Override
        public void onBroadcastDataFailed(BroadcastDataNG data, String s, int errno) {
            aData.removeListener(this);
            aData = null;
            notifyError(s);
        }

        @Override
        public void onBroadcastDataDone(BroadcastDataNG data) {
            if (aData != data) {
                return;
            }
            aData.removeListener(this);
            aData = null;
            moveDataToMap(data);
            update();
        }
    }

    /**
     * Forwards clicks to the outer listener. When no data was given, it supplies the channel's
     * program for the day of the clicked broadcast, or for the adapter's time when the broadcast
     * cannot be found. Returns false when no outer listener is set.
     */
    private final OnBroadcastClickListener aInternalOnBroadcastClickListener = new OnBroadcastClickListener() {

        @Override
        public boolean onBroadcastClicked(long id, BroadcastDataNG data, View view) {
            if (aOnBroadcastClickListener != null) {
                if (data == null) {
                    BroadcastNG broadcast = BroadcastFactoryNG.findBroadcastFast(id);
                    if (broadcast == null) {
                        data = BroadcastDataNG.obtainProgramByStation(aTime, false, false, aChannelId);
                    } else {
                        data = BroadcastDataNG.obtainProgramByStation(broadcast.time, false, false, aChannelId);
                    }
                }
                return aOnBroadcastClickListener.onBroadcastClicked(id, data, view);
            } else {
                return false;
            }
        }

        @Override
        public boolean onBroadcastLongClicked(long id, BroadcastDataNG data, View view) {
            if (aOnBroadcastClickListener != null) {
                if (data == null) {
                    BroadcastNG broadcast = BroadcastFactoryNG.findBroadcastFast(id);
                    if (broadcast == null) {
                        data = BroadcastDataNG.obtainProgramByStation(aTime, false, false, aChannelId);
                    } else {
                        data = BroadcastDataNG.obtainProgramByStation(broadcast.time, false, false, aChannelId);
                    }
                }
                return aOnBroadcastClickListener.onBroadcastLongClicked(id, data, view);
            } else {
                return false;
            }
        }
    };
}
