/*
 * Checks favourite channel editing from the programme's menu, with and without a logged-in
 * session, and checks drag and drop onto overlapping targets. startApp starts the backend and runs
 * the app to a loaded programme, logging in the demo user when asked. openFromMenu clicks the menu
 * entry that carries the given tag. drag sends a finger's down, moves and up to the edit screen's
 * window. After back, programmeChannels reads the channel order from the programme list.
 * backendSettings logs in over HTTP on its own and fetches the stored settings, so the test does
 * not rely on the app's view of them.
 */
package de.evlator.hoerzu.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.ui.dnd.DragAdapter;
import de.evlator.ui.dnd.DragData;
import de.evlator.ui.dnd.DragEvent;
import de.evlator.ui.util.ViewUtil;
import de.lorvanix.base.ui.BroadcastListRecyclerWithSlideAdapter;
import de.lorvanix.hoerzu.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Favourite channels: reordered by drag and drop, shown so in the programme, saved locally or with a session at the backend; add mode's hint. */
@RunWith(FreshAppRunner.class)
public class EditChannelsActivityTest {
	private final AppHost host = new AppHost();

	@After
	public void stopBackend() {
		backend.Backend.stop();
	}

	@Test
	public void reorderedChannelsShowInTheProgrammeAndAreSavedLocally() throws Exception {
		// Runs without a login, so the new order can only be saved on the device.
		final Activity edit = openFromMenu(host, startApp(host, false), KlackViewEnum.sender, EditChannelsActivity.class);
		drag(edit, 0, 2);
		host.runUntil(a -> true, 200);
		// add mode shows the hint on adding channels, until it is closed
		edit.findViewById(R.id.onAddChannels).performClick();
		// Add mode shows the hint overlay, and its close button hides it again.
		assertTrue(edit.findViewById(R.id.channel_hint_overlay).isShown());
		edit.findViewById(R.id.channel_hint_overlay_close).performClick();
		assertFalse(edit.findViewById(R.id.channel_hint_overlay).isShown());
		edit.onBackPressed();
		// The expected order is what moving the first channel to the third place gives; for
		// example, 1,2,3,4 becomes 2,3,1,4.
		assertArrayEquals(new int[] {2, 3, 1, 4}, programmeChannels());
		// The local save is a JSON string under "searchtypes" in the "local" preferences, which
		// must hold the same order.
		assertTrue(edit.getSharedPreferences("local", 0).getString("searchtypes", "").contains("\"channels\":[2,3,1,4]"));
	}

	@Test
	public void withASessionTheOrderIsSavedAtTheBackend() throws Exception {
		final Activity edit = openFromMenu(host, startApp(host, true), KlackViewEnum.sender, EditChannelsActivity.class);
		drag(edit, 0, 2);
		// Waits until the edit screen is in front again, up to 10 s, before leaving it.
		host.runUntil(a -> a == edit, 10000);
		edit.onBackPressed();
		// The demo user has three favourites here, and the same move turns 1,2,4 into 2,4,1.
		assertArrayEquals(new int[] {2, 4, 1}, programmeChannels());
		assertTrue(backendSettings().contains("\"channels\":[2,4,1]"));
	}

	@Test
	public void anInvalidSessionOnSaveKeepsTheSavedOrderAndSaysSo() throws Exception {
		final Activity edit = openFromMenu(host, startApp(host, true), KlackViewEnum.sender, EditChannelsActivity.class);
		// the backend forgets its sessions
		backend.Backend.stop();
		backend.Backend.start();
		drag(edit, 0, 2);
		// Saving with a session the new backend does not know must end in this error text on the
		// edit screen.
		host.runUntil(a -> a == edit && AppHost.visibleTexts(a).contains("Die Änderungen konnten nicht gespeichert werden."), 10000);
		// The list goes back to the saved order rather than showing the dropped one.
		assertTrue(AppHost.visibleTexts(edit).contains("ERSTES PROGRAMM\nZWEITES PROGRAMM\nKINO KANAL"));
		edit.onBackPressed();
		// The programme keeps the order 1,2,4 that was saved before the failed drag.
		assertArrayEquals(new int[] {1, 2, 4}, programmeChannels());
	}

	@Test
	public void aDropOverTwoOverlappingTargetsBesideTheSourceReachesOneOfThem() {
		final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		final FrameLayout frame = new FrameLayout(screen);
		screen.setContentView(frame);
		final View source = new View(screen);
		// The source covers 0 to 100 px at the top of the frame.
		frame.addView(source, new FrameLayout.LayoutParams(100, 100));
		final int[] drops = new int[1];
		final DragAdapter drag = dropTarget(source, drops);
		for (int i = 0; i < 2; i++) {
			final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(100, 100);
			// Both targets cover 200 to 300 px, so they lie on top of each other below the source.
			lp.topMargin = 200;
			final View target = new View(screen);
			frame.addView(target, lp);
			dropTarget(target, drops);
		}
		// Lays the views out, so their positions are known before the drag starts.
		shadowOf(Looper.getMainLooper()).idle();
		drag.startDrag(null, source, 50, 50, new ColorDrawable());
		final long t = SystemClock.uptimeMillis();
		source.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 250, 0));
		// The drag ends at (50, 250), inside both targets, and exactly one drop may be counted
		// across them.
		source.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 250, 0));
		assertEquals(1, drops[0]);
	}

	/** A drop target that takes any data and counts the drops on it. */
	private static DragAdapter dropTarget(final View view, final int[] drops) {
		// Both targets count into the same one-element array, so the assertion sees the total over
		// all of them.
		return new DragAdapter(view) {
			public boolean accepts(final DragData data) {
				return true;
			}

			public boolean onDragEvent(final DragEvent event) {
				if (event.action == DragEvent.ACTION_DROP) {
					drops[0]++;
				}
				// Returning true for every event keeps the target part of the whole drag.
				return true;
			}
		};
	}

	/** The app from its start to the programme, with the demo user logged in through the app's session handler. */
	public static Activity startApp(final AppHost host, final boolean login) throws Exception {
		backend.Backend.start();
		host.launch();
		// Waits until the programme's data exists and has finished loading, so callers find the
		// list filled.
		final Activity program = host.runUntil(a -> a instanceof ProgramActivity && programme(a) != null && !programme(a).isLoading(), 60000);
		if (login) {
			// The listener writes "ok" or the failure message, and the null start tells the wait
			// when either has arrived.
			final String[] result = new String[1];
			((Application) program.getApplication()).getSessionHandler().login("demo", "demo1234", new SessionHandler.LoginListener() {
				public void onLoginSuccess(String message) {
					result[0] = "ok";
				}

				public void onLoginFailure(String message) {
					result[0] = message;
				}
			});
			host.runUntil(a -> result[0] != null, 10000);
			// When login fails, the assertion message is the failure text from the listener.
			assertTrue(result[0], "ok".equals(result[0]));
		}
		return program;
	}

	/** Clicks the menu entry of the screen and waits for it. */
	public static Activity openFromMenu(final AppHost host, final Activity from, final KlackViewEnum item, final Class<? extends Activity> screen) throws Exception {
		// Clicks every text view in the window that carries the menu item as its tag.
		for (final TextView entry : ViewUtil.findViewsByClass(from.getWindow().getDecorView(), TextView.class)) {
			if (entry.getTag(de.lorvanix.base.R.id.klackViewTag) == item) {
				entry.performClick();
			}
		}
		// Waits up to 10 s until an activity of the given class is in front.
		return host.runUntil(screen::isInstance, 10000);
	}

	/** Drags the channel at position from by its handle onto the row at position to, as a finger does. */
	public static void drag(final Activity edit, final int from, final int to) {
		final ListView list = edit.findViewById(R.id.adapterView);
		// getChildAt counts only the views shown, after the header views, so positions count from
		// the first row on screen.
		final View handle = list.getChildAt(list.getHeaderViewsCount() + from).findViewById(de.lorvanix.base.R.id.item_dragsource);
		final View target = list.getChildAt(list.getHeaderViewsCount() + to);
		final int[] at = new int[2];
		handle.getLocationInWindow(at);
		// The finger starts at the centre of the handle in window coordinates and keeps that x for
		// the whole drag.
		final float x = at[0] + handle.getWidth() / 2f, y = at[1] + handle.getHeight() / 2f;
		target.getLocationInWindow(at);
		// The drop point is the vertical centre of the target row.
		final float toY = at[1] + target.getHeight() / 2f;
		final long t = SystemClock.uptimeMillis();
		final View window = edit.getWindow().getDecorView();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves 20 ms apart cover the distance in equal steps; from y 100 to 300 they go
			// to 120, 140 and so on up to 300.
			window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + (toY - y) * i / 10, 0));
		}
		// The up event comes 20 ms after the last move, at the target's centre.
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, toY, 0));
	}

	private static BroadcastDataNG programme(final Activity program) {
		// The programme's broadcast data is read from the adapter of its recycler view.
		return ((BroadcastListRecyclerWithSlideAdapter) ((RecyclerView) program.findViewById(R.id.recyclerView)).getAdapter()).getData();
	}

	/** The channels of the programme shown once the user is back on it. */
	private int[] programmeChannels() throws Exception {
		// Waits until the programme is in front and loaded again, so the order read is the one
		// shown after returning.
		return programme(host.runUntil(a -> a instanceof ProgramActivity && !programme(a).isLoading(), 10000)).getChannelIds(true);
	}

	/** The demo user's settings as the backend keeps them. */
	public static String backendSettings() throws Exception {
		final HttpURLConnection login = (HttpURLConnection) new URL("http://localhost:8765/login").openConnection();
		// Turning on output makes this request a POST with the encoded login data as its body.
		login.setDoOutput(true);
		try (OutputStream out = login.getOutputStream()) {
			out.write("data=%7B%22username%22%3A%22demo%22%2C%22password%22%3A%22demo1234%22%7D".getBytes(StandardCharsets.UTF_8));
		}
		// The login answer names the session cookie and gives its value, and both are sent as the
		// cookie on the settings request.
		final JSONObject session = new JSONObject(new String(login.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		final HttpURLConnection settings = (HttpURLConnection) new URL("http://localhost:8765/usersettings").openConnection();
		settings.setRequestProperty("Cookie", session.getString("sessionName") + "=" + session.getString("session"));
		return new String(settings.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
