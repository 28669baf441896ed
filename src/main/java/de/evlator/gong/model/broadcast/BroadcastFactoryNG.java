/*
 * Keeps one cache of broadcasts and fills BroadcastDataNG requests from it and from the network.
 * enqueue queues a data and calls next, which sends one request for the rows still missing. When
 * the BroadcastTask answers, finished runs on the main thread, stores the broadcasts in the cache
 * and in the data's pending fields, fires an update and calls next again until nothing is pending.
 * loadFast fills a data straight from the cache. Cache changes hold the instance lock, while the
 * day and mapping methods share static calendars under the class lock.
 */
package de.evlator.gong.model.broadcast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import de.evlator.gong.base.R;
import de.evlator.httpx.HttpClientJsonReaderTask;
import de.evlator.jsonx.JsonException;
import de.evlator.jsonx.JsonReader;
import de.evlator.util.Helper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the broadcasts that BroadcastDataNG requests and keeps them: per broadcast day and channel
 * the complete row of the day, or a sparse row of the broadcasts known so far, and every broadcast
 * by its id. Each request becomes a GET of the broadcast data URL with the request as JSON in the
 * data parameter; the answer is {"broadcasts":[...]} (README, broadcast data protocol). Listeners
 * are called on the main thread. Remote time is the broadcaster's time zone, local the device's.
 */
public class BroadcastFactoryNG {

    /**
     * Remote times are computed in this fixed zone, whatever the device zone is.
     */
    private static final TimeZone REMOTE_TIME_ZONE = TimeZone.getTimeZone("Europe/Berlin");

    /**
     * The only instance; the static methods and the tasks all go through it.
     */
    static final BroadcastFactoryNG aInstance = new BroadcastFactoryNG();

    /**
     * Not final, because update replaces it when the device time zone may have changed.
     */
    private static Calendar sLocalCalendar = Calendar.getInstance();
    /**
     * The getters hand out these instances as they are, so all callers share them.
     */
    private static final Calendar sRemoteCalendar = Calendar.getInstance(REMOTE_TIME_ZONE);
    private static final Calendar sRemoteCalendar2 = Calendar.getInstance(REMOTE_TIME_ZONE);
    /** Used only by the day and mapping methods below, so callers' calendars stay untouched. */
    private static Calendar sLocal = Calendar.getInstance();
    private static final Calendar sRemote = Calendar.getInstance(REMOTE_TIME_ZONE);

    /**
     * Keyed by the start of a remote broadcast day in seconds, as alignRemoteDay returns it.
     */
    final SparseArray<DayBroadcastChannelNG> aDataByDay = new SparseArray<>();
    /**
     * Holds one instance per broadcast id; known keeps the first one and updates it.
     */
    private final HashMap<Long, BroadcastNG> aById = new HashMap<>();
    /**
     * The data that are loading. enqueue skips a data already here, and next or failed removes it.
     */
    private final ArrayList<BroadcastDataNG> aQueue = new ArrayList<>();
    /**
     * Task callbacks are posted here, so finished and failed run on the main thread.
     */
    private final Handler aHandler = new Handler(Looper.getMainLooper());
    /**
     * The application context set by initialize; next needs it to build the default request URL.
     */
    private Context aContext;

    private BroadcastFactoryNG() {
    }

    public static void initialize(Context context) {
        aInstance.aContext = context.getApplicationContext();
        update();
    }

    /**
     * Takes new calendars for the current device time zone and drops the days and broadcasts that
     * ended before the remote minimum date.
     */
    public static void update() {
        // This is the lock the static synchronized day and mapping methods hold, so they never use
        // a calendar while it is being replaced.
        synchronized (BroadcastFactoryNG.class) {
            sLocalCalendar = Calendar.getInstance();
            sLocal = Calendar.getInstance();
        }
        TimeUtil.update();
        final long min = TimeUtil.getRemoteMinDate();
        // The minimum date is in milliseconds. The start of its broadcast day, in seconds, becomes
        // the eviction limit, and a value of 0 or less evicts nothing.
        if (min > 0) aInstance.evict(alignRemoteDay((int) (min / 1000L)));
    }

    public static void clearCache() {
        // Same lock as the synchronized instance methods, so storing into the cache cannot
        // interleave with the clear.
        synchronized (aInstance) {
            aInstance.aDataByDay.clear();
            aInstance.aById.clear();
        }
    }

    /**
     * Starts loading what the data still lacks. Complete data, or data already loading, is left
     * as it is.
     */
    public static void enqueue(BroadcastDataNG data) {
        // Nothing starts for null, for a data whose done count already reaches rowCount, or for
        // one already queued.
        if (data == null || data.done >= data.rowCount || aInstance.aQueue.contains(data)) return;
        data.alive = true;
        aInstance.aQueue.add(data);
        data.fireStart();
        // next may finish the data at once when no row is pending.
        aInstance.next(data);
    }

    public static void remove(BroadcastDataNG data) {
        if (data == null) return;
        aInstance.aQueue.remove(data);
        // Clearing task makes finished and failed ignore any answer of the aborted task.
        data.abort();
        data.task = null;
    }

    public static BroadcastNG findBroadcastFast(long id) {
        synchronized (aInstance) {
            // Reads only the cache, so an id not loaded yet gives null.
            return aInstance.aById.get(id);
        }
    }

    public static Calendar getLocalCalendar() {
        return sLocalCalendar;
    }

    public static Calendar getRemoteCalendar() {
        return sRemoteCalendar;
    }

    public static Calendar getRemoteCalendar2() {
        return sRemoteCalendar2;
    }

    public static TimeZone getRemoteTimeZone() {
        return REMOTE_TIME_ZONE;
    }

    /**
     * @return the local midnight starting the calendar day of time, in seconds
     */
    public static synchronized int getLocalDay(int time) {
        // The seconds are widened to long before multiplying, so the milliseconds do not overflow
        // int.
        sLocal.setTimeInMillis(time * 1000L);
        sLocal.set(Calendar.HOUR_OF_DAY, 0);
        sLocal.set(Calendar.MINUTE, 0);
        sLocal.set(Calendar.SECOND, 0);
        sLocal.set(Calendar.MILLISECOND, 0);
        return (int) (sLocal.getTimeInMillis() / 1000L);
    }

    /**
     * @return the 05:30 local time starting the broadcast day of time, in seconds
     */
    public static synchronized int alignLocalDay(int time) {
        return alignDay(sLocal, time);
    }

    /**
     * @return the 05:30 remote time starting the broadcast day of time, in seconds
     */
    public static synchronized int alignRemoteDay(int time) {
        return alignDay(sRemote, time);
    }

    /**
     * The same date and clock time in the remote time zone: 20:15 local becomes 20:15 remote.
     */
    public static synchronized int mapTimeByFieldsFromLocalToRemote(int time) {
        return mapByFields(sLocal, sRemote, time);
    }

    public static synchronized int mapTimeByFieldsFromRemoteToLocal(int time) {
        return mapByFields(sRemote, sLocal, time);
    }

    /**
     * Example: 03:00 on the 10th gives 05:30 on the 9th, while 05:30 and 23:00 on the 10th give
     * 05:30 on the 10th.
     */
    private static int alignDay(Calendar c, int time) {
        c.setTimeInMillis(time * 1000L);
        // A time before 05:30 still belongs to the broadcast day of the day before.
        if (c.get(Calendar.HOUR_OF_DAY) < 5 || c.get(Calendar.HOUR_OF_DAY) == 5 && c.get(Calendar.MINUTE) < 30) {
            // Calendar.add carries into the month and year, so 1 January goes back to 31 December.
            c.add(Calendar.DAY_OF_YEAR, -1);
        }
        c.set(Calendar.HOUR_OF_DAY, 5);
        c.set(Calendar.MINUTE, 30);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return (int) (c.getTimeInMillis() / 1000L);
    }

    private static int mapByFields(Calendar from, Calendar to, int time) {
        from.setTimeInMillis(time * 1000L);
        // Clearing first leaves the milliseconds at zero, so only whole seconds carry over.
        to.clear();
        to.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH),
                from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE), from.get(Calendar.SECOND));
        return (int) (to.getTimeInMillis() / 1000L);
    }

    /**
     * Fills in at once what the cache already holds. A row counts as done when it is complete for
     * the request; a sparse row of the day is only shown until the program of the day is loaded.
     */
    synchronized void loadFast(BroadcastDataNG data) {
        // The cached rows of the requested broadcast day, or null when that day was never loaded.
        final DayBroadcastChannelNG dbc = aDataByDay.get(data.day);
        switch (data.type) {
            case BroadcastDataNG.TYPE_PROGRAM_BY_STATION:
            case BroadcastDataNG.TYPE_CURRENT_NEXT:
            case BroadcastDataNG.TYPE_HIGHLIGHTS:
                if (dbc == null) return;
                for (int i = 0; i < data.rowCount; ++i) {
                    BroadcastChannelNG row = dbc.get(data.inChannelIds[i]);
                    // Only a complete day row counts as done; a sparse row is shown, but its
                    // channel stays pending.
                    boolean complete = row != null;
                    if (row == null && (row = dbc.aSparse.get(data.inChannelIds[i])) == null) continue;
                    final int position = position(row, data.date);
                    // A sparse row answers current/next only with the broadcast running at the time.
                    if (!complete && data.type == BroadcastDataNG.TYPE_CURRENT_NEXT) {
                        // Example: a sparse row holding 20:15-21:00 answers a request for 20:30. A
                        // request for 19:00 finds the 20:15 broadcast, which has not started yet,
                        // so the row is left empty.
                        complete = position >= 0 && row.broadcasts[position].time <= data.date;
                        if (!complete) continue;
                    }
                    data.rows[i] = row;
                    data.rowPositions[i] = position;
                    if (complete) data.done++;
                }
                return;
            case BroadcastDataNG.TYPE_BROADCAST_DETAIL:
                final BroadcastNG broadcast = aById.get(data.broadcastId);
                // On a cache miss, the data keeps a broadcast it already holds.
                if (broadcast != null) data.broadcast = broadcast;
                data.rowCount = 1;
                // Done when a broadcast is present and either a partial one is enough or it is not
                // flagged partial.
                data.done = data.broadcast != null && (!data.needFull || (data.broadcast.flags & BroadcastNG.FLAG_IS_PARTIAL) == 0) ? 1 : 0;
                return;
            case BroadcastDataNG.TYPE_BROADCAST_LIST:
                for (int i = 0; i < data.rowCount; ++i) {
                    final BroadcastNG b = aById.get(data.broadcastIds[i]);
                    // Only rows still empty are filled and counted, so calling again does not
                    // count a row twice.
                    if (data.rows[i] == null && b != null) {
                        data.rows[i] = rowOf(b);
                        data.rowPositions[i] = Arrays.asList(data.rows[i].broadcasts).indexOf(b);
                        data.done++;
                    }
                }
                return;
            case BroadcastDataNG.TYPE_BROADCAST_GENRE:
                if (dbc == null) return;
                final ArrayList<BroadcastChannelNG> rows = new ArrayList<>();
                final ArrayList<Integer> positions = new ArrayList<>();
                // The window runs from the requested time, or from the day start, to the start of
                // the next broadcast day.
                final int from = data.forDate ? data.date : data.day, to = TimeUtil.addRemoteDayAligned(data.day, 1);
                // useChannelIds[0 .. pending) holds the channels not searched yet.
                final int pending = data.rowCount - data.done;
                int k = 0;
                for (int i = 0; i < pending; ++i) {
                    final BroadcastChannelNG row = dbc.get(data.useChannelIds[i]);
                    if (row == null) {
                        // Channels without a complete row move to the front, in their order, to be
                        // requested later. For example, pending A, B, C with only B cached leaves
                        // A, C, and done grows by 1.
                        data.useChannelIds[k++] = data.useChannelIds[i];
                        continue;
                    }
                    for (int j = 0; j < row.broadcasts.length; ++j) {
                        final BroadcastNG b = row.broadcasts[j];
                        // Genre g tests bit g - 1, so genre 1 uses mask 1 and genre 3 uses mask 4.
                        // A broadcast matches when it starts before the window ends and ends after
                        // the window starts.
                        if ((b.genres & (1 << (data.genre - 1))) != 0 && b.time < to && b.timeEnd > from) {
                            rows.add(row);
                            positions.add(j);
                        }
                    }
                }
                data.done += pending - k;
                addRows(data, rows, positions);
                // Only this case fires an update itself.
                data.fireUpdate();
        }
    }

    /**
     * The first broadcast that has not ended at time, a streaming one counting as running; -1 if
     * there is none.
     */
    private static int position(BroadcastChannelNG row, int time) {
        for (int i = 0; i < row.broadcasts.length; ++i) {
            // Example: with broadcasts ending at 20:00 and 21:00, time 20:30 gives 1 and time
            // 21:00 gives -1.
            if (row.broadcasts[i].isStreamBroadcast() || row.broadcasts[i].timeEnd > time) return i;
        }
        return -1;
    }

    /**
     * The complete day row holding the broadcast, as a sparse copy, else a sparse row of its own.
     */
    private BroadcastChannelNG rowOf(BroadcastNG b) {
        final DayBroadcastChannelNG dbc = aDataByDay.get(alignRemoteDay(b.time));
        final BroadcastChannelNG row = dbc == null ? null : dbc.get(b.channelId);
        // The day row is used only when it contains this broadcast.
        if (row != null && Arrays.asList(row.broadcasts).contains(b)) return row.sparse();
        final BroadcastChannelNG result = new BroadcastChannelNG(b.channelId, true);
        result.broadcasts = new BroadcastNG[] { b };
        return result;
    }

    /**
     * Adds rows to the data's rows as pending rows, keeping all sorted by the start of the
     * broadcast each points at.
     */
    private static void addRows(BroadcastDataNG data, ArrayList<BroadcastChannelNG> rows, ArrayList<Integer> positions) {
        // The new rows go after the existing ones. An insertion sort then orders all of them,
        // swapping the three arrays together so row, position and channel id stay aligned; equal
        // start times keep their order.
        final int n = data.rows.length, count = n + rows.size();
        final BroadcastChannelNG[] r = Arrays.copyOf(data.rows, count);
        final int[] p = Arrays.copyOf(data.rowPositions, count);
        final int[] c = Arrays.copyOf(data.rowChannelIds, count);
        for (int i = n; i < count; ++i) {
            r[i] = rows.get(i - n);
            p[i] = positions.get(i - n);
            c[i] = r[i].channelId;
        }
        for (int i = 1; i < count; ++i) {
            for (int j = i; j > 0 && BroadcastNG.STARTTIME_COMPARATOR.compare(r[j - 1].broadcasts[p[j - 1]], r[j].broadcasts[p[j]]) > 0; --j) {
                final BroadcastChannelNG row = r[j]; r[j] = r[j - 1]; r[j - 1] = row;
                final int position = p[j]; p[j] = p[j - 1]; p[j - 1] = position;
                final int channelId = c[j]; c[j] = c[j - 1]; c[j - 1] = channelId;
            }
        }
        data.pendingRows = r;
        data.pendingRowPositions = p;
        data.pendingRowChannelIds = c;
    }

    private DayBroadcastChannelNG day(int day) {
        DayBroadcastChannelNG dbc = aDataByDay.get(day);
        // Creates the day's entry on first use.
        if (dbc == null) aDataByDay.put(day, dbc = new DayBroadcastChannelNG());
        return dbc;
    }

    private synchronized void evict(int minDay) {
        // Walks backwards because removeAt shifts the later entries.
        for (int i = aDataByDay.size() - 1; i >= 0; --i) {
            if (aDataByDay.keyAt(i) < minDay) aDataByDay.removeAt(i);
        }
        for (Iterator<BroadcastNG> it = aById.values().iterator(); it.hasNext(); ) {
            final BroadcastNG b = it.next();
            // A streaming broadcast is kept whatever its end time.
            if (!b.isStreamBroadcast() && b.timeEnd <= minDay) it.remove();
        }
    }

    /**
     * Sends the next request the data needs, or reports it done. Channel lists are cut to the
     * channels per request, taking the rows around the position the direction adapter asks for.
     */
    private void next(BroadcastDataNG data) {
        // These types load row by row; the others finish on their done count alone.
        int[] rows = data.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION || data.type == BroadcastDataNG.TYPE_CURRENT_NEXT
                || data.type == BroadcastDataNG.TYPE_BROADCAST_LIST ? pendingRows(data) : null;
        // Reports done when the done count reaches rowCount or no row is pending.
        if (data.done >= data.rowCount || rows != null && rows.length == 0) {
            aQueue.remove(data);
            data.fireDone();
            return;
        }
        final String url;
        try {
            final JSONObject json = new JSONObject().put("type", data.type);
            // The broadcast day window: the day's start and the start of the next day.
            final int day = data.day, nextDay = TimeUtil.addRemoteDayAligned(data.day, 1);
            switch (data.type) {
                case BroadcastDataNG.TYPE_PROGRAM_BY_STATION:
                case BroadcastDataNG.TYPE_CURRENT_NEXT:
                case BroadcastDataNG.TYPE_BROADCAST_LIST:
                    final JSONArray ids = new JSONArray();
                    for (int row : rows) {
                        // A broadcast list sends broadcast ids; the other two types send channel
                        // ids.
                        ids.put(data.type == BroadcastDataNG.TYPE_BROADCAST_LIST ? data.broadcastIds[row] : data.inChannelIds[row]);
                    }
                    if (data.type == BroadcastDataNG.TYPE_BROADCAST_LIST) {
                        json.put("ids", ids);
                    } else if (data.type == BroadcastDataNG.TYPE_CURRENT_NEXT) {
                        json.put("channels", ids).put("time", data.date);
                    } else {
                        json.put("channels", ids).put("from", day).put("to", nextDay);
                    }
                    break;
                case BroadcastDataNG.TYPE_BROADCAST_DETAIL:
                    json.put("id", data.broadcastId);
                    break;
                case BroadcastDataNG.TYPE_HIGHLIGHTS:
                    json.put("from", day).put("to", nextDay);
                    break;
                case BroadcastDataNG.TYPE_BROADCAST_GENRE:
                    // Takes the first channels still to search; with rowCount 10, done 4 and 4 per
                    // request, that is 4 channels. These channel ids become the task's rows.
                    rows = Arrays.copyOf(data.useChannelIds, Math.min(data.rowCount - data.done, rowsPerRequest(data)));
                    json.put("genre", data.genre).put("channels", toJSON(rows)).put("from", data.forDate ? data.date : day).put("to", nextDay);
                    break;
                case BroadcastDataNG.TYPE_BROADCAST_SEARCH:
                    // A search sends all channels in one request.
                    json.put("channels", toJSON(data.inChannelIds)).put("from", data.forDate ? data.date : day);
                    if (!TextUtils.isEmpty(data.searchTitle)) json.put("title", data.searchTitle);
                    if (!TextUtils.isEmpty(data.searchText)) json.put("text", data.searchText);
                    if (!TextUtils.isEmpty(data.searchPerson)) json.put("person", data.searchPerson);
                    if (!TextUtils.isEmpty(data.searchAll)) json.put("all", data.searchAll);
                    break;
                case BroadcastDataNG.TYPE_BROADCAST_REPETITIONS:
                    json.put("id", data.broadcastId).put("channels", toJSON(data.inChannelIds));
                    break;
            }
            // A data without a URL of its own uses the user_agent_url_format resource formatted
            // with "/", which needs initialize to have set aContext.
            final String base = data.dataRequestUrl != null ? data.dataRequestUrl : String.format(aContext.getString(R.string.user_agent_url_format), "/");
            // The request JSON travels as the single data query parameter.
            url = Helper.formatUrl(base, null, Helper.toMap("data", json.toString()), data.dataRequestUrlQS);
        } catch (JSONException e) {
            aQueue.remove(data);
            // A JSON error fails the data with code 0 and takes it off the queue.
            data.fireFailed(e.toString(), 0);
            return;
        }
        final BroadcastTask task = new BroadcastTask(data, url, rows);
        // Only the task stored here gets its answer processed; finished and failed ignore any
        // other.
        data.task = task;
        task.execute(3);
    }

    private static int rowsPerRequest(BroadcastDataNG data) {
        // A limit below 1 means no limit.
        return data.rowsPerRequest < 1 ? Integer.MAX_VALUE : data.rowsPerRequest;
    }

    /**
     * The rows still to load (for the program of a day, sparse rows too), at most the channels
     * per request of them.
     */
    private static int[] pendingRows(BroadcastDataNG data) {
        final int[] pending = new int[data.rowCount];
        int n = 0;
        for (int i = 0; i < data.rowCount; ++i) {
            // Empty rows are pending. For the program of a day, sparse rows are pending too, since
            // only a complete row finishes it.
            if (data.rows[i] == null || data.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION && data.rows[i].sparse) pending[n++] = i;
        }
        final int count = Math.min(n, rowsPerRequest(data));
        int start = 0;
        final int direction = data.directionAdapter == null ? 0 : data.directionAdapter.calculateLoadDirection(data);
        if (direction != IBroadcastLoadDirectionAdapter.LOAD_DIRECTION_INVALID && count < n) {
            // The position part names a row index; the flag part chooses whether the window starts
            // at that row or is centred on it.
            final int position = direction & IBroadcastLoadDirectionAdapter.LOAD_DIRECTION_POSITION_MASK;
            while (start < n && pending[start] < position) ++start;
            if ((direction & IBroadcastLoadDirectionAdapter.LOAD_DIRECTION_FLAG_MASK) == IBroadcastLoadDirectionAdapter.LOAD_DIRECTION_FLAG_EXPAND) {
                start -= count / 2;
            }
            // Example: pending rows 0-9 with 4 per request and position 6 give rows 6-9, or rows
            // 4-7 when expanding. Position 9 when expanding gives start 7, clamped to 6.
            start = Math.max(0, Math.min(start, n - count));
        }
        // Without a direction adapter or a valid direction, the first pending rows are taken.
        return Arrays.copyOfRange(pending, start, start + count);
    }

    private static JSONArray toJSON(int[] values) {
        final JSONArray result = new JSONArray();
        for (int value : values) result.put(value);
        return result;
    }

    /**
     * Takes the broadcast known under the id, brought up to date, in place of a newly read one.
     */
    private BroadcastNG known(BroadcastNG b) {
        final BroadcastNG known = aById.get(b.id);
        // The first broadcast stored under an id stays the cached one; later reads of that id go
        // through its update.
        if (known == null) {
            aById.put(b.id, b);
            return b;
        }
        return known.update(b);
    }

    private void finished(BroadcastTask task) {
        final BroadcastDataNG data = task.aData;
        // The answer of a task that was removed or replaced is ignored.
        if (data.task != task) return;
        data.task = null;
        // Held under the instance lock, so loadFast and findBroadcastFast see the cache either
        // before or after the store.
        synchronized (this) {
            store(data, task);
        }
        data.fireUpdate();
        // Requests the next rows, or reports done.
        next(data);
    }

    private void failed(BroadcastTask task, int code) {
        final BroadcastDataNG data = task.aData;
        if (data.task != task) return;
        data.task = null;
        // A failure ends the whole data, not just this request.
        aQueue.remove(data);
        data.fireFailed(task.aUrl, code);
    }

    /**
     * Puts what the task read into the cache and the data's pending fields.
     */
    private void store(BroadcastDataNG data, BroadcastTask task) {
        final BroadcastNG[] found = new BroadcastNG[task.aResult.size()];
        for (int i = 0; i < found.length; ++i) {
            final BroadcastNG b = task.aResult.get(i);
            // A detail answer is the complete broadcast.
            if (data.type == BroadcastDataNG.TYPE_BROADCAST_DETAIL) b.flags &= ~BroadcastNG.FLAG_IS_PARTIAL;
            found[i] = known(b);
        }
        // Sorted by start, so each row built below gets its broadcasts in order.
        Arrays.sort(found, BroadcastNG.STARTTIME_COMPARATOR);
        // These are copies, so the data's current rows and positions stay unchanged; the results
        // go to the pending fields.
        final BroadcastChannelNG[] rows = data.rows.clone();
        final int[] positions = data.rowPositions.clone();
        final ArrayList<BroadcastChannelNG> rowList = new ArrayList<>();
        final ArrayList<Integer> positionList = new ArrayList<>();
        switch (data.type) {
            case BroadcastDataNG.TYPE_PROGRAM_BY_STATION:
            case BroadcastDataNG.TYPE_CURRENT_NEXT:
                final DayBroadcastChannelNG dbc = day(data.day);
                for (int i : task.aRows) {
                    final int channelId = data.inChannelIds[i];
                    final ArrayList<BroadcastNG> list = new ArrayList<>();
                    // Picks the broadcasts of this row's channel out of the answer.
                    for (BroadcastNG b : found) if (b.channelId == channelId) list.add(b);
                    // Broadcasts of a channel follow each other in both answers.
                    for (int j = 1; j < list.size(); ++j) list.get(j - 1).setAfter(list.get(j));
                    // A current/next answer makes a sparse row; a program answer makes a complete
                    // one.
                    final BroadcastChannelNG row = new BroadcastChannelNG(channelId, data.type == BroadcastDataNG.TYPE_CURRENT_NEXT);
                    if (row.sparse) {
                        final BroadcastChannelNG old = dbc.aSparse.get(channelId);
                        // Broadcasts of the earlier sparse row that this answer lacks are kept,
                        // then all are sorted by start.
                        if (old != null) for (BroadcastNG b : old.broadcasts) if (!list.contains(b)) list.add(b);
                        Collections.sort(list, BroadcastNG.STARTTIME_COMPARATOR);
                        dbc.aSparse.put(channelId, row);
                    } else {
                        dbc.aChannels.put(channelId, row);
                        // A complete row replaces any sparse row of the channel.
                        dbc.aSparse.remove(channelId);
                    }
                    row.broadcasts = list.toArray(BroadcastNG.EMPTY);
                    rows[i] = row;
                    positions[i] = position(row, data.date);
                }
                // Each requested row counts as done, even one with no broadcasts.
                data.pendingDone = data.done + task.aRows.length;
                break;
            case BroadcastDataNG.TYPE_BROADCAST_DETAIL:
                // With an empty answer, the data keeps the broadcast it had and still counts as
                // done.
                if (found.length > 0) data.broadcast = found[0];
                data.pendingDone = 1;
                break;
            case BroadcastDataNG.TYPE_HIGHLIGHTS:
                final BroadcastChannelNG highlights = new BroadcastChannelNG(BroadcastDataNG.HIGHLIGHTS_CHANNEL, false);
                highlights.broadcasts = found;
                // The highlights are cached as a row of the day under the highlights channel id,
                // and shown as the data's first row.
                day(data.day).aChannels.put(BroadcastDataNG.HIGHLIGHTS_CHANNEL, highlights);
                rows[0] = highlights;
                positions[0] = position(highlights, data.date);
                data.pendingDone = 1;
                break;
            case BroadcastDataNG.TYPE_BROADCAST_LIST:
                for (int i : task.aRows) {
                    BroadcastNG broadcast = null;
                    // Searches the whole answer, so the last broadcast with the id wins.
                    for (BroadcastNG b : found) if (b.id == data.broadcastIds[i]) broadcast = b;
                    if (broadcast != null) {
                        rows[i] = rowOf(broadcast);
                        positions[i] = Arrays.asList(rows[i].broadcasts).indexOf(broadcast);
                    } else {
                        // An unknown broadcast keeps its channel and shows no broadcast.
                        rows[i] = new BroadcastChannelNG(data.inChannelIds[i], true);
                        positions[i] = 0;
                    }
                }
                data.pendingDone = data.done + task.aRows.length;
                break;
            case BroadcastDataNG.TYPE_BROADCAST_GENRE:
                for (BroadcastNG b : found) {
                    rowList.add(rowOf(b));
                    // Each match gets its own row, pointing at the matching broadcast.
                    positionList.add(Arrays.asList(rowList.get(rowList.size() - 1).broadcasts).indexOf(b));
                }
                final int loaded = task.aRows.length;
                // Shifts the channels not searched yet to the front. For example, 6 pending with 4
                // loaded moves the last 2 to indexes 0 and 1.
                System.arraycopy(data.useChannelIds, loaded, data.useChannelIds, 0, data.rowCount - data.done - loaded);
                addRows(data, rowList, positionList);
                data.pendingDone = data.done + loaded;
                // addRows has already set the pending rows, so the end of the method is skipped.
                return;
            case BroadcastDataNG.TYPE_BROADCAST_SEARCH:
            case BroadcastDataNG.TYPE_BROADCAST_REPETITIONS:
                final int[] channelIds = new int[found.length];
                final int[] rowPositions = new int[found.length];
                final BroadcastChannelNG[] results = new BroadcastChannelNG[found.length];
                // Each result becomes its own row, in start order.
                for (int i = 0; i < found.length; ++i) {
                    results[i] = rowOf(found[i]);
                    rowPositions[i] = Arrays.asList(results[i].broadcasts).indexOf(found[i]);
                    channelIds[i] = found[i].channelId;
                }
                data.pendingRowChannelIds = channelIds;
                data.pendingRowPositions = rowPositions;
                data.pendingRows = results;
                if (data.type == BroadcastDataNG.TYPE_BROADCAST_SEARCH) {
                    data.pendingInChannelIds = channelIds;
                    // A search answer replaces the data's channels and row count with the results
                    // found.
                    data.pendingRowCount = data.pendingDone = found.length;
                } else {
                    // Repetitions count as one finished request.
                    data.pendingDone = 1;
                }
                return;
        }
        data.pendingRows = rows;
        data.pendingRowPositions = positions;
    }

    /**
     * The rows of one broadcast day: the complete row of each channel whose program of the day is
     * loaded, and a sparse row of the broadcasts known so far for the others.
     */
    static class DayBroadcastChannelNG {

        /**
         * Complete rows, by channel id.
         */
        final SparseArray<BroadcastChannelNG> aChannels = new SparseArray<>();

        /**
         * Sparse rows by channel id, dropped once the channel's complete row is stored.
         */
        final SparseArray<BroadcastChannelNG> aSparse = new SparseArray<>();

        /**
         * Returns complete rows only; sparse rows are read from aSparse.
         */
        BroadcastChannelNG get(int channelId) {
            return aChannels.get(channelId);
        }
    }

    /**
     * One request of a BroadcastDataNG; its answer is handed to the factory on the main thread.
     */
    private static class BroadcastTask extends HttpClientJsonReaderTask {

        final BroadcastDataNG aData;
        final String aUrl;
        /** The rows (or, for a genre, the channels) requested. */
        final int[] aRows;
        final ArrayList<BroadcastNG> aResult = new ArrayList<>();

        BroadcastTask(BroadcastDataNG data, String url, int[] rows) {
            super(true);
            aData = data;
            aUrl = url;
            aRows = rows;
        }

        @Override
        public URL getUrl() throws MalformedURLException {
            return new URL(aUrl);
        }

        @Override
        protected void onProcess(JsonReader reader) throws IOException, JsonException {
            // Reads only the broadcasts array and skips every other key; broadcasts that read
            // returns as null are dropped.
            reader.beginObject();
            while (reader.hasNext()) {
                if ("broadcasts".equals(reader.nextName())) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        final BroadcastNG b = BroadcastNG.read(reader);
                        if (b != null) aResult.add(b);
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }

        @Override
        protected void onFinish() {
            // Posted to the main handler, so the store runs on the main thread.
            aInstance.aHandler.post(() -> aInstance.finished(this));
        }

        @Override
        protected void onFailure(int errorCode, int suggestionCode, Throwable exception) {
            // Uses the last HTTP response code when there was one, otherwise the task's error
            // code.
            final int code = getLastResponseCode() > 0 ? getLastResponseCode() : errorCode;
            aInstance.aHandler.post(() -> aInstance.failed(this, code));
        }
    }
}
