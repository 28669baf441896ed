/*
 * Shows the broadcasts of one genre on a set of channels as a single time-ordered list that the
 * user can scroll across days, with ad positions mixed in. Each day is loaded with
 * BroadcastDataNG.obtainProgramByGenre and stored as a Data slot in the sliding window aDataMap.
 * update() is the central loop: it places the list at a pending time, makes sure enough rows
 * surround the visible range, and requests at most one missing day at a time. Finished requests
 * come back through BroadcastDataListener into moveDataToMap, which merges the day, sends change
 * notifications and calls update() again. The scroll listener records the visible time range and
 * posts MSG_UPDATE, and saveState/restoreState carry the position through the pending fields.
 */
package de.evlator.epg.model.listing;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.NonNull;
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
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.util.Helper;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Window invariant kept by moveDataToMap: slots DATA_MAP_IN up to DATA_MAP_OUT - 1 hold loaded
 * days in ascending day order with no gap before the first null slot. Slots 0 and DATA_MAP_OUT
 * only briefly hold a day pushed out at the front or the end, and are cleared before moveDataToMap
 * returns.
 */
public abstract class AbstractBroadcastGenreRecyclerAdapter extends AbstractBroadcastRecyclerAdapter {

    /**
     * Minimum number of rows checkAhead wants loaded beyond a cursor in the direction being
     * checked; with fewer rows the neighbouring day is requested.
     */
    private final static int BROADCASTS_AHEAD_SIZE = 10;

    /**
     * With DATA_MAP_IN = 1 and DATA_MAP_OUT = 19, slots 1 to 18 are usable, so at most 18 days are
     * held at once.
     */
    private final static int DATA_MAP_SIZE = 20;
    /**
     * First usable slot; slot 0 below it receives the day evicted at the front.
     */
    private final static int DATA_MAP_IN = 1;
    /**
     * Exclusive end of the usable slots; slot 19 itself receives the day evicted at the end.
     */
    private final static int DATA_MAP_OUT = DATA_MAP_SIZE - 1;

    /**
     * Sentinel for "no value" in int fields and in Cursor.rowPos; Integer.MIN_VALUE cannot be a
     * valid time, position or offset here.
     */
    private final static int NOT_SET = Integer.MIN_VALUE;

    /**
     * Posted by the scroll listener and handled in handleMessage, so several scroll events share
     * one update() run.
     */
    private final static int MSG_UPDATE = 1;

    /**
     * While set, update() still has to scroll to aPendingTime, and isEmpty() reports the list as
     * non-empty even if the item count is not yet known.
     */
    private final static int FLAG_SCROLL_TO_TIME = 1;

    /**
     * Scroll position and ad layout for one channel/genre/time setup; restoreState only applies it
     * when that setup matches the current one.
     */
    public static class SavedState implements Parcelable {

        public final static Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        /**
         * Pixel offset of the first visible row's top edge, used again as the scroll offset on
         * restore.
         */
        private int scrollTimeInOffset = NOT_SET;
        private int scrollTimeIn = NOT_SET;
        private int scrollTimeOut = NOT_SET;

        private int[] channelIds = Helper.EMPTY_INT_ARRAY;
        private int genreId = -1;
        private int time = NOT_SET;

        private int adAnchorPos = NOT_SET;
        private int lastCursorPos = NOT_SET;

        private long broadcastId = Long.MIN_VALUE;

        /**
         * Saved stripe parity of the row at lastCursorPos; null when it was not known.
         */
        private Boolean eveOdd = null;

        private SavedState() {
            super();
        }

        private SavedState(Parcel in) {
            // Fields are read in exactly the order writeToParcel writes them; changing one side
            // without the other shifts every later value.
            channelIds = BroadcastDataNG.createIntArray(in);
            genreId = in.readInt();
            time = in.readInt();
            scrollTimeInOffset = in.readInt();
            scrollTimeIn = in.readInt();
            scrollTimeOut = in.readInt();
            adAnchorPos = in.readInt();
            lastCursorPos = in.readInt();

            // Tri-state Boolean packed in a byte: 0 is null, 1 is true, 2 is false. Any other byte
            // leaves eveOdd null.
            byte flipEvenOdd = in.readByte();
            if (flipEvenOdd == 1) {
                eveOdd = true;
            } else if (flipEvenOdd == 2) {
                eveOdd = false;
            }

            broadcastId = in.readLong();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            BroadcastDataNG.writeIntArray(dest, channelIds);
            dest.writeInt(genreId);
            dest.writeInt(time);
            dest.writeInt(scrollTimeInOffset);
            dest.writeInt(scrollTimeIn);
            dest.writeInt(scrollTimeOut);
            dest.writeInt(adAnchorPos);
            dest.writeInt(lastCursorPos);

            // Mirrors the byte encoding read in the Parcel constructor.
            if (eveOdd == null) {
                dest.writeByte((byte)0);
            } else {
                dest.writeByte((byte)(eveOdd ? 1 : 2));
            }

            dest.writeLong(broadcastId);
        }

    }

    /**
     * Position inside the window: a slot in aDataMap and a row index inside that day's rows.
     * Instances come from sCursorPool and must be released after use.
     */
    private static class Cursor {

        /**
         * Slot index, starting at DATA_MAP_IN after reset().
         */
        int dataMapPos;

        /**
         * Row index into Data.rows, or NOT_SET. For the search methods NOT_SET means "start at
         * rowsIn", and for checkAhead going left it means "the last row of the day".
         */
        int rowPos;

        Cursor() {
            super();
            reset();
        }

        void reset() {
            dataMapPos = DATA_MAP_IN;
            rowPos = NOT_SET;
        }

        /**
         * Copies both fields, so a temporary cursor can search and the caller's cursor only
         * changes on success.
         */
        void set(Cursor other) {
            dataMapPos = other.dataMapPos;
            rowPos = other.rowPos;
        }

    }

    /**
     * One loaded day. Row r is the broadcast rows[r].broadcasts[rowPositions[r]] on channel
     * rowChannelIds[r], and only rows from rowsIn up to rowsOut are shown.
     */
    private static class Data {

        /**
         * Array references taken over from the completed BroadcastDataNG in moveDataToMap.
         */
        private BroadcastChannelNG[] rows = BroadcastChannelNG.EMPTY;

        private int[] rowPositions = Helper.EMPTY_INT_ARRAY;
        private int[] rowChannelIds = Helper.EMPTY_INT_ARRAY;

        /**
         * Visible row range, exclusive at rowsOut; it is recomputed in moveDataToMap every time a
         * day is merged.
         */
        private int rowsIn;
        private int rowsOut;

        /**
         * Day-aligned remote time in seconds, used as the sort key of the window.
         */
        private int time;

        /**
         * Start times of the first and last visible rows, or 0 for both when the day has no
         * visible rows; findTime uses them to skip days that cannot contain a time.
         */
        private int timeIn = NOT_SET;
        private int timeOut = NOT_SET;

    }

    /**
     * Receives the result of the single request in aData. Only completion and failure are acted
     * on.
     */
    private class BroadcastDataListener implements IBroadcastDataNGListener {

        @Override
        public void onBroadcastDataStart(BroadcastDataNG data) {
            // not handled
        }

        @Override
        public void onBroadcastDataFailed(BroadcastDataNG data, String error, int errorCode) {
            // The failed request is dropped, so a later update() may request the same day again.
            aData.removeListener(this);
            aData = null;

            notifyError(error);
        }

        @Override
        public void onBroadcastDataDone(BroadcastDataNG data) {
            // Ignores completions of requests that setData, update() or detaching has already
            // replaced or cancelled.
            if (aData != data) {
                return;
            }

            aData.removeListener(this);
            aData = null;

            // Merge first so that update() sees the new day when deciding what to scroll to or
            // load next.
            moveDataToMap(data);
            update();
        }

        @Override
        public void onBroadcastDataUpdate(BroadcastDataNG data) {
            // not handled
        }

    }

    /**
     * Static pool of up to three Cursor objects shared by all adapter instances; acquire() returns
     * null when the pool is empty, so every caller falls back to new Cursor().
     */
    private static final Pools.SimplePool<Cursor> sCursorPool = new Pools.SimplePool<>(3);

    private int[] aChannelIds = Helper.EMPTY_INT_ARRAY;
    /**
     * -1 means no genre is set; together with an empty channel list or a time of 0 it makes the
     * adapter empty.
     */
    protected int aGenreId = -1;
    private int aTime = 0;

    /**
     * At most one day request is pending at a time; update() cancels it when a different day is
     * needed.
     */
    private BroadcastDataNG aData;
    private BroadcastDataListener aDataListener;

    /**
     * Adapter item count including ad positions; -1 means the list still has to be built, which
     * getItemCount triggers.
     */
    private int aItemCount = -1;

    private Data[] aDataMap;

    /**
     * Shifts the even/odd striping by one, so rows keep their stripe when an odd number of
     * positions is added or removed at the front.
     */
    private boolean aFlipEvenOdd;
    /**
     * Data position passed to refillAdPositions as the reference point for ad placement;
     * moveDataToMap shifts it when rows change at the front.
     */
    private int aAdAnchorPos;

    /**
     * Target of the next scroll while FLAG_SCROLL_TO_TIME is set; setData and restoreState fill
     * these fields.
     */
    private int aPendingTime = NOT_SET;
    private int aPendingTimeOut = NOT_SET;
    private int aPendingTimeOffset = NOT_SET;

    /**
     * Stripe parity and data position saved with the ad anchor, used to rebuild the same ad layout
     * and striping on restore.
     */
    private Boolean aPendingEvenOdd;
    private int aPendingAdAnchorPos = NOT_SET;
    private int aPendingLastCursorPos = NOT_SET;

    private long aPendingBroadcastId = Long.MIN_VALUE;

    private int aFlags;

    /**
     * Start times of the first and last visible broadcasts and the pixel offset of the first, as
     * last reported by onScrolled.
     */
    private int aScrollTimeInOffset = NOT_SET;
    private int aScrollTimeIn = NOT_SET;
    private int aScrollTimeOut = NOT_SET;

    /**
     * Id of the first visible broadcast, used by saveState to find the exact row again.
     */
    private long aScrollBroadcastIn = Long.MIN_VALUE;

    private OnScrollListener aOnScrollListener;

    private OnTimeChangedListener aOnTimeChangedListener;
    private OnBroadcastClickListener aOnBroadcastClickListener;

    @Override
    public int getItemCount() {
        // The first call after a reset builds the list through update(), which may start a load;
        // the list is reported as 0 items until a count has been computed.
        if (aItemCount == -1) {
            if ((aChannelIds.length == 0) || (aGenreId == -1) || (aTime == 0)) {
                notifyEmptyChanged(true);
                aItemCount = 0;

                return 0;
            }

            update();
        }

        return (aItemCount == -1) ? 0 : aItemCount;
    }

    @Override
    public boolean isEmpty() {
        // A pending scroll keeps the adapter non-empty so the empty state does not show while the
        // first day is loading.
        return ((aChannelIds.length == 0) || (aGenreId == -1) || (aTime == 0))
               || (((aFlags & FLAG_SCROLL_TO_TIME) == 0) && (aItemCount <= 0));
    }

    public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {
        aOnTimeChangedListener = onTimeChangedListener;
    }

    @Override
    public void setOnBroadcastClickListener(OnBroadcastClickListener onBroadcastClickListener) {
        // The external listener is always reached through aInternalOnBroadcastClickListener, so
        // view holders only need new listeners when switching between none and some.
        final OnBroadcastClickListener onClickListener = aOnBroadcastClickListener;

        if (onClickListener != onBroadcastClickListener) {
            if (onClickListener == null) {
                aOnBroadcastClickListener = onBroadcastClickListener;
                // From none to some: the view holders get the internal wrapper.
                onBroadcastClickListener = aInternalOnBroadcastClickListener;

            } else if (onBroadcastClickListener == null) {
                aOnBroadcastClickListener = null;

            } else {
                aOnBroadcastClickListener = onBroadcastClickListener;
                // Replacing one listener with another needs no redistribution, because the wrapper
                // reads the field on every click.
                return;
            }

            distributeOnBroadcastListener(onBroadcastClickListener);
        }
    }

    /**
     * Forwards clicks to the external listener. When the view holder passes no data, a genre
     * listing for the broadcast's start time is obtained, or for aTime if the broadcast is not
     * found, so the listener always gets a data object.
     */
    private final OnBroadcastClickListener aInternalOnBroadcastClickListener = new OnBroadcastClickListener() {

        @Override
        public boolean onBroadcastClicked(long id, BroadcastDataNG data, View v) {
            final OnBroadcastClickListener onClickListener = aOnBroadcastClickListener;

            if (onClickListener != null) {
                if (data == null) {
                    final BroadcastNG broadcast = BroadcastFactoryNG.findBroadcastFast(id);

                    if (broadcast == null) {
                        data = BroadcastDataNG.obtainProgramByGenre(aTime, false, false, aGenreId, aChannelIds);

                    } else {
                        data = BroadcastDataNG.obtainProgramByGenre(broadcast.time, false, false, aGenreId, aChannelIds);
                    }
                }

                return onClickListener.onBroadcastClicked(id, data, v);
            }

            return false;
        }

        @Override
        public boolean onBroadcastLongClicked(long id, BroadcastDataNG data, View v) {
            final OnBroadcastClickListener onClickListener = aOnBroadcastClickListener;

            if (onClickListener != null) {
                if (data == null) {
                    final BroadcastNG broadcast = BroadcastFactoryNG.findBroadcastFast(id);

                    if (broadcast == null) {
                        data = BroadcastDataNG.obtainProgramByGenre(aTime, false, false, aGenreId, aChannelIds);

                    } else {
                        data = BroadcastDataNG.obtainProgramByGenre(broadcast.time, false, false, aGenreId, aChannelIds);
                    }
                }

                return onClickListener.onBroadcastLongClicked(id, data, v);
            }

            return false;
        }

    };

    public void setData(int[] channelIds, int genreId, int time) {
        int length = channelIds.length;
        int[] ids = channelIds;

        // Removes streaming channels in place, walking from the end so entries shifted left have
        // already been checked. Example: [5, S, 7] with S streaming: at i = 1 the clone becomes
        // [5, 7, 7] and length drops to 2, giving [5, 7].
        for (int i = length - 1; i >= 0; i--) {
            if (AbstractSession.isStreamingChannel(ids[i])) {
                if (i + 1 < length) {
                    // Cloned before the first change, so the caller's array is never modified.
                    if (ids == channelIds) {
                        ids = channelIds.clone();
                    }

                    System.arraycopy(ids, i + 1, ids, i, (length - i) - 1);
                }

                length--;
            }
        }

        if (length == 0) {
            channelIds = Helper.EMPTY_INT_ARRAY;

        } else if (length != ids.length) {
            channelIds = Arrays.copyOf(ids, length);
        }

        // The same setup again is a no-op, which keeps the scroll position and loaded days.
        if (Arrays.equals(channelIds, aChannelIds) && (genreId == aGenreId) && (aTime == time)) {
            return;
        }

        // A private copy is kept so that changes the caller makes to its array later cannot alter
        // the current setup.
        aChannelIds = (channelIds.length == 0) ? channelIds : channelIds.clone();
        aGenreId = genreId;
        aTime = time;

        // Cancels the pending day request; its listener is detached first so no late callback
        // reaches moveDataToMap.
        if (aData != null) {
            if (aDataListener != null) {
                aData.removeListener(aDataListener);
            }

            BroadcastFactoryNG.remove(aData);
            aData = null;
        }

        // Clears the window but keeps the array, because every loaded day belongs to the old
        // setup.
        if (aDataMap != null) {
            for (int i = 0; i < DATA_MAP_SIZE; i++) {
                aDataMap[i] = null;
            }
        }

        // Previous emptiness, so notifyEmptyChanged only fires when emptiness actually changes.
        final boolean isEmpty = aItemCount == 0;

        if ((channelIds.length == 0) || (genreId == -1) || (time == 0)) {
            aItemCount = 0;
            aFlags &= ~FLAG_SCROLL_TO_TIME;

            if (!isEmpty) {
                notifyEmptyChanged(true);
            }

        } else {
            aItemCount = -1;
            aFlags |= FLAG_SCROLL_TO_TIME;

            // A new setup scrolls to its own time, so every saved or observed position from the
            // old setup is discarded.
            aPendingTime = time;
            aPendingTimeOut = NOT_SET;
            aPendingTimeOffset = NOT_SET;
            aPendingBroadcastId = Long.MIN_VALUE;
            aPendingAdAnchorPos = NOT_SET;
            aPendingEvenOdd = null;
            aPendingLastCursorPos = NOT_SET;
            aScrollTimeIn = NOT_SET;
            aScrollTimeOut = NOT_SET;
            aScrollTimeInOffset = NOT_SET;

            if (isEmpty) {
                notifyEmptyChanged(false);
            }
        }

        // Subclass hook runs before notifyDataSetChanged, whose getItemCount call builds the new
        // list through update().
        onChanged();

        notifyDataSetChanged();
    }

    @Override
    public boolean isDayStart(int adapterPosition) {
        if (isAdPosition(adapterPosition)) {
            return false;
        }

        // Ad positions and positions outside the data map to values that end the lookup early.
        int dataPosition = mapAdapterToDataPosition(adapterPosition);

        if (dataPosition < 0) {
            return false;
        }

        final Data[] dataMap = aDataMap;

        if (dataMap == null) {
            return false;
        }

        // Walks the days, subtracting each day's row count from dataPosition until it falls inside
        // a day. Days with no visible rows are skipped.
        for (int i = DATA_MAP_IN; i < DATA_MAP_OUT; i++) {
            Data data = dataMap[i];

            if (data == null) {
                return false;
            }

            if (data.rowsIn == data.rowsOut) {
                continue;

            } else if (data.rowsOut - data.rowsIn <= dataPosition) {
                dataPosition -= data.rowsOut - data.rowsIn;
                continue;
            }

            // The first row of the whole window always starts a day.
            if ((i == DATA_MAP_IN) && (dataPosition == 0)) {
                return true;
            }

            // Day boundaries are compared in the local calendar, so the row is compared with the
            // previous row instead of relying on the remote day of its slot.
            final Calendar calendar = BroadcastFactoryNG.getLocalCalendar();

            calendar.setTimeInMillis((long)data.rows[data.rowsIn + dataPosition].broadcasts[data.rowPositions[data.rowsIn + dataPosition]].time * 1000);

            final int year = calendar.get(Calendar.YEAR);
            final int diff = calendar.get(Calendar.DAY_OF_YEAR);

            // For the first row of a day, the previous row is the last visible row of the nearest
            // earlier non-empty day.
            if (dataPosition == 0) {
                while (i > DATA_MAP_IN) {
                    i--;

                    data = dataMap[i];

                    if (data.rowsIn < data.rowsOut) {
                        break;
                    }
                }

                // No earlier non-empty day exists, so this row is the first of the list.
                if ((i == DATA_MAP_IN) && (data.rowsIn == data.rowsOut)) {
                    return true;
                }

                // Makes the index rowsIn + dataPosition - 1 below resolve to rowsOut - 1, the last
                // visible row of that earlier day.
                dataPosition = data.rowsOut - data.rowsIn;
            }

            calendar.setTimeInMillis((long)data.rows[data.rowsIn + dataPosition - 1].broadcasts[data.rowPositions[data.rowsIn + dataPosition - 1]].time * 1000);

            // Example: the previous row starts at 23:30 and this one at 00:10 on the next local
            // day, so the days differ and the result is true.
            return (diff != calendar.get(Calendar.DAY_OF_YEAR)) || (year != calendar.get(Calendar.YEAR));
        }

        return false;
    }

    @Override
    public int getItemTime(int adapterPosition) {
        if (isAdPosition(adapterPosition)) {
            return 0;
        }

        int dataPosition = mapAdapterToDataPosition(adapterPosition);

        if (dataPosition < 0) {
            return 0;
        }

        final Data[] dataMap = aDataMap;

        if (dataMap == null) {
            return 0;
        }

        // Same walk as isDayStart; returns the start time in seconds, or 0 for ads, unloaded
        // positions and an empty window.
        for (int i = DATA_MAP_IN; i < DATA_MAP_OUT; i++) {
            final Data data = dataMap[i];

            if (data == null) {
                return 0;
            }

            if (data.rowsIn == data.rowsOut) {
                continue;

            } else if (data.rowsOut - data.rowsIn <= dataPosition) {
                dataPosition -= data.rowsOut - data.rowsIn;
                continue;
            }

            return data.rows[data.rowsIn + dataPosition].broadcasts[data.rowPositions[data.rowsIn + dataPosition]].time;
        }

        return 0;
    }

    /**
     * Same walk as getItemTime, returning the broadcast id or Long.MIN_VALUE.
     */
    private long getBroadcastId(int adapterPosition) {
        if (isAdPosition(adapterPosition)) {
            return Long.MIN_VALUE;
        }

        int dataPosition = mapAdapterToDataPosition(adapterPosition);

        if (dataPosition < 0) {
            return Long.MIN_VALUE;
        }

        final Data[] dataMap = aDataMap;

        if (dataMap == null) {
            return Long.MIN_VALUE;
        }

        for (int i = DATA_MAP_IN; i < DATA_MAP_OUT; i++) {
            final Data data = dataMap[i];

            if (data == null) {
                return Long.MIN_VALUE;
            }

            if (data.rowsIn == data.rowsOut) {
                continue;

            } else if (data.rowsOut - data.rowsIn <= dataPosition) {
                dataPosition -= data.rowsOut - data.rowsIn;
                continue;
            }

            return data.rows[data.rowsIn + dataPosition].broadcasts[data.rowPositions[data.rowsIn + dataPosition]].id;
        }

        return Long.MIN_VALUE;
    }

    @Override
    protected boolean isEvenPosition(int position) {
        // Example: with aFlipEvenOdd true, position 1 counts as even and position 0 as odd.
        return (position % 2) == (aFlipEvenOdd ? 1 : 0);
    }

    private boolean findTime(@NonNull Cursor cursor, int time) {
        // search from the cursor for the first broadcast running at or starting after the given time
        final Data[] dataMap = aDataMap;

        if (dataMap == null) {
            return false;
        }

        // Every exit path below releases this temporary cursor back to the pool.
        Cursor tempCursor = sCursorPool.acquire();

        if (tempCursor == null) {
            tempCursor = new Cursor();
        }

        tempCursor.set(cursor);

        while (tempCursor.dataMapPos < DATA_MAP_OUT) {
            final Data data = dataMap[tempCursor.dataMapPos];

            if (data == null) {
                sCursorPool.release(tempCursor);

                return false;

            } else if ((data.timeIn > time) || (data.timeOut < time)) {
                tempCursor.dataMapPos++;
                tempCursor.rowPos = NOT_SET;

                continue;
            }

            // select broadcast
            if (tempCursor.rowPos == NOT_SET) {
                tempCursor.rowPos = data.rowsIn;
            }

            final BroadcastChannelNG[] rows = data.rows;
            final int[] rowPositions = data.rowPositions;

            while (tempCursor.rowPos < data.rowsOut) {
                final BroadcastNG broadcast = rows[tempCursor.rowPos].broadcasts[rowPositions[tempCursor.rowPos]];

                // Matches the first row that is still running at the given time or starts after
                // it. Example: for 20:15, a row running from 20:00 to 20:30 matches.
                if ((broadcast.time > time) || ((broadcast.time <= time) && (broadcast.timeEnd > time))) {
                    cursor.set(tempCursor);

                    sCursorPool.release(tempCursor);

                    return true;
                }

                tempCursor.rowPos++;
            }

            tempCursor.dataMapPos++;
            tempCursor.rowPos = NOT_SET;
        }

        sCursorPool.release(tempCursor);

        return false;
    }

    private boolean findAlignedDay(@NonNull Cursor cursor, int time) {
        final Data[] dataMap = aDataMap;

        if (dataMap == null) {
            return false;
        }

        // Slots are sorted by day, so the search can stop at the first later day or at the first
        // null slot.
        final int day = TimeUtil.getRemoteDayAligned(time);

        for (int i = cursor.dataMapPos; i < DATA_MAP_OUT; i++) {
            final Data data = dataMap[i];

            if (data == null) {
                return false;

            } else if (data.time == day) {
                // rowPos is only reset when the slot changes, so a row already chosen in that day
                // is kept.
                if (cursor.dataMapPos != i) {
                    cursor.dataMapPos = i;
                    cursor.rowPos = NOT_SET;
                }

                return true;

            } else if (data.time > day) {
                return false;
            }
        }

        return false;
    }

    private boolean findBroadcastId(@NonNull Cursor cursor, long broadcastId) {
        if (broadcastId == Long.MIN_VALUE) {
            return false;
        }

        final Data[] dataMap = aDataMap;

        if (dataMap == null) {
            return false;
        }

        // Linear search forward from the cursor across all loaded days; the cursor is moved only
        // when the id is found.
        Cursor tempCursor = sCursorPool.acquire();

        if (tempCursor == null) {
            tempCursor = new Cursor();
        }

        tempCursor.set(cursor);

        while (tempCursor.dataMapPos < DATA_MAP_OUT) {
            final Data data = dataMap[tempCursor.dataMapPos];

            if (data == null) {
                sCursorPool.release(tempCursor);

                return false;
            }

            // search broadcast
            if (tempCursor.rowPos == NOT_SET) {
                tempCursor.rowPos = data.rowsIn;
            }

            final BroadcastChannelNG[] rows = data.rows;
            final int[] rowPositions = data.rowPositions;

            while (tempCursor.rowPos < data.rowsOut) {
                final BroadcastNG broadcast = rows[tempCursor.rowPos].broadcasts[rowPositions[tempCursor.rowPos]];

                if (broadcast.id == broadcastId) {
                    cursor.set(tempCursor);

                    sCursorPool.release(tempCursor);

                    return true;
                }

                tempCursor.rowPos++;
            }

            tempCursor.dataMapPos++;
            tempCursor.rowPos = NOT_SET;
        }

        sCursorPool.release(tempCursor);

        return false;
    }

    @Override
    public void triggerRefresh() {
        super.triggerRefresh();

        update();
    }

    private void update() {
        // Without a setup or an attached RecyclerView nothing can be shown or scrolled, so the
        // count is fixed at 0.
        if ((aChannelIds.length == 0) || (aGenreId == -1) || (aTime == 0) || (aRecyclerViews == null) || aRecyclerViews.isEmpty()) {
            aItemCount = 0;

            return;
        }

        Data[] dataMap = aDataMap;

        if (dataMap == null) {
            dataMap = new Data[DATA_MAP_SIZE];
            aDataMap = dataMap;
        }

        Cursor cursor = sCursorPool.acquire();

        if (cursor == null) {
            cursor = new Cursor();
        }

        // Valid remote period in seconds, aligned to days for the bounds checks of step 3.
        final int minTime = (int)(TimeUtil.getRemoteMinDate() / 1000);
        final int maxTime = (int)(TimeUtil.getRemoteMaxDate() / 1000);

        final int minDay = TimeUtil.getRemoteDayAligned(minTime);
        final int maxDay = TimeUtil.getRemoteDayAligned(maxTime);

        // Each pass either finds a day to request or stops. It only loops again when a requested
        // day was already complete and has just been merged.
        while (true) {
            int requestDay = 0;

            // step 1: search scroll to time in existing data
            scroll:
            while ((requestDay == 0) && ((aFlags & FLAG_SCROLL_TO_TIME) != 0)) {
                // The search always starts from the first usable slot, because merges may have
                // shifted the slots.
                cursor.reset();

                if (findTime(cursor, aPendingTime)) {
                    // search in map is successful, skip resetting cursor to begin of day
                } else if (findAlignedDay(cursor, aPendingTime)) {
                    final Data data = dataMap[cursor.dataMapPos];

                    // The target lies before the first visible row of its day, so the list starts
                    // at that day's first row.
                    if ((data.rowsIn < data.rowsOut) && (data.timeIn > aPendingTime)) {
                        cursor.rowPos = data.rowsIn;

                    } else {
                        // target time is not within the day, take next day
                        int time = aPendingTime;
                        Data _data;

                        // The target lies after the last start of its day, so the first later day
                        // with visible rows is used, requesting it if it is not loaded.
                        do {
                            time = TimeUtil.addRemoteDayAligned(time, 1);

                            if (!TimeUtil.isValidRemoteDateInSeconds(time)) {
                                // Beyond the valid period there is nothing to scroll to, so the
                                // pending scroll is dropped and the list reported empty.
                                aFlags &= ~FLAG_SCROLL_TO_TIME;

                                notifyEmptyChanged(true);

                                aItemCount = 0;

                                return;
                            }

                            if (!findAlignedDay(cursor, time)) {
                                // next day is not in map yet
                                requestDay = TimeUtil.getRemoteDayAligned(time);

                                // A non-zero requestDay ends the scroll loop through its own
                                // condition, and step 4 then loads that day.
                                continue scroll;
                            }

                            _data = dataMap[cursor.dataMapPos];
                        } while (_data.rowsIn >= _data.rowsOut);

                        cursor.rowPos = _data.rowsIn;
                    }
                } else {
                    // target day is not in map yet
                    requestDay = TimeUtil.getRemoteDayAligned(aPendingTime);

                    continue;
                }

                // At least BROADCASTS_AHEAD_SIZE rows must follow the target before the list is
                // built, otherwise the next day is requested first.
                requestDay = checkAhead(cursor, false);

                if (requestDay != 0) {
                    continue;
                }

                // move cursor to broadcast id if possible
                if (aPendingBroadcastId != Long.MIN_VALUE) {
                    // A restored broadcast id refines the target row when it is found; when it is
                    // not, the time-based cursor is kept.
                    findBroadcastId(cursor, aPendingBroadcastId);
                }

                // step 2: convert cursor and collected data into final data set
                int dataPosition = toDataPosition(cursor);
                boolean anchorFromStart = true;

                // The first build computes the count and the ad layout, while later passes only
                // scroll.
                if (aItemCount == -1) {
                    if (aPendingAdAnchorPos == NOT_SET) {
                        aAdAnchorPos = dataPosition;

                    } else {
                        if (aPendingLastCursorPos == NOT_SET) {
                            aAdAnchorPos = aPendingAdAnchorPos + dataPosition;

                        } else {
                            // Keeps ads at the same distance from the restored row. Example: saved
                            // anchor 12 and saved cursor position 30 with the cursor now at 25
                            // give an anchor of 7.
                            aAdAnchorPos = aPendingAdAnchorPos - (aPendingLastCursorPos - dataPosition);

                            anchorFromStart = false;
                        }
                    }

                    // Counts all visible rows of the contiguous loaded days for refillAdPositions.
                    int totalSize = 0;

                    cursor.reset();

                    while (cursor.dataMapPos < DATA_MAP_OUT) {
                        Data data = dataMap[cursor.dataMapPos];

                        if (data == null) {
                            break;
                        }

                        totalSize += data.rowsOut - data.rowsIn;

                        cursor.dataMapPos++;
                    }

                    aItemCount = refillAdPositions(totalSize, aAdAnchorPos);

                    final int position = mapDataToAdapterPosition(dataPosition);

                    // Chooses the flip so that isEvenPosition(position) equals the saved parity.
                    // Example: saved true at position 4 first tries a flip of true, where 4 is
                    // odd, so the flip is toggled to false.
                    if (aPendingEvenOdd != null) {
                        aFlipEvenOdd = aPendingEvenOdd;

                        if (aFlipEvenOdd != isEvenPosition(position)) {
                            aFlipEvenOdd = !aFlipEvenOdd;
                        }

                    } else {
                        // Without a saved parity the target row is always striped as even.
                        aFlipEvenOdd = (position % 2) == 1;
                    }
                }

                int adapterPosition = mapDataToAdapterPosition(dataPosition);

                if (adapterPosition >= 0) {
                    // if an ad block precedes the target position, scroll to the ad block instead
                    if (anchorFromStart && isAdPosition(adapterPosition - 1)) {
                        adapterPosition--;
                    }

                    // A restored pixel offset takes precedence over the default offset for the
                    // position.
                    int offset = aPendingTimeOffset;

                    if (offset == NOT_SET) {
                        offset = scrollPositionOffset(adapterPosition);
                    }

                    // Every attached RecyclerView scrolls to the same position.
                    scrollToPosition(aRecyclerViews, adapterPosition, offset);

                    // The flag is only cleared once a valid adapter position was reached, so a
                    // later update() retries otherwise.
                    aFlags &= ~FLAG_SCROLL_TO_TIME;
                }

                break;
            }

            // step 3: check on current scroll range
            if ((requestDay == 0) && (aScrollTimeIn != NOT_SET) && (aScrollTimeOut != NOT_SET)) {
                // Step 3 keeps BROADCASTS_AHEAD_SIZE rows after the last visible row and before
                // the first visible row.
                cursor.reset();

                if (findTime(cursor, aScrollTimeOut)) {
                    requestDay = checkAhead(cursor, false);
                }

                if (requestDay == 0) {
                    cursor.reset();

                    if (findTime(cursor, aScrollTimeIn)) {
                        requestDay = checkAhead(cursor, true);
                    }
                }

                if (requestDay == 0) {
                    cursor.reset();

                    // When the last visible row lies in the last loaded day, the following day is
                    // requested, either into the next free slot or, at the last slot, by shifting
                    // the window forward.
                    if (findTime(cursor, aScrollTimeOut) && (dataMap[cursor.dataMapPos].time < maxDay)) {
                        // check if we can switch the day
                        if (cursor.dataMapPos + 1 < DATA_MAP_OUT) {
                            if (dataMap[cursor.dataMapPos + 1] == null) {
                                requestDay = TimeUtil.addRemoteDayAligned(dataMap[cursor.dataMapPos].time, 1);
                            }

                        } else {
                            requestDay = TimeUtil.addRemoteDayAligned(dataMap[cursor.dataMapPos].time, 1);
                        }
                    }

                    if (requestDay == 0) {
                        cursor.reset();

                        // When the first visible row lies in the first slot, the previous day is
                        // requested if it is still within the valid period.
                        if (findTime(cursor, aScrollTimeIn) && (cursor.dataMapPos == DATA_MAP_IN)) {
                            // check if we can shift the day
                            if (dataMap[cursor.dataMapPos].time > minDay) {
                                requestDay = TimeUtil.addRemoteDayAligned(dataMap[cursor.dataMapPos].time, -1);
                            }
                        }
                    }
                }
            }

            // step 4: request from server more data if necessary
            if ((aData != null) && ((requestDay == 0) || (aData.day != requestDay))) {
                // Any pending request for a different day, or when nothing is needed, is cancelled
                // so that only one day loads at a time.
                if (aDataListener != null) {
                    aData.removeListener(aDataListener);
                }

                BroadcastFactoryNG.remove(aData);
                aData = null;
            }

            // Stops when nothing is needed or the wanted day is already loading.
            if ((requestDay == 0) || (aData != null)) {
                break;
            }

            aData = BroadcastDataNG.obtainProgramByGenre(requestDay, false, false, aGenreId, aChannelIds);

            if (aData == null) {
                break;
            }

            // A request that is already complete is merged at once, and the loop runs again to
            // decide on the next step with the new day.
            if (aData.done == aData.rowCount) {
                moveDataToMap(aData);

                aData = null;

                continue;
            }

            // One listener instance is reused for every request.
            if (aDataListener == null) {
                aDataListener = new BroadcastDataListener();
            }

            aData.addListener(aDataListener);

            // Loading continues asynchronously, and onBroadcastDataDone later merges the day and
            // calls update() again.
            BroadcastFactoryNG.enqueue(aData);

            break;
        }

        sCursorPool.release(cursor);
    }

    /**
     * Returns the day to request so that BROADCASTS_AHEAD_SIZE rows exist on one side of the
     * cursor, or 0 when enough rows are loaded or the valid period ends.
     */
    private int checkAhead(@NonNull Cursor cursor, boolean left) {
        final Data[] dataMap = aDataMap;

        if (dataMap == null) {
            return 0;
        }

        final Data data = dataMap[cursor.dataMapPos];

        if (data == null) {
            return 0;
        }

        int size;
        int day;

        // need to request more?
        if (left) {
            // Rows before the cursor inside its day. Example: cursor at rowsIn + 3 gives size 7,
            // so 7 more rows must come from earlier days.
            size = BROADCASTS_AHEAD_SIZE - (((cursor.rowPos == NOT_SET) ? data.rowsOut - 1 : cursor.rowPos) - data.rowsIn);

            if (size <= 0) {
                // no!
                return 0;
            }

            // search from current position backwards to complete BROADCASTS_AHEAD_SIZE broadcasts to load ahead of cursor
            final int minDay = TimeUtil.getRemoteDayAligned((int)(TimeUtil.getRemoteMinDate() / 1000));

            // Expected previous day; any earlier slot that does not match it marks a gap to
            // request.
            day = TimeUtil.addRemoteDayAligned(data.time, -1);

            if (day < minDay) {
                // reached min period, no more data!
                return 0;
            }

            // try to complete search in existing data
            final int min = cursor.dataMapPos - 2;

            int i;

            // Subtracts the rows of earlier slots until enough are counted or the first slot is
            // reached.
            for (i = cursor.dataMapPos - 1; (i >= DATA_MAP_IN) && (size > 0); i--) {
                final Data _data = dataMap[i];

                // A missing slot, or a slot holding a later day than expected, means the previous
                // day is not loaded.
                if ((_data == null) || (_data.time > day)) {
                    // previous day is missing, request it
                    return day;
                }

                // continue search in this day
                size -= _data.rowsOut - _data.rowsIn;

                // The next expected day follows from the slot just counted.
                day = TimeUtil.addRemoteDayAligned(_data.time, -1);

                if (day < minDay) {
                    // reached min period, no more data!
                    return 0;
                }
            }

            // After two or more earlier days have been counted, i is below min and 0 is returned
            // even if size is still positive.
            if (i < min) {
                return 0;
            }

        } else {
            // Rows from the cursor to the end of its day, cursor row included. Example: rowsOut 50
            // and cursor at 45 give 5 rows, so size is 5.
            final int min = (cursor.rowPos == NOT_SET) ? data.rowsIn : cursor.rowPos;

            size = BROADCASTS_AHEAD_SIZE - (data.rowsOut - min);

            if (size <= 0) {
                // no!
                return 0;
            }

            // search from current position forwards to complete BROADCASTS_AHEAD_SIZE broadcasts to load ahead of cursor
            final int maxDay = TimeUtil.getRemoteDayAligned((int)(TimeUtil.getRemoteMaxDate() / 1000));

            // Expected next day for the forward check.
            day = TimeUtil.addRemoteDayAligned(data.time, 1);

            if (day > maxDay) {
                // reached max period, no more data!
                return 0;
            }

            // try to complete search in existing data
            final int max = cursor.dataMapPos + 2;

            int i;

            // Mirrors the backward walk with later slots and ascending days.
            for (i = cursor.dataMapPos + 1; (i < DATA_MAP_OUT) && (size > 0); i++) {
                final Data _data = dataMap[i];

                if ((_data == null) || (_data.time < day)) {
                    // next day is missing, request it
                    return day;
                }

                // continue search in this day
                size -= _data.rowsOut - _data.rowsIn;

                // The next expected day follows from the slot just counted.
                day = TimeUtil.addRemoteDayAligned(_data.time, 1);

                if (day > maxDay) {
                    // reached max period, no more data!
                    return 0;
                }
            }

            // After two or more later days have been counted, i is above max and 0 is returned.
            if (i > max) {
                return 0;
            }
        }

        return (size > 0) ? day : 0;
    }

    /**
     * Converts a cursor to a data position: rows before it in its day plus all visible rows of
     * earlier slots. rowPos must be a real row index, not NOT_SET.
     */
    private int toDataPosition(Cursor cursor) {
        final Data[] dataMap = aDataMap;

        Data data = dataMap[cursor.dataMapPos];

        int dataPosition = cursor.rowPos - data.rowsIn;

        // Earlier slots are all non-null because the window has no gaps before the cursor's slot.
        for (int i = cursor.dataMapPos - 1; i >= DATA_MAP_IN; i--) {
            data = dataMap[i];

            dataPosition += data.rowsOut - data.rowsIn;
        }

        return dataPosition;
    }

    /**
     * Inserts a completed day into the window, recomputes the visible rows of every day and, when
     * the list exists already, notifies the removed and inserted adapter ranges.
     */
    private void moveDataToMap(BroadcastDataNG data) {
        Data[] dataMap = aDataMap;

        if (dataMap == null) {
            dataMap = new Data[DATA_MAP_SIZE];
            aDataMap = dataMap;
        }

        // Rows visible before the merge; used to tell how many rows were added.
        int beforeSize = 0;

        for (int i = DATA_MAP_IN; i < DATA_MAP_OUT; i++) {
            final Data _data = dataMap[i];

            if (_data == null) {
                break;
            }

            beforeSize += _data.rowsOut - _data.rowsIn;
        }

        int index;

        insert:
        {
            // Finds the first free slot or the first later day; a day that is already loaded is
            // ignored.
            for (index = DATA_MAP_IN; index < DATA_MAP_OUT; index++) {
                final Data _data = dataMap[index];

                if (_data == null) {
                    break;

                } else if (_data.time > data.day) {
                    break;

                } else if (_data.time == data.day) {
                    return;
                }
            }

            // The window is full and the new day is the latest, so it is appended and the first
            // day shifts into slot 0.
            if (index == DATA_MAP_OUT) {
                index = DATA_MAP_OUT - 1;

                // Slots 1 to 18 move to 0 to 17, freeing slot 18 for the new day.
                System.arraycopy(dataMap, DATA_MAP_IN, dataMap, 0, DATA_MAP_OUT - DATA_MAP_IN);

            } else {
                // Only insertion at the front or into the first free slot is accepted; a day
                // between two loaded days is dropped.
                if ((index > DATA_MAP_IN) && (dataMap[index] != null)) {
                    return;
                }

                // Shifts the slots from index onward up by one; the old last usable slot lands in
                // DATA_MAP_OUT.
                System.arraycopy(dataMap, index, dataMap, index + 1, DATA_MAP_OUT - index);
            }
        }

        // The new slot keeps references to the request's arrays.
        Data _data = new Data();

        dataMap[index] = _data;

        _data.time = data.day;
        _data.rows = data.rows;
        _data.rowPositions = data.rowPositions;
        _data.rowChannelIds = data.rowChannelIds;

        final int minTime = (int)(TimeUtil.getRemoteMinDate() / 1000);
        final int maxTime = (int)(TimeUtil.getRemoteMaxDate() / 1000);

        // newItemCount collects the visible rows of the whole window after the merge.
        int newItemCount = 0;
        // Last start time of the previous non-empty day, carried across days so rows shown at the
        // end of one day are not repeated at the start of the next.
        int lastTime = 0;

        for (int i = DATA_MAP_IN; i < DATA_MAP_OUT; i++) {
            _data = dataMap[i];

            if (_data == null) {
                break;
            }

            // clean up rows
            final int[] rowPositions = _data.rowPositions;
            final BroadcastChannelNG[] rows = _data.rows;

            int r = 0;
            int rowIn = 0;

            // Rows starting at or after maxTime end the day. Rows that ended before minTime or
            // start no later than lastTime are counted into rowIn and skipped from the front.
            for (; r < rowPositions.length; r++) {
                final BroadcastNG broadcast = rows[r].broadcasts[rowPositions[r]];

                if (broadcast.time >= maxTime) {
                    break;
                }

                // Example: the previous day ends with a row at 23:45 and this day starts with rows
                // at 23:45 and 00:15, so rowIn becomes 1.
                if ((broadcast.timeEnd <= minTime) || (broadcast.time <= lastTime)) {
                    rowIn++;
                }
            }

            _data.rowsIn = rowIn;
            _data.rowsOut = r;

            // timeIn and timeOut are the start times of the first and last visible rows of this
            // day.
            if (rowIn < r) {
                newItemCount += r - rowIn;

                _data.timeIn = rows[rowIn].broadcasts[rowPositions[rowIn]].time;

                lastTime = rows[r - 1].broadcasts[rowPositions[r - 1]].time;

                _data.timeOut = lastTime;

            } else {
                // An empty day gets 0 for both bounds, so findTime skips it.
                _data.timeIn = 0;
                _data.timeOut = 0;
            }
        }

        int itemCount = aItemCount;

        // An item count of -1 means the list was never built, so no adapter notifications are
        // needed.
        if (itemCount >= 0) {
            // data listing has already been created, update
            // step I: remove rows of the day dropped at the end
            {
                _data = dataMap[DATA_MAP_OUT];

                if (_data != null) {
                    int rowIn = _data.rowsIn;
                    final int rowOut = _data.rowsOut;
                    final int timeOut = dataMap[DATA_MAP_OUT - 1].timeOut;

                    final BroadcastChannelNG[] rows = _data.rows;
                    final int[] rowPositions = _data.rowPositions;

                    // When the evicted day overlaps the new last day, rowsIn moves to the first
                    // row starting after maxTime, or to rowsOut, before its rows are counted.
                    if ((_data.timeIn <= timeOut) && (rowIn < rowOut)) {
                        for (; rowIn < rowOut; rowIn++) {
                            final BroadcastNG broadcast = rows[rowIn].broadcasts[rowPositions[rowIn]];

                            if (broadcast.time > maxTime) {
                                // found
                                _data.timeIn = broadcast.time;

                                break;
                            }
                        }

                        _data.rowsIn = rowIn;
                    }

                    final int newItemCountData = rowOut - rowIn;

                    int totalSize = 0;
                    int i = itemCount - 1;

                    // Walks back from the last adapter position, counting only non-ad positions,
                    // until the evicted day's rows are covered; ads among them are removed too.
                    for (; (i >= 0) && (totalSize < newItemCountData); i--) {
                        if (!isAdPosition(i)) {
                            totalSize++;
                        }
                    }

                    i++;

                    // Adapter positions to drop at the tail, ads included.
                    final int removeSize = itemCount - i;

                    if (removeSize > 0) {
                        itemCount -= removeSize;
                        beforeSize -= newItemCountData;

                        notifyItemRangeRemoved(itemCount, removeSize);
                    }
                }
            }

            // step II: remove rows of the day dropped at the front
            {
                // Step II handles an append that pushed the first day into slot 0.
                _data = dataMap[DATA_MAP_IN - 1];

                if (_data != null) {
                    int rowIn = _data.rowsIn;
                    int rowOut = _data.rowsOut;

                    final int timeIn = dataMap[DATA_MAP_IN].timeIn;

                    final BroadcastChannelNG[] rows = _data.rows;
                    final int[] rowPositions = _data.rowPositions;

                    // When the evicted day overlaps the new first day, rowsOut is cut back to just
                    // after the last row starting before the new first day's timeIn.
                    if ((_data.timeOut >= timeIn) && (rowIn < rowOut)) {
                        while (rowIn < rowOut) {
                            rowOut--;

                            final BroadcastNG broadcast = rows[rowOut].broadcasts[rowPositions[rowOut]];

                            if (broadcast.time < timeIn) {
                                // found
                                _data.timeOut = broadcast.time;

                                break;
                            }
                        }

                        rowOut++;

                        _data.rowsOut = rowOut;
                    }

                    final int oldData = rowOut - rowIn;

                    int totalSize = 0;
                    int removeSize = 0;

                    // Counts adapter positions from 0 until oldData non-ad positions are covered.
                    while (totalSize < oldData) {
                        if (!isAdPosition(removeSize)) {
                            totalSize++;
                        }

                        removeSize++;
                    }

                    if (removeSize > 0) {
                        // Removing an odd number of positions from the front would swap every
                        // stripe, so the flip toggles. Example: removing 5 positions moves the old
                        // position 5 to 0, and the toggle keeps its stripe.
                        if ((removeSize % 2) == 1) {
                            aFlipEvenOdd = !aFlipEvenOdd;
                        }

                        // The anchor is a data position, so it moves by data rows, not adapter
                        // positions.
                        aAdAnchorPos -= oldData;

                        itemCount -= removeSize;

                        beforeSize -= oldData;

                        notifyItemRangeRemoved(0, removeSize);
                    }
                }
            }

            // step III: notify about added positions
            if (index == DATA_MAP_IN) {
                // added in front
                aAdAnchorPos += newItemCount - beforeSize;
            }

            // Step III: in front insertions, the anchor was shifted first by the rows added in
            // front, so existing ads stay with their rows; refillAdPositions then gives the new
            // adapter count.
            final int afterSize = aItemCount = refillAdPositions(newItemCount, aAdAnchorPos);

            // Front insertions are notified at position 0 with a parity toggle for odd sizes, and
            // appends are notified after the current last position.
            if (index == DATA_MAP_IN) {
                if (newItemCount - beforeSize > 0) {
                    final int insertSize = afterSize - itemCount;

                    if ((insertSize % 2) == 1) {
                        aFlipEvenOdd = !aFlipEvenOdd;
                    }

                    notifyItemRangeInserted(0, insertSize);
                }

            } else {
                final int insertSize = afterSize - itemCount;

                if (insertSize > 0) {
                    notifyItemRangeInserted(itemCount, insertSize);
                }
            }
        }

        // drop evicted days
        dataMap[DATA_MAP_IN - 1] = null;
        // The spill slots 0 and DATA_MAP_OUT are cleared so the evicted days are not kept.
        dataMap[DATA_MAP_OUT] = null;
    }

    /**
     * The first attached RecyclerView gets the scroll listener, and the count is reset so the list
     * is built again through getItemCount.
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
     * The last detach drops all loaded days and the pending request, so a later attach starts from
     * scratch with the same setup.
     */
    @Override
    protected void onDetachedFromRecyclerViewLast(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerViewLast(recyclerView);

        aOnScrollListener = null;

        if (aDataMap != null) {
            for (int i = 0; i < DATA_MAP_SIZE; i++) {
                aDataMap[i] = null;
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
     * Called by setData after the setup changed and before notifyDataSetChanged.
     */
    protected void onChanged() {
        // to override
    }

    @Override
    protected boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }

        switch (msg.what) {
            // Runs update() on the handler that received the message posted by onScrolled.
            case MSG_UPDATE: {
                update();

                return true;
            }
        }

        return false;
    }

    /**
     * Fills broadcast view holders from the row for their data position; a position beyond the
     * loaded rows binds a null broadcast with channel 0.
     */
    @Override
    public void onBindViewHolder(AbstractViewHolder holder, int position) {
        if (holder instanceof AbstractBroadcastViewHolder) {
            int dataPosition = mapAdapterToDataPosition(position);

            if (dataPosition >= 0) {
                int channelId = 0;
                BroadcastNG broadcast = null;

                final Data[] dataMap = aDataMap;

                // Same day walk as getItemTime, also taking the row's channel id.
                for (int i = DATA_MAP_IN; i < DATA_MAP_OUT; i++) {
                    final Data data = dataMap[i];

                    if (data == null) {
                        break;

                    } else if (data.rowsOut - data.rowsIn <= dataPosition) {
                        dataPosition -= data.rowsOut - data.rowsIn;
                        continue;
                    }

                    broadcast = data.rows[data.rowsIn + dataPosition].broadcasts[data.rowPositions[data.rowsIn + dataPosition]];
                    channelId = data.rowChannelIds[data.rowsIn + dataPosition];

                    break;
                }

                final AbstractBroadcastViewHolder viewHolder = (AbstractBroadcastViewHolder)holder;

                // The internal wrapper is only set when an external listener exists, so without
                // one the holder gets no click listener.
                viewHolder.setOnBroadcastClickListener(aOnBroadcastClickListener == null ? null : aInternalOnBroadcastClickListener);
                viewHolder.update(broadcast, channelId, Long.MIN_VALUE, 0, null, false);
            }
        }

        super.onBindViewHolder(holder, position);
    }

    @Override
    public void saveState(SparseArray<Parcelable> data) {
        super.saveState(data);

        // Without a valid setup there is nothing worth restoring.
        if ((aChannelIds.length == 0) || (aGenreId == -1) || (aTime == 0)) {
            return;
        }

        final SavedState savedState = new SavedState();

        savedState.channelIds = aChannelIds;
        savedState.genreId = aGenreId;
        savedState.time = aTime;

        // A known visible range is saved as it stands, including the first visible broadcast.
        if ((aScrollTimeIn != NOT_SET) && (aScrollTimeOut != NOT_SET)) {
            savedState.scrollTimeIn = aScrollTimeIn;
            savedState.scrollTimeOut = aScrollTimeOut;
            savedState.scrollTimeInOffset = aScrollTimeInOffset;

            savedState.broadcastId = aScrollBroadcastIn;

            Cursor cursor = sCursorPool.acquire();

            if (cursor == null) {
                cursor = new Cursor();
            }

            cursor.reset();

            // The data position and parity of the first visible broadcast are saved only when that
            // broadcast is found in the window.
            if (findBroadcastId(cursor, savedState.broadcastId)) {
                savedState.lastCursorPos = toDataPosition(cursor);

                savedState.eveOdd = isEvenPosition(mapDataToAdapterPosition(savedState.lastCursorPos));
            }

            sCursorPool.release(cursor);

            savedState.adAnchorPos = aAdAnchorPos;

        } else {
            // Before the first scroll event, the pending values are saved again so a restore that
            // has not been applied yet is not lost.
            savedState.scrollTimeIn = aPendingTime;
            savedState.scrollTimeOut = aPendingTimeOut;
            savedState.scrollTimeInOffset = aPendingTimeOffset;

            savedState.broadcastId = aPendingBroadcastId;

            savedState.adAnchorPos = aPendingAdAnchorPos;
            savedState.eveOdd = aPendingEvenOdd;
            savedState.lastCursorPos = aPendingLastCursorPos;
        }

        data.put(R.id.save_data_listing_genre, savedState);
    }

    /**
     * Applies saved state only when channels, genre and time equal the current setup, so setData
     * with the same values must come first.
     */
    @Override
    public void restoreState(SparseArray<Parcelable> data) {
        super.restoreState(data);

        final Parcelable parcelable = data.get(R.id.save_data_listing_genre);

        if (parcelable instanceof SavedState) {
            final SavedState savedState = (SavedState)parcelable;

            if ((savedState.time != aTime) || (savedState.genreId != aGenreId) || !Arrays.equals(savedState.channelIds, aChannelIds)) {
                return;
            }

            // The saved range becomes the pending scroll target for update().
            aPendingTime = savedState.scrollTimeIn;
            aPendingTimeOut = savedState.scrollTimeOut;
            aPendingTimeOffset = savedState.scrollTimeInOffset;

            aPendingBroadcastId = savedState.broadcastId;
            aPendingAdAnchorPos = savedState.adAnchorPos;
            aPendingEvenOdd = savedState.eveOdd;
            aPendingLastCursorPos = savedState.lastCursorPos;

            // The old visible range is cleared so step 3 waits for fresh values from onScrolled.
            aScrollTimeIn = NOT_SET;
            aScrollTimeOut = NOT_SET;

            aFlags |= FLAG_SCROLL_TO_TIME;

            update();
        }
    }

    /**
     * Tracks the first and last visible broadcast times and posts an update when they change.
     */
    private class OnScrollListener extends RecyclerView.OnScrollListener {

        /**
         * Reused for every measurement, so scrolling allocates no new Rect.
         */
        private Rect aRect;

        /**
         * Visible positions come from LinearLayoutManager or, for other layout managers, from
         * scanning the child views.
         */
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            int scrollTimeIn = NOT_SET;
            int scrollTimeOut = NOT_SET;
            long broadcastId = Long.MIN_VALUE;
            int scrollTimeInOffset = 0;

            // Without a valid setup the range is stored as NOT_SET.
            if ((aTime <= 0) || (aGenreId == -1) || (aChannelIds.length <= 0)) {
                // no valid data yet
            } else {
                final RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();

                int f = -1;
                int l = -1;

                if (layoutManager instanceof LinearLayoutManager) {
                    final LinearLayoutManager linearLayoutManager = (LinearLayoutManager)layoutManager;

                    f = linearLayoutManager.findFirstVisibleItemPosition();
                    l = linearLayoutManager.findLastVisibleItemPosition();

                } else {
                    // determine the first and last visible item
                    for (int c = rv.getChildCount() - 1; c >= 0; c--) {
                        // Children without an adapter position report -1 and are skipped.
                        final int p = rv.getChildAdapterPosition(rv.getChildAt(c));

                        if (p >= 0) {
                            if (f == -1) {
                                f = l = p;

                            } else if (p < f) {
                                f = p;

                            } else if (p > l) {
                                l = p;
                            }
                        }
                    }
                }

                final RecyclerView.ViewHolder viewHolder;

                int itemTimeIn = 0;

                // Moves inward from both ends past ads and unloaded positions, where getItemTime
                // returns 0, to the first and last real broadcasts.
                for (; (f >= 0) && (f <= l); f++) {
                    itemTimeIn = getItemTime(f);

                    if (itemTimeIn > 0) {
                        break;
                    }
                }

                int itemTimeOut = 0;

                for (; (l >= 0) && (f <= l); l--) {
                    itemTimeOut = getItemTime(l);

                    if (itemTimeOut > 0) {
                        break;
                    }
                }

                // The range is only recorded when a real broadcast is visible; scrollTimeOut stays
                // 0 when no later one was found.
                if (itemTimeIn > 0) {
                    viewHolder = rv.findViewHolderForAdapterPosition(f);

                    if (viewHolder != null) {
                        if (aRect == null) {
                            aRect = new Rect();
                        }

                        rv.getDecoratedBoundsWithMargins(viewHolder.itemView, aRect);

                        // Top of the first visible broadcast including decorations and margins,
                        // later used as the restore offset.
                        scrollTimeInOffset = aRect.top;
                    }

                    broadcastId = getBroadcastId(f);

                    scrollTimeIn = itemTimeIn;
                    scrollTimeOut = itemTimeOut;
                }
            }

            // Only a change in the visible times triggers work, and at most one MSG_UPDATE is
            // queued at a time.
            if ((aScrollTimeIn != scrollTimeIn) || (aScrollTimeOut != scrollTimeOut)) {
                Handler handler = getHandler();

                if ((handler != null) && !handler.hasMessages(MSG_UPDATE)) {
                    handler.sendEmptyMessage(MSG_UPDATE);
                }

                // The time listener hears only a new positive first time, together with whether
                // the user is dragging the list.
                if ((aScrollTimeIn != scrollTimeIn) && (scrollTimeIn > 0) && (aOnTimeChangedListener != null)) {
                    aOnTimeChangedListener.onTimeChanged(scrollTimeIn, rv.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING);
                }
            }

            // Always stored, so a loss of data resets the range to NOT_SET.
            aScrollTimeIn = scrollTimeIn;
            aScrollTimeOut = scrollTimeOut;
            aScrollTimeInOffset = scrollTimeInOffset;

            aScrollBroadcastIn = broadcastId;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // nothing to do here, wait for next onScrolled() event instead
        }

    }

}
