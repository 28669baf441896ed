/*
 * Holds one broadcast-guide request and its loaded result. Static obtain factories check their
 * inputs, fill the request fields for one of eight request types and copy the session's data
 * request URL into the object. Most of them then pass it to BroadcastFactoryNG.aInstance.loadFast;
 * the search and repetitions factories only return the prepared object. fireUpdate moves any
 * non-null pending value into its public field before it notifies listeners. weaken drops loaded
 * rows and strengthen takes them back from the factory's per-day data. Parcel writing stores the
 * type and that type's inputs, and reading rebuilds the object through the same factories.
 */
package de.evlator.gong.model.broadcast;

import android.os.Parcel;
import android.os.Parcelable;

import de.evlator.epg.organizer.WatchItem;
import de.evlator.epg.organizer.WatchItemManager;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.httpx.HttpClientTask;
import de.evlator.util.Helper;

import java.util.Arrays;

/**
 * A request type is fixed by the factory that built it; only a pending type applied by fireUpdate,
 * or weaken turning a search into a list, changes it afterwards. All listener arrays and fire
 * methods are synchronized on the instance, but the row arrays and counters are read and replaced
 * without locking.
 */
public class BroadcastDataNG implements Parcelable {

    /**
     * Channel id used for the single row of a highlights request.
     */
    public static final int HIGHLIGHTS_CHANNEL = -1;

    /**
     * The TYPE_ values are stored in type and pick the branch in toString, getChannelIds,
     * getBroadcastIds, writeToParcel and createFromParcel; the parcel starts with this number.
     */
    public static final int TYPE_PROGRAM_BY_STATION = 1;

    public static final int TYPE_CURRENT_NEXT = 2;

    public static final int TYPE_BROADCAST_DETAIL = 3;

    public static final int TYPE_HIGHLIGHTS = 4;

    public static final int TYPE_BROADCAST_LIST = 5;

    public static final int TYPE_BROADCAST_GENRE = 6;

    public static final int TYPE_BROADCAST_SEARCH = 7;

    public static final int TYPE_BROADCAST_REPETITIONS = 8;

    /**
     * Shared zero-length array; it has no slots, so nothing can be written into it.
     */
    public static final BroadcastDataNG[] EMPTY = new BroadcastDataNG[0];

    /**
     * Starting value of listeners; addListener never writes into it because it has no slots, and
     * it replaces it with a grown array.
     */
    static final IBroadcastDataNGListener[] EMPTY_LISTENERS = new IBroadcastDataNGListener[0];

    /**
     * One array shared by every highlights request as both rowChannelIds and inChannelIds, so
     * writing into it would change all of them.
     */
    private static final int[] HIGHLIGHTS_CHANNELS = { HIGHLIGHTS_CHANNEL };

    /**
     * Only stored and returned here; recycle clears it.
     */
    IBroadcastLoadDirectionAdapter directionAdapter;

    /**
     * Set to true by the station, current/next and parcel-list factories; abort and fireFailed
     * clear it, and isLoading reads it.
     */
    boolean alive;

    /**
     * Cancelled by abort when the request is still alive.
     */
    HttpClientTask task;

    /**
     * One entry per row, parallel to rowChannelIds and rowPositions; a null entry is a row not yet
     * loaded or one released by weaken.
     */
    public BroadcastChannelNG[] rows = BroadcastChannelNG.EMPTY;

    public int[] rowChannelIds = Helper.EMPTY_INT_ARRAY;

    /**
     * Index into rows[i].broadcasts of the row's broadcast; -1 marks the row as not loaded, and
     * readers skip rows with -1 or with an index past the array end.
     */
    public int[] rowPositions = Helper.EMPTY_INT_ARRAY;

    /**
     * Single broadcast id for detail and repetitions requests.
     */
    public long broadcastId;

    /**
     * Per-row ids for list requests, parallel to days and times and to inChannelIds.
     */
    public long[] broadcastIds = Helper.EMPTY_LONG_ARRAY;

    /**
     * Request time; factories with isLocal set convert it with mapTimeByFieldsFromLocalToRemote
     * before storing it.
     */
    public int date;

    /**
     * Per-row start times for list requests; streaming watch items hold Integer.MIN_VALUE here and
     * in days.
     */
    public int[] times = Helper.EMPTY_INT_ARRAY;

    /**
     * Aligned day of date; strengthen uses it as the key into aDataByDay, and isSameRemoteDay and
     * isSameLocalDay compare against it.
     */
    public int day;

    public int[] days = Helper.EMPTY_INT_ARRAY;

    public int type;

    /**
     * Set only by obtainDetails(BroadcastNG, boolean); recycle clears it.
     */
    public BroadcastNG broadcast;

    public int channelId;

    /**
     * obtainProgramByGenre accepts only 1 to 32; other types leave it at 0.
     */
    public int genre = 0;

    /**
     * Carried through the parcel for detail requests.
     */
    public boolean needFull;

    /**
     * Written to the parcel as a single byte, 1 or 0.
     */
    boolean forDate;

    /**
     * The pending fields are staged replacements: fireUpdate copies each non-null one into its
     * public counterpart and then sets it back to null.
     */
    int[] pendingTimes;

    BroadcastChannelNG[] pendingRows;

    int[] pendingRowChannelIds;

    int[] pendingRowPositions;

    long[] pendingBroadcastIds;

    int[] pendingDays;

    /**
     * Boxed so that null can mean no change, since every int value, including 0, is a valid
     * replacement.
     */
    Integer pendingType;

    /**
     * Number of rows requested; isLoading compares done with it.
     */
    public int rowCount;

    /**
     * Count of rows that hold data; feed raises it and strengthen lowers it when a released row
     * cannot be restored.
     */
    public int done;

    Integer pendingRowCount;

    Integer pendingDone;

    public int level;

    /** Data request URL captured on creation */
    String dataRequestUrl;

    /** Data request query string captured on creation */
    String dataRequestUrlQS;

    /**
     * Channel ids as the factory received them (copied); they are parceled and returned by
     * getChannelIds for list, search and station requests.
     */
    public int[] inChannelIds;

    /**
     * Separate copy for genre, search and repetitions requests; the genre branch of strengthen
     * writes the channel ids it could not restore into the front of this array.
     */
    public int[] useChannelIds;

    int[] pendingInChannelIds;

    /**
     * Search terms, each of which may be null; obtainProgramBySearch needs at least one of the
     * four to be non-empty, and all four go to the parcel via writeString.
     */
    public String searchTitle;

    public String searchText;

    public String searchPerson;

    public String searchAll;

    /**
     * Taken from AbstractSession.getChannelsPerRequest, where any value below 1 becomes
     * Integer.MAX_VALUE; search, repetitions and parcel-built lists always use Integer.MAX_VALUE.
     */
    int rowsPerRequest;

    /**
     * Set only by obtainRememberBroadcasts; the parcel then holds just a flag, and the reader
     * rebuilds the list from WatchItemManager rather than from the stored ids.
     */
    private boolean subRememberList;

    boolean weak;

    /**
     * Compact array: listeners first, then nulls. Every loop stops at the first null, so
     * addListener and removeListener must keep registered entries at the front.
     */
    private IBroadcastDataNGListener[] listeners = EMPTY_LISTENERS;

    /**
     * Instances come only from the obtain factories and the parcel readers.
     */
    private BroadcastDataNG() {

    }

    /**
     * Takes date as local time and always converts it.
     */
    public static BroadcastDataNG obtainProgramByStation(int date, boolean forDate, int... channelIds) {
        return obtainProgramByStation(date, true, forDate, channelIds);
    }

    /**
     * Uses one row per given channel id.
     */
    public static BroadcastDataNG obtainProgramByStation(int date, boolean isLocal, boolean forDate, int... channelIds) {
        return obtainProgramByStation(date, isLocal, forDate, channelIds, channelIds.length);
    }

    /**
     * rowcount picks how many channels become rows; Arrays.copyOf cuts channelIds to that length,
     * or pads it with channel id 0 if rowcount is larger.
     */
    public static BroadcastDataNG obtainProgramByStation(
            int date, boolean isLocal, boolean forDate, int[] channelIds, int rowcount) {
        BroadcastDataNG result = new BroadcastDataNG();
        int cpr = AbstractSession.getChannelsPerRequest();
        result.rowsPerRequest = cpr < 1 ? Integer.MAX_VALUE : cpr;
        // Both fields point to the same copy, so a write into one shows in the other until
        // fireUpdate replaces rowChannelIds.
        result.rowChannelIds = result.inChannelIds = Arrays.copyOf(channelIds, rowcount);
        result.rowPositions = new int[rowcount];
        // Every row starts with position -1, which marks it as not loaded.
        Arrays.fill(result.rowPositions, -1);
        result.rows = new BroadcastChannelNG[rowcount];
        result.rowCount = rowcount;
        result.forDate = forDate;

        // Parcel readers pass isLocal false because the date they wrote was already converted;
        // converting it again would shift it.
        if (isLocal) date = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(date);
        result.date = date;
        result.day = BroadcastFactoryNG.alignRemoteDay(date);
        result.type = TYPE_PROGRAM_BY_STATION;
        result.alive = true;

        // The session's URL values are copied into the object before loading begins.
        addDataRequestExtras(result);
        BroadcastFactoryNG.aInstance.loadFast(result);
        return result;
    }

    /**
     * Takes date as local time.
     */
    public static BroadcastDataNG obtainCurrentNext(int date, int[] channelIds) {
        return obtainCurrentNext(date, true, channelIds);
    }

    /**
     * Same row layout as the station request; channelIds is cloned, so later changes by the caller
     * do not reach the request.
     */
    public static BroadcastDataNG obtainCurrentNext(int date, boolean isLocal, int[] channelIds) {
        BroadcastDataNG result = new BroadcastDataNG();
        result.rowChannelIds = result.inChannelIds = channelIds.clone();
        result.rowPositions = new int[channelIds.length];
        result.rows = new BroadcastChannelNG[channelIds.length];
        Arrays.fill(result.rowPositions, -1);
        result.rowCount = channelIds.length;
        if (isLocal) date = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(date);
        result.date = date;
        result.day = BroadcastFactoryNG.alignRemoteDay(date);
        result.type = TYPE_CURRENT_NEXT;
        result.alive = true;

        int cpr = AbstractSession.getChannelsPerRequest();
        result.rowsPerRequest = cpr < 1 ? Integer.MAX_VALUE : cpr;
        addDataRequestExtras(result);
        BroadcastFactoryNG.aInstance.loadFast(result);
        return result;
    }

    /**
     * time is clamped to at least -1, so -5 gives date -1. The day is aligned only for a positive
     * date; time 0 gives date 0 and day -1. Unlike the other factories, this one aligns with
     * alignLocalDay.
     */
    public static BroadcastDataNG obtainDetails(long broadcastId, int channelId, int time, boolean needFull) {
        BroadcastDataNG result = new BroadcastDataNG();
        result.date  = Math.max(-1, time);
        result.day = result.date > 0 ? BroadcastFactoryNG.alignLocalDay(result.date) : -1;
        result.type = TYPE_BROADCAST_DETAIL;
        result.needFull = needFull;
        result.broadcastId = broadcastId;
        result.channelId = channelId;
        addDataRequestExtras(result);
        BroadcastFactoryNG.aInstance.loadFast(result);
        return result;
    }

    /**
     * All detail fields come from the given broadcast, and the broadcast itself is kept in the
     * broadcast field.
     */
    public static BroadcastDataNG obtainDetails(BroadcastNG broadcast, boolean needFull) {
        BroadcastDataNG result = new BroadcastDataNG();
        result.date = broadcast.time;
        result.day = BroadcastFactoryNG.alignRemoteDay(result.date);
        result.needFull = needFull;
        result.broadcastId = broadcast.id;
        result.channelId = broadcast.channelId;
        result.broadcast = broadcast;
        result.type = TYPE_BROADCAST_DETAIL;
        addDataRequestExtras(result);
        BroadcastFactoryNG.aInstance.loadFast(result);
        return result;
    }

    /**
     * A single row under HIGHLIGHTS_CHANNEL; the date is stored as given, with no local-to-remote
     * mapping.
     */
    public static BroadcastDataNG obtainHighlights(int date) {
        BroadcastDataNG result = new BroadcastDataNG();
        result.rowChannelIds = result.inChannelIds = HIGHLIGHTS_CHANNELS;
        result.rows = new BroadcastChannelNG[1];
        result.rowPositions = new int[] { -1 };
        result.rowCount = 1;
        result.date = date;
        result.day = BroadcastFactoryNG.alignRemoteDay(date);
        result.type = TYPE_HIGHLIGHTS;
        addDataRequestExtras(result);
        BroadcastFactoryNG.aInstance.loadFast(result);
        return result;
    }

    /**
     * Builds a list request from the watch items, sorted with Arrays.sort by their natural
     * ordering, so WatchItem must be Comparable or the sort throws ClassCastException.
     */
    public static BroadcastDataNG obtainRememberBroadcasts() {
        BroadcastDataNG result = new BroadcastDataNG();
        WatchItem[] items = WatchItemManager.getItems();
        Arrays.sort(items);
        // inChannelIds and rowChannelIds are the same array here, so the loop below fills both.
        result.inChannelIds = result.rowChannelIds = new int[items.length];
        result.type = TYPE_BROADCAST_LIST;
        result.broadcastIds = new long[items.length];
        result.days = new int[items.length];
        result.times = new int[items.length];
        int cpr = AbstractSession.getChannelsPerRequest();
        result.rowsPerRequest = cpr < 1 ? Integer.MAX_VALUE : cpr;

        for (int i = 0; i < items.length; i++) {
            WatchItem item = items[i];
            result.broadcastIds[i] = item.getId();
            result.inChannelIds[i] = item.getChannelId();
            // Streaming items have no start time in this request, so Integer.MIN_VALUE marks both
            // their day and their time; other items take the local day of their start time.
            if (item.isStreaming()) {
                result.days[i] = Integer.MIN_VALUE;
                result.times[i] = Integer.MIN_VALUE;
            } else {
                result.days[i] = BroadcastFactoryNG.alignLocalDay(item.getStartTime());
                result.times[i] = item.getStartTime();
            }
        }

        // rowPositions is left at zeros here, not -1 as in the station and current/next requests.
        result.rows = new BroadcastChannelNG[items.length];
        result.rowPositions = new int[items.length];
        result.rowCount = items.length;
        // Makes writeBroadcastListToParcel write just the flag byte.
        result.subRememberList = true;
        addDataRequestExtras(result);
        BroadcastFactoryNG.aInstance.loadFast(result);
        return result;
    }

    /**
     * Returns null for a null or empty array. Each sub-broadcast adds one list row, and its day is
     * aligned with alignRemoteDay.
     */
    public static BroadcastDataNG obtainDetails(SubBroadcastNG[] broadcasts) {
        if (broadcasts == null || broadcasts.length == 0) {
            return null;
        }
        BroadcastDataNG result = new BroadcastDataNG();
        // The arrays from Helper.grow must hold at least broadcasts.length entries, since the loop
        // below fills every index up to that.
        result.inChannelIds = result.rowChannelIds = Helper.grow(Helper.EMPTY_INT_ARRAY, broadcasts.length);
        result.type = TYPE_BROADCAST_LIST;
        result.broadcastIds = Helper.grow(Helper.EMPTY_LONG_ARRAY, broadcasts.length);
        result.days = Helper.grow(Helper.EMPTY_INT_ARRAY, broadcasts.length);
        result.times = Helper.grow(Helper.EMPTY_INT_ARRAY, broadcasts.length);

        for (int i = 0; i < broadcasts.length; i++) {
            SubBroadcastNG item = broadcasts[i];
            result.broadcastIds[i] = item.id;
            result.days[i] = BroadcastFactoryNG.alignRemoteDay(item.time);
            result.times[i] = item.time;
            result.inChannelIds[i] = item.channelId;
        }

        result.rows = Helper.grow(BroadcastChannelNG.EMPTY, broadcasts.length);
        // rowChannelIds is replaced by a new empty array, so it no longer shares storage with
        // inChannelIds, which keeps the filled channel ids.
        result.rowChannelIds = Helper.grow(Helper.EMPTY_INT_ARRAY, broadcasts.length);
        result.rowPositions = Helper.grow(Helper.EMPTY_INT_ARRAY, broadcasts.length);
        result.rowCount = broadcasts.length;
        addDataRequestExtras(result);
        BroadcastFactoryNG.aInstance.loadFast(result);
        return result;
    }

    /**
     * Takes date as local time.
     */
    public static BroadcastDataNG obtainProgramByGenre(int date, boolean forDate, int genre, int[] channelIds) {
        return obtainProgramByGenre(date, true, forDate, genre, channelIds);
    }

    public static BroadcastDataNG obtainProgramByGenre(int date, boolean isLocal, boolean forDate, int genre, int[] channelIds) {
        // Returns null for a genre outside 1 to 32 or for an empty channel list.
        if (genre < 1 || genre > 32 || channelIds.length == 0) return null;
        int[] filteredChannelIds = channelIds;
        int cnt = filteredChannelIds.length;

        // Streaming channels are removed in place, walking from the end. The caller's array is
        // cloned before the first shift so it stays unchanged. Example: [10, S, 20] with S
        // streaming: at i=1 the clone becomes [10, 20, 20] and cnt drops to 2, then copyOf gives
        // [10, 20]. A streaming id in the last slot needs no shift, only --cnt.
        for (int i = cnt - 1; i >= 0; --i) {
            if (AbstractSession.isStreamingChannel(filteredChannelIds[i])) {
                if (i + 1 < cnt) {
                    if (filteredChannelIds == channelIds) filteredChannelIds = filteredChannelIds.clone();
                    System.arraycopy(filteredChannelIds, i + 1, filteredChannelIds, i, cnt - i - 1);
                }
                --cnt;
            }
        }
        // Returns null when every channel was a streaming channel.
        if (cnt == 0) return null;
        if (cnt != filteredChannelIds.length) channelIds = Arrays.copyOf(filteredChannelIds, cnt);
        BroadcastDataNG result = new BroadcastDataNG();
        result.type = TYPE_BROADCAST_GENRE;
        result.forDate = forDate;
        result.genre = genre;
        result.inChannelIds = channelIds.clone();
        result.useChannelIds = channelIds.clone();
        // Rows start empty; rowCount counts the channels, not the rows.
        result.rows = BroadcastChannelNG.EMPTY;
        result.rowCount = channelIds.length;
        int cpr = AbstractSession.getChannelsPerRequest();
        result.rowsPerRequest = cpr < 1 ? Integer.MAX_VALUE : cpr;

        if (isLocal) date = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(date);

        result.date = date;
        result.day = BroadcastFactoryNG.alignRemoteDay(date);
        addDataRequestExtras(result);
        BroadcastFactoryNG.aInstance.loadFast(result);
        return result;
    }

    /**
     * The first two overloads set forDate to true; those that take no all term pass null for it.
     */
    public static BroadcastDataNG obtainProgramBySearch(
            int time, boolean isLocal, String title, String text, String person, int... channelIds) {
        return obtainProgramBySearch(time, isLocal, true, title, text, person, null, channelIds);
    }

    public static BroadcastDataNG obtainProgramBySearch(int time, boolean isLocal, String title,
                String text, String person, String all, int... channelIds) {
        return obtainProgramBySearch(time, isLocal, true, title, text, person, all, channelIds);
    }

    public static BroadcastDataNG obtainProgramBySearch(
        int date, boolean isLocal, boolean forDate, String title, String text, String person, int... channelIds) {
        return obtainProgramBySearch(date, isLocal, forDate, title, text, person, null, channelIds);
    }

    public static BroadcastDataNG obtainProgramBySearch(
        int date, boolean isLocal, boolean forDate, String title, String text, String person, String all, int... channelIds) {
        // Returns null for an empty channel list or when all four search strings are null or
        // empty.
        if (channelIds.length == 0 || ((title == null || title.length() == 0) &&
                (text == null || text.length() == 0) &&
                (person == null || person.length() == 0) &&
                (all == null || all.length() == 0))) {
            return null;
        }
        // Unlike most factories, this one does not call loadFast; it returns the prepared request
        // only.
        BroadcastDataNG result = new BroadcastDataNG();
        result.type = TYPE_BROADCAST_SEARCH;
        result.inChannelIds = channelIds.clone();
        result.useChannelIds = channelIds.clone();
        result.rows = BroadcastChannelNG.EMPTY;
        result.rowCount = channelIds.length;
        result.rowsPerRequest = Integer.MAX_VALUE;
        result.searchTitle = title;
        result.searchText = text;
        result.searchPerson = person;
        result.searchAll = all;
        result.forDate = forDate;

        if (isLocal) date = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(date);
        result.date = date;
        result.day = BroadcastFactoryNG.alignRemoteDay(date);
        addDataRequestExtras(result);
        return result;
    }

    /**
     * Returns null for an empty channel list. rowCount is 1 whatever the number of channels, and,
     * as with search, loadFast is not called here.
     */
    public static BroadcastDataNG obtainBroadcastRepetitions(long broadcastId, int... channelIds) {
        if (channelIds.length == 0) return null;
        BroadcastDataNG result = new BroadcastDataNG();
        result.type = TYPE_BROADCAST_REPETITIONS;
        result.inChannelIds = channelIds.clone();
        result.useChannelIds = channelIds.clone();
        result.rows = BroadcastChannelNG.EMPTY;
        result.rowCount = 1;
        result.rowsPerRequest = Integer.MAX_VALUE;
        result.broadcastId = broadcastId;
        addDataRequestExtras(result);
        return result;
    }

    /**
     * Removes the request from the factory and clears rows and listener slots in place. The arrays
     * themselves are kept, so a later addListener reuses the first slot.
     */
    public void recycle() {
        BroadcastFactoryNG.remove(this);
        Arrays.fill(rows, null);
        Arrays.fill(listeners, null);
        directionAdapter = null;
        broadcast = null;
    }

    /**
     * Works only while alive; the first call clears alive and cancels any task, and later calls do
     * nothing.
     */
    void abort() {
        if (alive) {
            alive = false;
            if (task != null) {
                task.cancel();
            }
        }
    }

    public IBroadcastLoadDirectionAdapter getLoadDirectionAdapter() {
        return directionAdapter;
    }

    public void setLoadDirectionAdapter(IBroadcastLoadDirectionAdapter adapter) {
        directionAdapter = adapter;
    }

    /**
     * Returns false for null or for a listener already present. Because entries are compact,
     * scanning up to the first null checks every registered listener. When there is no free slot,
     * the array is grown and the new listener goes at the old length, so Helper.growAligned must
     * return at least one more slot.
     */
    public synchronized boolean addListener(IBroadcastDataNGListener l) {
        if (l == null) return false;

        int i = 0;
        for (; i < listeners.length; ++i) {
            if (listeners[i] == null) {
                listeners[i] = l;
                return true;
            } else if (listeners[i] == l) {
                return false;
            }
        }
        listeners = Helper.growAligned(listeners, listeners.length + 1);
        listeners[i] = l;
        return true;
    }

    /**
     * Shifts the later entries one slot left and nulls the last slot, so the array stays compact
     * with no gap for the fire loops to stop at. Returns false when the listener is null or not
     * found.
     */
    public synchronized boolean removeListener(IBroadcastDataNGListener l) {
        if (l == null) return false;

        for (int i = 0; i < listeners.length; ++i) {
            if (listeners[i] == l) {
                if (i + 1 < listeners.length) {
                    System.arraycopy(listeners, i + 1, listeners, i, listeners.length - i - 1);
                    listeners[listeners.length - 1] = null;
                } else {
                    listeners[i] = null;
                }
                return true;
            } else if (listeners[i] == null) {
                break;
            }
        }
        return false;
    }

    /**
     * Pending values are applied before any listener runs, so each listener sees the updated
     * arrays and counts. Listeners run while this object's monitor is held, so other threads
     * calling its synchronized methods wait until they return.
     */
    synchronized void fireUpdate() {
        if (pendingRows != null) {
            rows = pendingRows;
            pendingRows = null;
        }
        if (pendingRowPositions != null) {
            rowPositions = pendingRowPositions;
            pendingRowPositions = null;
        }
        if (pendingRowChannelIds != null) {
            rowChannelIds = pendingRowChannelIds;
            pendingRowChannelIds = null;
        }
        if (pendingBroadcastIds != null) {
            broadcastIds = pendingBroadcastIds;
            pendingBroadcastIds = null;
        }
        if (pendingTimes != null) {
            times = pendingTimes;
            pendingTimes = null;
        }
        if (pendingDays != null) {
            days = pendingDays;
            pendingDays = null;
        }
        if (pendingType != null) {
            type = pendingType;
            pendingType = null;
        }
        if (pendingRowCount != null) {
            rowCount = pendingRowCount;
            pendingRowCount = null;
        }
        if (pendingDone != null) {
            done = pendingDone;
            pendingDone = null;
        }
        if (pendingInChannelIds != null) {
            inChannelIds = pendingInChannelIds;
            pendingInChannelIds = null;
        }

        for (int i = 0; i < listeners.length; ++i) {
            if (listeners[i] == null) break;
            listeners[i].onBroadcastDataUpdate(this);
        }
    }

    /**
     * alive is cleared first, so isLoading already returns false inside the listeners.
     */
    synchronized void fireFailed(String error, int code) {
        alive = false;
        for (int i = 0; i < listeners.length; ++i) {
            if (listeners[i] == null) break;
            listeners[i].onBroadcastDataFailed(this, error, code);
        }
    }

    synchronized void fireDone() {
        for (int i = 0; i < listeners.length; ++i) {
            if (listeners[i] == null) break;
            listeners[i].onBroadcastDataDone(this);
        }
    }

    synchronized void fireStart() {
        for (int i = 0; i < listeners.length; ++i) {
            if (listeners[i] == null) break;
            listeners[i].onBroadcastDataStart(this);
        }
    }

    /**
     * Only the first call has any effect until strengthen. A search result is first turned into a
     * list request: each row's id, time, remote day and channel are read from
     * rows[i].broadcasts[rowPositions[i]], so every row must be non-null and have a valid position
     * here. After that, all rows not marked sparse are dropped.
     */
    public void weaken() {
        if (!weak) {
            weak = true;
            if (type == BroadcastDataNG.TYPE_BROADCAST_SEARCH && rows.length > 0) {
                broadcastIds = new long[rows.length];
                days = new int[rows.length];
                times = new int[rows.length];
                inChannelIds = new int[rows.length];

                for (int i = 0; i < rows.length; ++i) {
                    BroadcastNG broadcast = rows[i].broadcasts[rowPositions[i]];
                    broadcastIds[i] = broadcast.id;
                    times[i] = broadcast.time;
                    days[i] = BroadcastFactoryNG.alignRemoteDay(broadcast.time);
                    inChannelIds[i] = broadcast.channelId;
                }
                // From here on the object behaves as a list, so getBroadcastIds, getTimes and
                // strengthen use the arrays just built rather than rows.
                type = TYPE_BROADCAST_LIST;
                rowCount = rows.length;
                done = rows.length;
            }
            for (int i = 0; i < rows.length; ++i) {
                if (rows[i] != null && !rows[i].sparse) rows[i] = null;
            }
        }
    }

    /**
     * Only acts when weak. Released rows are those that are null but keep a position other than
     * -1. The genre branch takes channels back from the factory's data for this day and drops rows
     * it cannot restore. Other types reattach each row, or mark it unloaded and lower done.
     */
    public void strengthen() {
        if (weak) {
            weak = false;
            if (type == TYPE_BROADCAST_GENRE) {
                // For genre requests a channel id can appear in several rows. Each released row
                // looks up its channel once, and later rows with the same id either share that
                // channel or are removed with it.
                BroadcastFactoryNG.DayBroadcastChannelNG dbc = BroadcastFactoryNG.aInstance.aDataByDay.get(day);
                int prev = 0;
                int len = rows.length;
                int i = 0;
                BroadcastChannelNG chan = null;
                for (; i < len; ++i) {
                    if (rows[i] == null && rowPositions[i] != -1) {
                        if (dbc != null) chan = dbc.get(rowChannelIds[i]);
                        int ni = i + 1;
                        for (int j = ni; j < len; ++j) {
                            // Example: ids [5, 7, 5], all released, with no data for channel 5. At
                            // i=0 the duplicate at j=2 is removed and len becomes 2. Then 5 goes
                            // to useChannelIds[0], row 0 is shifted out and len becomes 1. i is
                            // decremented, so channel 7, now at index 0, is checked next.
                            if (rowChannelIds[i] == rowChannelIds[j]) {
                                if (chan == null) {
                                    if (j + 1 < len) {
                                        final int cnt = len - j - 1;
                                        System.arraycopy(rowChannelIds, j + 1, rowChannelIds, j, cnt);
                                        System.arraycopy(rowPositions, j + 1, rowPositions, j, cnt);
                                        System.arraycopy(rows, j + 1, rows, j, cnt);
                                    }
                                    // Stepping j back re-checks the element that was shifted into
                                    // slot j.
                                    --j;
                                    --len;
                                } else {
                                    rows[j] = chan;
                                }
                            }
                        }
                        if (chan == null) {
                            // prev counts the channels recorded so far, so they fill useChannelIds
                            // from index 0.
                            useChannelIds[prev++] = rowChannelIds[i];
                            if (ni < len) {
                                final int cnt = len - i - 1;
                                System.arraycopy(rowChannelIds, ni, rowChannelIds, i, cnt);
                                System.arraycopy(rowPositions, ni, rowPositions, i, cnt);
                                System.arraycopy(rows, ni, rows, i, cnt);
                            }
                            // Stepping i back makes the loop check the row that was shifted into
                            // slot i.
                            --i;
                            --len;
                            --done;
                        } else {
                            rows[i] = chan;
                        }
                    }
                }
                // The arrays are cut to the rows left only when some were removed.
                if (len != rows.length) {
                    rowChannelIds = Helper.resize(rowChannelIds, len);
                    rowPositions = Helper.resize(rowPositions, len);
                    rows = Helper.resize(rows, len);
                }
                return;
            } else {
                BroadcastFactoryNG.DayBroadcastChannelNG dbc = BroadcastFactoryNG.aInstance.aDataByDay.get(day);
                if (dbc == null) {
                    // Without day data, every released row is marked unloaded. Rows whose
                    // position was already -1 are left as they are.
                    for (int i = 0; i < rows.length; ++i) {
                        if (rows[i] == null && rowPositions[i] != -1) {
                            rowPositions[i] = -1;
                            --done;
                        }
                    }
                } else {
                    // With day data, each released row is set to its channel from that data; a row
                    // whose channel is missing is marked unloaded instead.
                    for (int i = 0; i < rows.length; ++i) {
                        if (rows[i] == null && rowPositions[i] != -1) {
                            BroadcastChannelNG chan = dbc.get(rowChannelIds[i]);
                            if (chan == null) {
                                rowPositions[i] = -1;
                                --done;
                            } else {
                                rows[i] = chan;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only works when both requests are lists. Each empty row here takes the row and position of
     * the first row in data with the same broadcast id, and done goes up. The search stops at the
     * first id match even when data's row there is null. Both loops run to rowCount, so the
     * parallel arrays must hold at least that many entries.
     */
    public void feed(BroadcastDataNG data) {
        if (type == TYPE_BROADCAST_LIST && type == data.type) {
            for (int i = 0; i < rowCount; ++i) {
                if (rows[i] == null) {
                    long id = broadcastIds[i];
                    for (int j = 0; j < data.rowCount; ++j) {
                        if (data.broadcastIds[j] == id) {
                            BroadcastChannelNG chan = data.rows[j];
                            if (chan != null) {
                                rows[i] = chan;
                                rowPositions[i] = data.rowPositions[j];
                                ++done;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    public boolean isWeak() {
        return weak;
    }

    public String toString() {
        // Types without a case here, such as TYPE_BROADCAST_REPETITIONS, give "type:unknown".
        switch (type) {
            case TYPE_PROGRAM_BY_STATION :
                return "type:programbystation\nday:" + day + "\nchannels:" + Arrays.toString(inChannelIds);
            case TYPE_CURRENT_NEXT :
                return "type:currentNext\ntime:" + date + "\nchannels:" + Arrays.toString(inChannelIds);
            case TYPE_BROADCAST_DETAIL :
                return "type:broadcastDetail\nbrodcast:" + broadcastId;
            case TYPE_HIGHLIGHTS :
                return "type:highlights\nday:" + day;
            case TYPE_BROADCAST_LIST :
                return "type:broadcastList\nbroadcasts:" + Arrays.toString(broadcastIds);
            case TYPE_BROADCAST_GENRE :
                return "type:genre\ngenre:" + genre + "\nchannels:" + Arrays.toString(inChannelIds);
            case TYPE_BROADCAST_SEARCH :
                return "type:search\nday:" + day + "\ntitle:" + searchTitle + "\ntext:" + searchText + "\nperson:" + searchPerson + "\nall" + searchAll + "\nchannels:" + Arrays.toString(inChannelIds);
        }
        return "type:unknown";
    }

    /**
     * The argument is run through alignRemoteDay before it is compared, so it is a time value
     * aligned the same way as this.day, not a day already aligned.
     */
    public boolean isSameRemoteDay(int day) {
        return this.day == BroadcastFactoryNG.alignRemoteDay(day);
    }

    /**
     * Same comparison as isSameRemoteDay, but with local alignment.
     */
    public boolean isSameLocalDay(int day) {
        return this.day == BroadcastFactoryNG.alignLocalDay(day);
    }

    /**
     * True while the request is alive and fewer rows than rowCount are done; with rowCount 0 and
     * done 0 it is false.
     */
    public boolean isLoading() {
        return alive && done != rowCount;
    }

    /**
     * Picks channel ids according to the type. Search returns inChannelIds only when rows exist,
     * and list always returns inChannelIds. A single loaded highlights row, or a single loaded
     * station row when excludeDefaultBroadcasts is set, gives the channel of each broadcast in
     * that row. Current/next, genre and repetitions give the channel of each row's broadcast,
     * skipping unusable rows. Other station requests get a copy of inChannelIds.
     */
    public int[] getChannelIds(boolean excludeDefaultBroadcasts) {
        if (type == TYPE_BROADCAST_SEARCH) {
            return rows.length > 0 ? inChannelIds: Helper.EMPTY_INT_ARRAY;
        } else if (type == TYPE_BROADCAST_LIST) {
            return inChannelIds;
        }
        // && binds tighter than ||, so this is (highlights, one row, done) or (exclude flag,
        // station, one row, done).
        if (type == TYPE_HIGHLIGHTS && rowCount == 1 && done == 1 || excludeDefaultBroadcasts && type == TYPE_PROGRAM_BY_STATION && rowCount == 1 && done == 1) {
            if (rows[0] == null) return Helper.EMPTY_INT_ARRAY;
            BroadcastNG[] broadcasts = rows[0].broadcasts;
            int[] result = new int[broadcasts.length];
            for (int i = 0; i < broadcasts.length; ++i) {
                result[i]= broadcasts[i].channelId;
            }
            return result;
        }
        if (type == TYPE_CURRENT_NEXT || type == TYPE_BROADCAST_GENRE || type == TYPE_BROADCAST_REPETITIONS) {
            if (rows.length <= 0) return Helper.EMPTY_INT_ARRAY;
            int[] result = new int[rows.length];
            int j = 0;
            for (int i = 0; i < rows.length; ++i) {
                // Rows with position -1, a null row or a position past the broadcasts array are
                // skipped, and the result is cut to the j entries that were filled.
                if (rowPositions[i] == -1 || rows[i] == null || rowPositions[i] >= rows[i].broadcasts.length) continue;
                result[j++] = rows[i].broadcasts[rowPositions[i]].channelId;
            }
            return Helper.resize(result, j);
        } else if (type == TYPE_PROGRAM_BY_STATION) {
            return inChannelIds.clone();
        }
        return Helper.EMPTY_INT_ARRAY;
    }

    public long[] getBroadcastIds() {
        return getBroadcastIds(false);
    }

    /**
     * List requests return the broadcastIds field itself, not a copy. With clipped set, a single
     * loaded station row gives every broadcast id in it, as a highlights row always does.
     */
    public long[] getBroadcastIds(boolean clipped) {
        if (type == TYPE_BROADCAST_LIST) {
            return broadcastIds;
        }

        if (type == TYPE_HIGHLIGHTS && rowCount == 1 && done == 1 || clipped && type == TYPE_PROGRAM_BY_STATION && rowCount == 1 && done == 1) {
            if (rows[0] == null) return Helper.EMPTY_LONG_ARRAY;
            BroadcastNG[] broadcasts = rows[0].broadcasts;
            long[] result = new long[broadcasts.length];
            for (int i = 0; i < broadcasts.length; ++i) {
                result[i]= broadcasts[i].id;
            }

            return result;
        }

        // Search and station results keep one entry per row; a row with no usable broadcast gets
        // Long.MIN_VALUE, so index i still matches row i.
        if (type == TYPE_BROADCAST_SEARCH || type == TYPE_PROGRAM_BY_STATION) {
            if (rows.length <= 0) return Helper.EMPTY_LONG_ARRAY;
            long[] result = new long[rows.length];
            for (int i = 0; i < rows.length; ++i) {
                if (rowPositions[i] < 0 || rows[i] == null || rows[i].broadcasts.length <= rowPositions[i]) {
                    result[i] = Long.MIN_VALUE;
                } else {
                    result[i] = rows[i].broadcasts[rowPositions[i]].id;
                }
            }

            return result;
        }

        // Here unusable rows are skipped instead, so the result can be shorter than rows and
        // indices no longer match rows.
        if (type == TYPE_CURRENT_NEXT || type == TYPE_BROADCAST_GENRE || type == TYPE_BROADCAST_REPETITIONS) {
            if (rows.length <= 0) return Helper.EMPTY_LONG_ARRAY;
            long[] result = new long[rows.length];
            int j = 0;
            for (int i = 0; i < rows.length; ++i) {
                if (rowPositions[i] == -1 || rows[i] == null || rowPositions[i] >= rows[i].broadcasts.length) continue;
                result[j++] = rows[i].broadcasts[rowPositions[i]].id;
            }

            return Helper.resize(result, j);
        }
        return Helper.EMPTY_LONG_ARRAY;
    }

    /**
     * Search results read each row's current broadcast with no null or range check, so every row
     * must be loaded. List requests return the times field itself; every other case gives an empty
     * array.
     */
    public int[] getTimes() {
        if (type == TYPE_BROADCAST_SEARCH) {
            if (rows.length > 0) {
                int[] result = new int[rows.length];
                for (int i = 0; i < rows.length; ++i) {
                    result[i] = rows[i].broadcasts[rowPositions[i]].time;
                }
                return result;
            }
        }
        if (type == TYPE_BROADCAST_LIST) {
            return times;
        }
        return Helper.EMPTY_INT_ARRAY;
    }

    /**
     * Reads a count written by writeIntArray and then that many ints.
     */
    public static int[] createIntArray(Parcel in) {
        return createIntArray(in, in.readInt());
    }

    /**
     * count comes from the caller, for arrays written without a length prefix.
     */
    private static int[] createIntArray(Parcel in, int count) {
        int[] result = new int[count];
        for (int i = 0; i < count; ++i) result[i] = in.readInt();
        return result;
    }

    public static void writeIntArray(Parcel dest, int[] value) {
        writeIntArray(dest, value, value.length, true);
    }

    /**
     * With ensureSize false no count is written, so the reader must learn the length some other
     * way, as the broadcast list does from its stored row count.
     */
    private static void writeIntArray(Parcel dest, int[] value, int count, boolean ensureSize) {
        if (ensureSize) {
            dest.writeInt(count);
        }
        for (int i = 0; i < count; ++i) dest.writeInt(value[i]);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The type is written first so createFromParcel can choose the reader. A type with no case
     * writes only the type, and the reader then returns null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        switch (type) {
            case TYPE_PROGRAM_BY_STATION :
                writeProgramByStationToParcel(dest);
                break;
            case TYPE_CURRENT_NEXT :
                writeCurrentNextToParcel(dest);
                break;
            case TYPE_BROADCAST_DETAIL :
                writeDetailsToParcel(dest);
                break;
            case TYPE_HIGHLIGHTS :
                writeHighlightsToParcel(dest);
                break;
            case TYPE_BROADCAST_LIST :
                writeBroadcastListToParcel(dest);
                break;
            case TYPE_BROADCAST_GENRE :
                writeProgramByGenreToParcel(dest);
                break;
            case TYPE_BROADCAST_SEARCH :
                writeProgramBySearchToParcel(dest);
                break;
            case TYPE_BROADCAST_REPETITIONS :
                writeRepetitionsToParcel(dest);
                break;
        }
    }

    public static final Creator<BroadcastDataNG> CREATOR = new Creator<BroadcastDataNG>() {
        public BroadcastDataNG[] newArray(int size) {
            return new BroadcastDataNG[size];
        }

        @Override
        public BroadcastDataNG createFromParcel(Parcel in) {
            return BroadcastDataNG.createFromParcel(in);
        }
    };

    /**
     * Each reader consumes exactly the fields its writer wrote, in the same order, and then goes
     * through an obtain factory. The result is therefore a new request with its own load, and
     * loaded rows do not cross the parcel.
     */
    public static BroadcastDataNG createFromParcel(Parcel in) {
        switch (in.readInt()) {
            case TYPE_PROGRAM_BY_STATION :
                return createProgramByStationFromParcel(in);
            case TYPE_CURRENT_NEXT :
                return createCurrentNextFromParcel(in);
            case TYPE_BROADCAST_DETAIL :
                return createDetailsFromParcel(in);
            case TYPE_HIGHLIGHTS :
                return createHighlightsFromParcel(in);
            case TYPE_BROADCAST_LIST :
                return createBroadcastListFromParcel(in);
            case TYPE_BROADCAST_GENRE :
                return createProgramByGenreFromParcel(in);
            case TYPE_BROADCAST_SEARCH :
                return createProgramBySearchFromParcel(in);
            case TYPE_BROADCAST_REPETITIONS :
                return createRepetitionsFromParcel(in);
        }
        return null;
    }

    private void writeHighlightsToParcel(Parcel dest) {
        dest.writeInt(date);
    }

    /**
     * The stored date goes back unchanged; obtainHighlights does no local-to-remote mapping.
     */
    private static BroadcastDataNG createHighlightsFromParcel(Parcel in) {
        return obtainHighlights(in.readInt());
    }

    private void writeCurrentNextToParcel(Parcel dest) {
        dest.writeInt(date);
        writeIntArray(dest, inChannelIds);
    }

    /**
     * isLocal is false because the written date was already mapped to remote time.
     */
    private static BroadcastDataNG createCurrentNextFromParcel(Parcel in) {
        return obtainCurrentNext(in.readInt(), false, createIntArray(in));
    }

    private void writeProgramByStationToParcel(Parcel dest) {
        dest.writeInt(date);
        dest.writeByte((byte) (forDate ? 1 : 0));
        writeIntArray(dest, inChannelIds);
    }

    private static BroadcastDataNG createProgramByStationFromParcel(Parcel in) {
        // Java evaluates arguments from left to right, so the date, the flag byte and the array
        // are read in the order the writer wrote them.
        return obtainProgramByStation(in.readInt(), false, in.readByte() == 1, createIntArray(in));
    }

    private void writeProgramBySearchToParcel(Parcel dest) {
        dest.writeInt(date);
        dest.writeByte((byte) (forDate ? 1 : 0));
        dest.writeString(searchTitle);
        dest.writeString(searchText);
        dest.writeString(searchPerson);
        dest.writeString(searchAll);
        writeIntArray(dest, inChannelIds);
    }

    private static BroadcastDataNG createProgramBySearchFromParcel(Parcel in) {
        // The four strings are read in writer order: title, text, person, all. A null string
        // written by writeString is read back as null.
        return obtainProgramBySearch(in.readInt(), false, in.readByte() == 1, in.readString(), in.readString(), in.readString(), in.readString(), createIntArray(in));
    }

    private void writeDetailsToParcel(Parcel dest) {
        dest.writeLong(broadcastId);
        dest.writeInt(date);
        dest.writeInt(channelId);
        dest.writeByte((byte) (needFull ? 1 : 0));
    }

    /**
     * Fields are read into locals first because the parcel order (id, time, channel) differs from
     * the argument order of obtainDetails (id, channel, time).
     */
    private static BroadcastDataNG createDetailsFromParcel(Parcel in) {
        final long broadcastId = in.readLong();
        final int time = in.readInt();
        final int channelId = in.readInt();
        final boolean needFull = in.readByte() == 1;
        return obtainDetails(broadcastId, channelId, time, needFull);

    }

    private void writeProgramByGenreToParcel(Parcel dest) {
        dest.writeInt(date);
        dest.writeByte((byte) (forDate ? 1 : 0));
        dest.writeInt(genre);
        writeIntArray(dest, inChannelIds);
    }

    private static BroadcastDataNG createProgramByGenreFromParcel(Parcel in) {
        // The genre factory runs again on the stored channels, so it may return null, for example
        // when all of them are now streaming channels.
        return obtainProgramByGenre(in.readInt(), false, in.readByte() == 1, in.readInt(), createIntArray(in));
    }

    /**
     * Layout: a remember-list byte, the count, a flag byte, the ids in the form the flag selects,
     * count times and then count channel ids with no length prefix. Days are not written; the
     * reader computes them from the times.
     */
    private void writeBroadcastListToParcel(Parcel dest) {
        if (subRememberList) {
            dest.writeByte((byte) 1);
            return;
        }

        dest.writeByte((byte) 0);

        final int count = rowCount;

        dest.writeInt(count);

        if (count <= 0) {
            return;
        }

        long[] ids = broadcastIds;
        int[] times = this.times;
        int[] channelIds = inChannelIds;
        long min = ids[0];
        long max = ids[0];
        boolean hasHighIds = false;

        // Bit 1 is set if any id has a bit in the mask range. The else-if is enough for min and
        // max because both start at ids[0], so a value above max cannot also be below min.
        for (int i = count - 1; i >= 0; --i) {
            long id = ids[i];
            if ((id & 0xFFFFFF000000L) != 0) {
                hasHighIds = true;
            }
            if (id > max) {
                max = id;
            } else if (id < min) {
                min = id;
            }
        }
        byte flag = hasHighIds ? (byte) 1 : 0;
        // Bit 2 is added only when bit 1 is set and the ids differ by less than the mask allows.
        // Example: ids 5000000000 and 5000000010 set bit 1, and their difference of 10 adds bit 2,
        // so min is written followed by int offsets 0 and 10.
        final boolean hasSameHighIds = min != max && ((max - min) & 0xFFFFFF000000L) == 0;
        if (flag != 0 && hasSameHighIds) {
            flag |= (byte) 2;
        }
        dest.writeByte(flag);

        // With neither bit set, each id is written as a 4-byte int; with only bit 1, as a full
        // long.
        if ((flag & 1) == 0) {
            for (int i = 0; i < count; ++i) {
                dest.writeInt((int) ids[i]);
            }
        } else if ((flag & 2) == 0) {
            for (int i = 0; i < count; ++i) {
                dest.writeLong(ids[i]);
            }
        } else {
            dest.writeLong(min);
            for (int i = 0; i < count; ++i) {
                dest.writeInt((int) (ids[i] - min));
            }
        }
        for (int i = 0; i < count; ++i) {
            dest.writeInt(times[i]);
        }
        writeIntArray(dest, channelIds, count, false);

    }


    /**
     * The inner block keeps subRememberList local. A remember list is rebuilt from the current
     * watch items, so the ids stored when it was written are not used.
     */
    private static BroadcastDataNG createBroadcastListFromParcel(Parcel in) {
        {
            boolean subRememberList = in.readByte() == 1;
            if (subRememberList) {
                return obtainRememberBroadcasts();
            }
        }
        final int count = in.readInt();
        // An empty or negative count gives null, matching the writer, which stops after the count
        // in that case.
        if (count <= 0) {
            return null;
        }
        BroadcastDataNG result = new BroadcastDataNG();
        result.type = TYPE_BROADCAST_LIST;

        byte flag = in.readByte();

        result.broadcastIds = new long[count];
        if ((flag & 1) == 0) {
            for (int i = 0; i < count; ++i) {
                result.broadcastIds[i] = (long) in.readInt();
            }
        } else if ((flag & 2) == 0) {
            for (int i = 0; i < count; ++i) {
                result.broadcastIds[i] = in.readLong();
            }
        } else {
            long min = in.readLong();
            for (int i = 0; i < count; ++i) {
                // Offsets are below the masked range, so they are read back as non-negative ints
                // and adding min restores each id.
                result.broadcastIds[i] = (long) in.readInt() + min;
            }
        }

        result.times = new int[count];
        result.days = new int[count];

        for (int i = 0; i < count; ++i) {
            result.times[i] = in.readInt();
            // Days are rebuilt from the times with alignRemoteDay.
            result.days[i] = BroadcastFactoryNG.alignRemoteDay(result.times[i]);
        }

        result.inChannelIds = createIntArray(in, count);

        result.rows = Helper.grow(BroadcastChannelNG.EMPTY, count);
        result.rowChannelIds = Helper.grow(Helper.EMPTY_INT_ARRAY, count);
        result.rowPositions = Helper.grow(Helper.EMPTY_INT_ARRAY, count);
        result.rowCount = count;
        // Unlike the list factories, this path sets no data request URL, but it does set alive and
        // start loading.
        result.rowsPerRequest = Integer.MAX_VALUE;

        result.alive = true;
        BroadcastFactoryNG.aInstance.loadFast(result);
        return result;
    }

    private void writeRepetitionsToParcel(Parcel dest) {
        dest.writeLong(broadcastId);
        writeIntArray(dest, inChannelIds);
    }

    /**
     * Reads the id and channels in writer order; obtainBroadcastRepetitions returns null when the
     * channel array is empty.
     */
    private static BroadcastDataNG createRepetitionsFromParcel(Parcel in) {
        return obtainBroadcastRepetitions(in.readLong(), createIntArray(in));
    }

    /**
     * AbstractSession.getInstance is called, with its result unused, before the two static URL
     * values are read. The same object is returned.
     */
    private static BroadcastDataNG addDataRequestExtras(BroadcastDataNG bd) {
        AbstractSession.getInstance();
        bd.dataRequestUrl = AbstractSession.getDataRequestUrl();
        bd.dataRequestUrlQS = AbstractSession.getDataRequestUrlQS();
        return bd;
    }
}
