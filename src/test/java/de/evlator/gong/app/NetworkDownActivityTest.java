/*
 * Takes the device offline after the programme has loaded, searches, and expects the network-down
 * screen. It then restarts the backend, marks the network active and tells every registered
 * network callback that the saved network is available. The down screen must then finish and hand
 * back to the search results activity. A second search from there must load rows.
 */
package de.evlator.gong.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import de.evlator.hoerzu.app.AppHost;
import de.evlator.hoerzu.app.FreshAppRunner;
import de.evlator.hoerzu.app.ProgramActivity;
import de.evlator.hoerzu.app.SearchResultActivity;
import de.lorvanix.hoerzu.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The device offline: a search can't load, the network-down screen shows and goes once the network is back, and searching works again. */
@RunWith(FreshAppRunner.class)
public class NetworkDownActivityTest {
	private final AppHost host = new AppHost();

	@After
	public void stopBackend() {
		backend.Backend.stop();
	}

	@Test
	public void offlineTheNetworkDownScreenShowsAndGoesWhenTheNetworkReturns() throws Exception {
		backend.Backend.start();
		host.launch();
		final Activity program = host.runUntil(a -> a instanceof ProgramActivity && listed(a), 60000);
		final ConnectivityManager connectivity = (ConnectivityManager) program.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Saved while the device is online, so onAvailable can later be given this same network.
		final Network network = connectivity.getActiveNetwork();
		// offline, and so without the backend
		shadowOf(connectivity).setDefaultNetworkActive(false);
		// The backend is stopped as well, so requests fail as they would with no connection.
		backend.Backend.stop();
		final Activity search = search(program);
		final Activity down = host.runUntil(a -> a instanceof NetworkDownActivity, 10000);
		assertTrue(AppHost.visibleTexts(down).contains("Keine Verbindung"));

		backend.Backend.start();
		shadowOf(connectivity).setDefaultNetworkActive(true);
		// Every callback the app registered is told that the saved network is available.
		for (final ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
			callback.onAvailable(network);
		}
		host.runUntil(a -> a == search, 10000);
		assertTrue(down.isFinishing());
		search(search);
		// The a != search check requires a new results activity rather than the earlier one.
		host.runUntil(a -> a != search && a instanceof SearchResultActivity && listed(a), 10000);
	}

	/** Searches through the menu's quick-search field. */
	private Activity search(final Activity from) throws InterruptedException {
		from.findViewById(de.lorvanix.base.R.id.button_menu).performClick();
		final EditText field = from.findViewById(R.id.quicksearch);
		field.setText("kommissarin");
		// Triggers the keyboard's search action on the field.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return host.runUntil(a -> a != from && a instanceof SearchResultActivity, 10000);
	}

	private static boolean listed(final Activity screen) {
		// The list is cast and read without a null check, so only call this on screens that have
		// it.
		return ((RecyclerView) screen.findViewById(R.id.recyclerView)).getChildCount() > 0;
	}
}
