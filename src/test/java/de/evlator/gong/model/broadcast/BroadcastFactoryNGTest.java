/*
 * Loads broadcast data through BroadcastFactoryNG's queue and checks ids, sparse versus full rows,
 * cache reuse and listener calls. It also checks time mapping and day alignment across a clock
 * change. The backend runs for the whole class, and the cache is cleared before each test, so
 * every test starts cold unless it fills the cache itself. load registers an Events listener,
 * enqueues the data and pumps the main looper until the data is done or has failed, checking that
 * every callback ran on the main thread. A cache hit shows as a done count already set when obtain
 * returns.
 */
package de.evlator.gong.model.broadcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/**
 * Loads broadcasts from the stand-in backend (its data file: day 0 is the current broadcast day, an
 * occurrence's id is the entry's id * 10 + day + 1) through the app as it starts in Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastFactoryNGTest {

    /**
     * Used only to place 21:45 on today's broadcast day in the search test.
     */
    private static final TimeZone BERLIN = TimeZone.getTimeZone("Europe/Berlin");

    /**
     * Seconds since the epoch, fixed for each test instance.
     */
    private final int now = (int) (System.currentTimeMillis() / 1000L);
    /**
     * The start of the current broadcast day, as used for the day-0 data.
     */
    private final int today = BroadcastFactoryNG.alignRemoteDay(now);

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        Backend.stop();
    }

    @Before
    public void emptyCache() {
        // Without this, a test could pass on rows cached by an earlier test.
        BroadcastFactoryNG.clearCache();
    }

    @Test
    public void loadsTheProgramOfADayAndAnswersTheDayAgainFromTheCache() {
        final BroadcastDataNG data = BroadcastDataNG.obtainProgramByStation(today, false, false, 1);
        // Exactly one update arrives between start and done.
        assertEquals("start update done", load(data).log());
        // Ids follow entry * 10 + 1 for day 0, so 10121 is entry 1012; the expected order is the
        // row's order, not numeric order.
        assertArrayEquals(new long[] { 10011, 10021, 10031, 10041, 10051, 10061, 10071, 10121, 10081, 10091, 10101, 10181 }, ids(data.rows[0]));
        assertFalse(data.rows[0].sparse);
        // afterId links a broadcast to the next one, so the first broadcast's afterId is the
        // second's id.
        assertEquals(10021, data.rows[0].broadcasts[0].afterId);
        final BroadcastChannelNG row = data.rows[0];
        // Weakening and strengthening must give back the same row object, not a reloaded one.
        data.weaken();
        data.strengthen();
        assertSame(row, data.rows[0]);

        // An hour into the same day is served from the cache: done is already 1 without a load.
        final BroadcastDataNG again = BroadcastDataNG.obtainProgramByStation(today + 3600, false, false, 1);
        assertEquals(1, again.done);
        assertSame(data.rows[0], again.rows[0]);
        // Current-next for the cached channel is answered from the full row, and rowPositions
        // points at the running broadcast.
        final BroadcastDataNG current = BroadcastDataNG.obtainCurrentNext(now, false, new int[] { 1 });
        assertEquals(1, current.done);
        assertRunning(current.rows[0].broadcasts[current.rowPositions[0]]);
    }

    @Test
    public void loadsTheCurrentAndTheNextBroadcastOfEachChannel() {
        final BroadcastDataNG data = BroadcastDataNG.obtainCurrentNext(now, false, new int[] { 1, 2 });
        load(data);
        assertEquals(2, data.done);
        for (int i = 0; i < 2; ++i) {
            final BroadcastChannelNG row = data.rows[i];
            // With the cache empty, each row is sparse and holds just the current and the next
            // broadcast.
            assertTrue(row.sparse);
            assertEquals(i + 1, row.channelId);
            assertEquals(2, row.broadcasts.length);
            assertEquals(0, data.rowPositions[i]);
            assertRunning(row.broadcasts[0]);
            assertEquals(row.broadcasts[1].id, row.broadcasts[0].afterId);
        }
    }

    @Test
    public void loadsCompleteDetailsOnceAndTheListOfTheirRepeatsAndEpisodes() {
        final BroadcastDataNG data = BroadcastDataNG.obtainDetails(10121, 1, -1, true);
        load(data);
        assertEquals("Tödliche Ernte", data.broadcast.episodeTitle);
        // Loading the complete details clears the partial flag.
        assertEquals(0, data.broadcast.flags & BroadcastNG.FLAG_IS_PARTIAL);
        // The loaded details are also registered for the fast lookup by id.
        assertSame(data.broadcast, BroadcastFactoryNG.findBroadcastFast(10121));
        // Asking for the same details again is answered from the cache.
        assertEquals(1, BroadcastDataNG.obtainDetails(10121, 1, -1, true).done);

        // the repeat (day 5) first, then the next episode (day 2)
        final BroadcastDataNG list = BroadcastDataNG.obtainDetails(data.broadcast.getAllSubBroadcasts());
        assertArrayEquals(new long[] { 10176, 10143 }, list.broadcastIds);
        load(list);
        assertEquals(2, list.done);
        for (int i = 0; i < 2; ++i) {
            // The broadcast at each row's position is the requested id, in request order.
            assertEquals(list.broadcastIds[i], list.rows[i].broadcasts[list.rowPositions[i]].id);
        }
        assertEquals("Falsches Spiel", list.rows[1].broadcasts[list.rowPositions[1]].episodeTitle);
        assertEquals(2, BroadcastDataNG.obtainDetails(data.broadcast.getAllSubBroadcasts()).done);
    }

    @Test
    public void loadsTheHighlightsOfADay() {
        final BroadcastDataNG data = BroadcastDataNG.obtainHighlights(now);
        load(data);
        // Sorted before comparing, because the order is not part of the check.
        assertArrayEquals(new long[] { 10121, 20121, 30121, 40221 }, sorted(data.getBroadcastIds()));
        assertArrayEquals(new int[] { 1, 2, 3, 4 }, data.getChannelIds(false));
        assertEquals(1, BroadcastDataNG.obtainHighlights(now).done);
    }

    @Test
    public void loadsAGenreAndTakesItFromTheCachedProgramOfTheDay() {
        // Genre 3 across channels 1 and 2 yields one match per channel.
        final BroadcastDataNG data = BroadcastDataNG.obtainProgramByGenre(today, false, false, 3, new int[] { 1, 2 });
        load(data);
        assertArrayEquals(new long[] { 10041, 20051 }, sorted(data.getBroadcastIds()));
        assertEquals(2, data.done);

        // With both channels' full days cached, the same genre query is answered from them, so its
        // rows are the full ones and not sparse.
        load(BroadcastDataNG.obtainProgramByStation(today, false, false, 1, 2));
        final BroadcastDataNG cached = BroadcastDataNG.obtainProgramByGenre(today, false, false, 3, new int[] { 1, 2 });
        assertEquals(2, cached.done);
        assertArrayEquals(new long[] { 10041, 20051 }, sorted(cached.getBroadcastIds()));
        assertFalse(cached.rows[0].sparse);
    }

    @Test
    public void searchesEveryWordFromTheTimeOn() {
        // Matching ignores case, since the words are given in mixed case.
        final BroadcastDataNG data = BroadcastDataNG.obtainProgramBySearch(now, false, true, null, null, null, "lenz KOMMISSARIN", 1, 2, 3, 4);
        load(data);
        final Calendar c = Calendar.getInstance(BERLIN);
        c.setTimeInMillis(today * 1000L);
        c.set(Calendar.HOUR_OF_DAY, 21);
        c.set(Calendar.MINUTE, 45);
        // 10121 airs at 21:45 Berlin time today, so once that time has passed the search no longer
        // finds it; at 22:00, for example, only 10143 and 10176 remain.
        final long[] expected = c.getTimeInMillis() / 1000L > now ? new long[] { 10121, 10143, 10176 } : new long[] { 10143, 10176 };
        assertArrayEquals(expected, data.getBroadcastIds());
        assertEquals(expected.length, data.rowCount);
        assertEquals(expected.length, data.done);
    }

    @Test
    public void loadsTheRepetitionsOfABroadcast() {
        final BroadcastDataNG data = BroadcastDataNG.obtainBroadcastRepetitions(10110, 1, 2, 3, 4);
        load(data);
        assertArrayEquals(new long[] { 10165 }, data.getBroadcastIds());
        assertEquals("Der lange Sommer", data.rows[0].broadcasts[data.rowPositions[0]].title);
    }

    @Test
    public void reportsAFailedLoad() {
        // the backend knows no broadcast 1 and refuses the request
        final BroadcastDataNG data = BroadcastDataNG.obtainBroadcastRepetitions(1, 1);
        final Events events = load(data);
        assertEquals("start failed", events.log());
        // The HTTP status from the refused request reaches the listener's failed call.
        assertEquals(400, events.code);
        // After a failure the data no longer reports itself as loading.
        assertFalse(data.isLoading());
    }

    /**
     * 20:15 on the device is 20:15 at the broadcaster; Berlin goes to summer time on 2024-03-31,
     * UTC does not, so the same fields lie an hour apart on the two days.
     */
    @Test
    public void mapsTimesByFieldsAcrossADstChange() {
        // Saved so the finally block can restore it for later tests.
        final TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            // update is called after every zone change so the factory takes the new default zone.
            BroadcastFactoryNG.update();
            // Before the change Berlin is UTC+1, so local fields of 20:15 map to 19:15 UTC; after
            // it Berlin is UTC+2, which gives 18:15.
            assertEquals(utc(2024, 3, 30, 19, 15), BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(utc(2024, 3, 30, 20, 15)));
            assertEquals(utc(2024, 3, 31, 18, 15), BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(utc(2024, 3, 31, 20, 15)));
            assertEquals(utc(2024, 3, 31, 20, 15), BroadcastFactoryNG.mapTimeByFieldsFromRemoteToLocal(utc(2024, 3, 31, 18, 15)));
            // In autumn Berlin is back at UTC+1, so 19:15 UTC reads as 20:15 in local fields.
            assertEquals(utc(2024, 10, 27, 20, 15), BroadcastFactoryNG.mapTimeByFieldsFromRemoteToLocal(utc(2024, 10, 27, 19, 15)));
        } finally {
            TimeZone.setDefault(zone);
            BroadcastFactoryNG.update();
        }
    }

    /**
     * A broadcast day starts at 05:30; what comes before belongs to the day before, also in the
     * night of the change to summer time.
     */
    @Test
    public void alignsBroadcastDaysAcrossADstChange() {
        final TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
            BroadcastFactoryNG.update();
            // 01:00 UTC is 02:00 in Berlin, before 05:30, so the time belongs to the previous day,
            // whose 05:30 Berlin was 04:30 UTC.
            assertEquals(utc(2024, 3, 30, 4, 30), BroadcastFactoryNG.alignRemoteDay(utc(2024, 3, 31, 1, 0)));
            // 03:30 UTC is 05:30 in Berlin summer time, exactly the start of the day, so it maps
            // to itself.
            assertEquals(utc(2024, 3, 31, 3, 30), BroadcastFactoryNG.alignRemoteDay(utc(2024, 3, 31, 3, 30)));
            // alignLocalDay uses the default zone, UTC here, so 01:00 falls before 05:30 and gives
            // the previous day's 05:30.
            assertEquals(utc(2024, 3, 30, 5, 30), BroadcastFactoryNG.alignLocalDay(utc(2024, 3, 31, 1, 0)));
            // getLocalDay returns local midnight, so any time on the 31st gives 00:00 of that day.
            assertEquals(utc(2024, 3, 31, 0, 0), BroadcastFactoryNG.getLocalDay(utc(2024, 3, 31, 23, 59)));
        } finally {
            TimeZone.setDefault(zone);
            BroadcastFactoryNG.update();
        }
    }

    /**
     * Month is 1-based here and 0-based in Calendar, hence month - 1; clear() zeroes the seconds
     * and milliseconds.
     */
    private static int utc(int year, int month, int day, int hour, int minute) {
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return (int) (c.getTimeInMillis() / 1000L);
    }

    private void assertRunning(BroadcastNG broadcast) {
        // The start is inclusive and the end exclusive.
        assertTrue(broadcast.time <= now && now < broadcast.timeEnd);
    }

    private static long[] ids(BroadcastChannelNG row) {
        final long[] ids = new long[row.broadcasts.length];
        for (int i = 0; i < ids.length; ++i) ids[i] = row.broadcasts[i].id;
        return ids;
    }

    private static long[] sorted(long[] ids) {
        // The given array is left as it was; only the copy is sorted.
        final long[] result = ids.clone();
        java.util.Arrays.sort(result);
        return result;
    }

    /**
     * Enqueues the data and runs the main looper until it is done or failed.
     */
    private static Events load(BroadcastDataNG data) {
        final Events events = new Events();
        // The listener is added before enqueueing, so the start call cannot be missed.
        data.addListener(events);
        BroadcastFactoryNG.enqueue(data);
        final long until = System.currentTimeMillis() + 20000L;
        // Polls every 5 ms for up to 20 seconds and idles the main looper each time, where the
        // listener calls are delivered.
        while (!events.ended && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt fails the test.
                throw new AssertionError(e);
            }
        }
        // The log in the message shows which calls did arrive.
        assertTrue("not ended: " + events.log(), events.ended);
        assertTrue("listener called off the main thread", events.onMainThread);
        return events;
    }

    private static final class Events implements IBroadcastDataNGListener {

        final ArrayList<String> calls = new ArrayList<>();
        boolean ended;
        /**
         * Starts true and is and-ed with every call's check, so a single off-thread call keeps it
         * false.
         */
        boolean onMainThread = true;
        int code;

        String log() {
            return String.join(" ", calls);
        }

        private void call(String name) {
            calls.add(name);
            onMainThread &= Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void onBroadcastDataStart(BroadcastDataNG data) {
            call("start");
        }

        @Override
        public void onBroadcastDataUpdate(BroadcastDataNG data) {
            call("update");
        }

        @Override
        public void onBroadcastDataDone(BroadcastDataNG data) {
            call("done");
            // Both done and failed set ended, which stops the polling in load.
            ended = true;
        }

        @Override
        public void onBroadcastDataFailed(BroadcastDataNG data, String tag, int code) {
            call("failed");
            this.code = code;
            ended = true;
        }
    }
}
