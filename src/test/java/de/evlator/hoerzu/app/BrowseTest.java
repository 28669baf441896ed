/*
 * End-to-end tests of browsing the programme, with the app driven by AppHost against a local
 * backend on port 8765. Each test starts the backend, launches the app and waits until the
 * programme shows rows. It then clicks tags, menu entries or dialog cells and expects the list's
 * rows to match titles fetched from the same backend for the same time, genre or search words.
 * rowTitles reads the rows from their drawn TitleViews, and titles and running build the expected
 * lists from JSON requests. screen is reassigned by the waits, so later steps act on the activity
 * that came to the front.
 */
package de.evlator.hoerzu.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.EditChannelGroup;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.ui.util.ViewUtil;
import de.lorvanix.base.ui.BroadcastItemView;
import de.lorvanix.base.ui.TitleView;
import de.lorvanix.hoerzu.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Browsing from the app's start: the programme by time and channel group, by genre, the highlights and the quick
 * search. What the screen shows is checked against the backend's answer for the same time, genre or words.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	/**
	 * Broadcast days start at DAY_START in this zone, whatever the machine's default zone that at
	 * uses.
	 */
	private static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");
	private static final LocalTime DAY_START = LocalTime.of(5, 30);
	private AppHost host;
	private Activity screen;

	@Before
	public void start() throws Exception {
		backend.Backend.start();
		host = new AppHost();
		host.launch();
		// Ready means the programme activity shows at least one drawn row. The minute allows for
		// the app's first start.
		screen = host.runUntil(a -> a instanceof ProgramActivity && !rowTitles(a).isEmpty(), 60000);
	}

	@After
	public void stopBackend() {
		// Stops the backend after each test, so every test starts its own.
		backend.Backend.stop();
	}

	@Test
	public void programmeByTimeShowsWhatRunsNowAt2015At2200AndAtAPickedDateAndTime() throws Exception {
		// Expects one row per channel 1 to 4, each the title running now on that channel, in
		// channel order.
		shows(running(now(), 1, 2, 3, 4));
		click("PrimeTime");
		shows(running(at(0, 20, 15), 1, 2, 3, 4));
		click("NightTime");
		shows(running(at(0, 22, 0), 1, 2, 3, 4));

		click("OtherDateTime");
		host.runUntil(a -> ShadowDialog.getLatestDialog() != null, 5000);
		final View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		picker.findViewById(de.lorvanix.base.R.id.date_next).performClick();
		((ViewGroup) ((ViewGroup) picker.findViewById(de.lorvanix.base.R.id.hour)).getChildAt(0)).getChildAt(21).performClick();
		picker.findViewById(de.lorvanix.base.R.id.submit).performClick();
		shows(running(at(1, 21, 0), 1, 2, 3, 4));
		// The date label must name the next day after the pick.
		assertTrue(AppHost.visibleTexts(screen).contains("Morgen"));
	}

	@Test
	public void channelGroupNarrowsTheListAndOneWithoutChannelsFallsBackToAllChannels() throws Exception {
		final AbstractSession session = AbstractSession.getInstance();
		// Two user groups: one holding only channel 3, and one left without channels.
		final EditChannelGroup regional = session.newEditUserChannelGroup();
		regional.setChannels(new int[] {3});
		final EditChannelGroup empty = session.newEditUserChannelGroup();
		// Committed before use, so both groups are among the session's user groups when the
		// activity is told to switch.
		session.commitEditUserChannelGroups();

		((ProgramActivity) screen).onChannelGroupSelected(regional.getSource());
		shows(running(now(), 3));
		((ProgramActivity) screen).onChannelGroupSelected(ChannelGroup.findItem(empty.getId(), session.getUserChannelGroups()));
		shows(running(now(), 1, 2, 3, 4));
	}

	@Test
	public void genrePickerListsTheGenresBroadcastsOfTheDayFromNowAndBackLeavesTheGenre() throws Exception {
		menu(KlackViewEnum.genres);
		final View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		final ViewGroup genres = picker.findViewById(R.id.genre_list);
		for (int i = 0; i < genres.getChildCount(); i++) {
			if ("Shows".contentEquals(((TextView) genres.getChildAt(i)).getText())) genres.getChildAt(i).performClick();
		}
		// Taken at submit, so the expected request uses the same start as the app's genre search.
		final int from = now();
		picker.findViewById(de.lorvanix.base.R.id.submit).performClick();

		// The same genre over all four channels, from now to the start of the next broadcast day.
		final List<String> expected = titles("{type:6,genre:4,channels:[1,2,3,4],from:" + from + ",to:" + nextDayStart(from) + "}");
		// An empty answer means the app shows its no-result panel instead of rows.
		if (expected.isEmpty()) {
			host.runUntil(a -> a.findViewById(R.id.subframe_no_result).isShown(), 20000);
		} else {
			shows(expected);
		}
		// In tree order, the menu and back buttons' texts come first, then the picked genre's
		// name.
		assertTrue(AppHost.visibleTexts(screen).startsWith("Menü\nZurück\nShows\n"));

		// back leaves the genre for the whole programme at the picked time
		screen.findViewById(de.lorvanix.base.R.id.navigation_button_back).performClick();
		// The picked time is kept: expected is what ran at from on each channel.
		shows(running(from, 1, 2, 3, 4));
	}

	@Test
	public void highlightsShowTheTipsOfTodayAndTomorrowAndBackReturnsToTheProgramme() throws Exception {
		menu(KlackViewEnum.highlights);
		screen = host.runUntil(a -> a instanceof HighlightsActivity, 20000);
		// Today's highlights span 05:30 in Berlin to the next day's 05:30.
		shows(titles("{type:4,from:" + dayStart(0) + ",to:" + dayStart(1) + "}"));
		click("Tomorrow");
		shows(titles("{type:4,from:" + dayStart(1) + ",to:" + dayStart(2) + "}"));

		// back to the programme, whose list the stop detached
		screen.findViewById(de.lorvanix.base.R.id.navigation_button_back).performClick();
		screen = host.runUntil(a -> a instanceof ProgramActivity, 5000);
		// The programme's rows must show again after its restart, at the time of now.
		shows(running(now(), 1, 2, 3, 4));
	}

	@Test
	public void quickSearchRefusesOneCharacterAndListsTheMatchesOfMore() throws Exception {
		screen.findViewById(de.lorvanix.base.R.id.button_menu).performClick();
		final EditText field = screen.findViewById(R.id.quicksearch);
		// One letter with spaces and an asterisk must still count as one character and be refused.
		field.setText(" k* ");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Suchfeld muss mindestens zwei Zeichen beinhalten.", ShadowToast.getTextOfLatestToast());
		// Running a second with an always-true condition checks that the same activity is still on
		// top, so no search screen started.
		assertEquals(screen, host.runUntil(a -> true, 1000));

		quickSearch("kommissarin");
		final List<String> expected = titles("{type:7,channels:[1,2,3,4],from:" + now() + ",all:kommissarin}");
		// At least two matches, so the check covers more than a single row.
		assertTrue(expected.size() > 1);
		shows(expected);
	}

	@Test
	public void searchResultsFollowTheirChannelGroupWhenItLosesAChannel() throws Exception {
		screen.findViewById(de.lorvanix.base.R.id.button_menu).performClick();
		quickSearch("kommissar");
		shows(titles("{type:7,channels:[1,2,3,4],from:" + now() + ",all:kommissar}"));

		// while a result's details show, the group loses channel 3; back on the results, they are the group's new ones
		ViewUtil.findViewsByClass(screen.findViewById(R.id.recyclerView), BroadcastItemView.class).iterator().next().performClick();
		final Activity details = host.runUntil(a -> a instanceof ProgramDetailActivity, 20000);
		// The group change is committed while the details are on top, so the results screen is
		// covered when it happens.
		AbstractSession.getInstance().removeEditUserChannelGroupsChannel(3);
		AbstractSession.getInstance().commitEditUserChannelGroups();
		details.onBackPressed();
		// Expected is the same search over the remaining channels 1, 2 and 4.
		shows(titles("{type:7,channels:[1,2,4],from:" + now() + ",all:kommissar}"));
	}

	/** Searches the term from the drawer's quick search field and runs until its results show. */
	private void quickSearch(String term) throws InterruptedException {
		final EditText field = screen.findViewById(R.id.quicksearch);
		field.setText(term);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		screen = host.runUntil(a -> a instanceof SearchResultActivity, 20000);
	}

	private void click(String tag) {
		// findViewWithTag returns the first match in tree order; a missing tag ends in a
		// NullPointerException on the click.
		screen.getWindow().getDecorView().findViewWithTag(tag).performClick();
	}

	/** Opens the drawer and clicks its item, as the user does. */
	private void menu(KlackViewEnum item) {
		screen.findViewById(de.lorvanix.base.R.id.button_menu).performClick();
		// The drawer entry is matched by the enum item stored under klackViewTag, not by its text.
		ViewUtil.findViewByTag(screen.findViewById(R.id.navigation), de.lorvanix.base.R.id.klackViewTag, item).performClick();
	}

	/** Runs the app until the list's rows show the first of the titles (all of them, or a screenful of three). */
	private void shows(List<String> titles) throws InterruptedException {
		try {
			screen = host.runUntil(a -> {
				final List<String> rows = rowTitles(a);
				// Accepts a prefix of the expected titles, at least min(n, 3) rows and at most n.
				// With 10 expected titles, 3 to 10 rows matching the first ones in order pass;
				// with 2 expected, exactly those 2.
				return rows.size() >= Math.min(titles.size(), 3) && rows.size() <= titles.size() && rows.equals(titles.subList(0, rows.size()));
			}, 20000);
		} catch (AssertionError e) {
			// Reports both lists, so the failure shows how the screen differed when the wait ran
			// out.
			throw new AssertionError("expected " + titles + ", the rows show " + rowTitles(host.current()));
		}
	}

	/**
	 * The title that each row of the list shows first, once drawn; left of it, the channel column covers the
	 * broadcast before.
	 */
	private static List<String> rowTitles(Activity a) {
		final View root = a.getWindow().getDecorView();
		// The draw into a throwaway bitmap is only for its effect on the views; the bitmap is
		// dropped.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		final RecyclerView list = a.findViewById(R.id.recyclerView);
		final List<String> result = new ArrayList<>();
		// A missing or hidden list gives an empty result, which the waits treat as not ready yet.
		for (int i = 0; list != null && list.isShown() && i < list.getChildCount(); i++) {
			TitleView first = null;
			int firstX = Integer.MAX_VALUE;
			for (TitleView title : ViewUtil.findViewsByClass(list.getChildAt(i), TitleView.class)) {
				final int[] at = new int[2];
				title.getLocationInWindow(at);
				// Keeps the leftmost shown title with x at 0 or more. Titles at x -120, 80 and 400
				// give the one at 80; the one at -120 is the broadcast before, partly under the
				// channel column.
				if (title.isShown() && at[0] >= 0 && at[0] < firstX) {
					first = title;
					firstX = at[0];
				}
			}
			if (first != null) result.add(AppHost.titleOf(first));
		}
		return result;
	}

	private static int now() {
		final int now = (int) (System.currentTimeMillis() / 1000);
		// Rounds down to the whole minute, so 1000 seconds become 960.
		return now - now % 60;
	}

	/** The local date days from today at that local time, in epoch seconds. */
	private static int at(int days, int hour, int minute) {
		// In the machine's default zone: at(0, 20, 15) is 20:15 today, local time.
		return (int) LocalDate.now().plusDays(days).atTime(hour, minute).atZone(ZoneId.systemDefault()).toEpochSecond();
	}

	/** The start (05:30 in the broadcaster's zone) of the broadcast day on the local date days from today. */
	private static int dayStart(int days) {
		return (int) ZonedDateTime.of(LocalDate.now().plusDays(days), DAY_START, BERLIN).toEpochSecond();
	}

	/** The start of the broadcast day after the one the time is in. */
	private static int nextDayStart(int time) {
		final ZonedDateTime t = Instant.ofEpochSecond(time).atZone(BERLIN);
		final ZonedDateTime start = t.toLocalDate().atTime(DAY_START).atZone(BERLIN);
		// At 03:00 the result is 05:30 the same day, and at 06:00 it is 05:30 the next day.
		// Exactly 05:30 also moves to the next day, because isAfter is false then.
		return (int) (start.isAfter(t) ? start : start.plusDays(1)).toEpochSecond();
	}

	/** The titles of what runs at the time on each of the channels, by the backend. */
	private static List<String> running(int time, int... channels) throws Exception {
		final List<String> result = new ArrayList<>();
		for (int channel : channels) {
			// Takes the first broadcast of each single-channel answer; an empty answer throws
			// IndexOutOfBoundsException and fails the test.
			result.add(titles("{type:2,channels:[" + channel + "],time:" + time + "}").get(0));
		}
		return result;
	}

	/** The backend's answer to a broadcast request (README, broadcast data protocol). */
	static JSONArray broadcasts(String request) throws Exception {
		// The request goes URL-encoded in the data parameter to the local backend.
		final URL url = new URL("http://localhost:8765/?data=" + URLEncoder.encode(request, "UTF-8"));
		return new JSONObject(new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("broadcasts");
	}

	/** The titles of the backend's answer to a broadcast request. */
	private static List<String> titles(String request) throws Exception {
		final JSONArray broadcasts = broadcasts(request);
		final List<String> result = new ArrayList<>();
		for (int i = 0; i < broadcasts.length(); i++) {
			result.add(broadcasts.getJSONObject(i).getString("title"));
		}
		return result;
	}
}
