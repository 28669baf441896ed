/*
 * Launches the app three ways: against the backend, against the backend with genres set to null in
 * its app data, and without the backend. Each way waits for the expected screen. Backend.stop()
 * runs after every test whatever was started, so the network-down test can start the backend
 * itself partway through.
 */
package de.evlator.hoerzu.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import de.lorvanix.hoerzu.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: Application → splash → programme screen, and the splash's network-down panel without the backend. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@After
	public void stopBackend() {
		backend.Backend.stop();
	}

	@Test
	public void startShowsTheCurrentProgrammeOfTheBackendsChannels() throws Exception {
		backend.Backend.start();
		final AppHost host = new AppHost();
		host.launch();
		final Activity screen = host.runUntil(a -> a instanceof ProgramActivity
				&& ((RecyclerView) a.findViewById(R.id.recyclerView)).getChildCount() > 0, 60000);
		final String texts = AppHost.visibleTexts(screen);
		// The programme screen's visible texts must include JETZT once its list shows the
		// broadcasts.
		assertTrue(texts, texts.contains("JETZT"));
	}

	@Test
	public void startWithAppDataWithoutGenresShowsTheProgramme() throws Exception {
		// Set before the backend starts, so the app's first request already gets genres as null.
		backend.Backend.nullInAppData("genres");
		backend.Backend.start();
		final AppHost host = new AppHost();
		host.launch();
		host.runUntil(a -> a instanceof ProgramActivity && ((RecyclerView) a.findViewById(R.id.recyclerView)).getChildCount() > 0, 60000);
	}

	@Test
	public void startWithoutTheBackendShowsTheNetworkDownPanelAndRecoversOnRetry() throws Exception {
		final AppHost host = new AppHost();
		host.launch();
		final Activity splash = host.runUntil(a -> a instanceof SplashActivity
				&& a.findViewById(R.id.container_network_down).getVisibility() == View.VISIBLE, 60000);

		// The backend starts only once the panel shows, so the retry click is what carries the
		// splash on to the programme screen.
		backend.Backend.start();
		splash.findViewById(R.id.container_network_down).findViewById(R.id.popupdialog_button_yes).performClick();
		host.runUntil(a -> a instanceof ProgramActivity, 60000);
	}
}
