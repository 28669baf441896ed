/*
 * Sends VIEW intents for the app's own scheme and for pit links, then checks which screen each one
 * brings up. Each test starts the backend and launches the app until the programme screen shows.
 * Links go through link(), which first advances the main looper's clock so the app's tap-time
 * guard does not drop them. sLastLink is static because the app's statics carry over from one test
 * to the next while the clock starts again, so the next link time is taken from whichever of the
 * two is later.
 */
package de.evlator.hoerzu.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import de.evlator.gong.app.AbstractApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Links from outside: de.lorvanix.hoerzu:// links (LinkCatcherActivity) and pit:// links (PITBridgeActivity). */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
	/** the clock at the last link; the app's statics outlive a test while the clock starts anew */
	private static long sLastLink;
	private final AppHost host = new AppHost();

	@Before
	public void startApp() throws Exception {
		backend.Backend.start();
		host.launch();
		host.runUntil(a -> a instanceof ProgramActivity, 60000);
	}

	@After
	public void stopBackend() {
		backend.Backend.stop();
	}

	/** Lets the app run a moment past the last link: pit links within a tap's time of the last one are dropped. */
	static void aMomentLater() {
		// The next link time is one second past the later of the last link and now. For example,
		// with sLastLink at 5000 and the clock at 3000, the target is 6000 and the looper idles
		// for 3000 ms.
		sLastLink = Math.max(sLastLink, SystemClock.elapsedRealtime()) + 1000;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(sLastLink - SystemClock.elapsedRealtime()));
	}

	/** A link as the system delivers it, a moment after the last one. */
	static Activity link(final AppHost host, final String uri) {
		aMomentLater();
		return host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	@Test
	public void aSubscriptionLinkOpensTheSubscriptionScreenAndAPitLinkAMenuView() throws Exception {
		link(host, "de.lorvanix.hoerzu://subscription?extra_layer_id=7");
		host.runUntil(a -> a instanceof SubscriptionActivity, 20000);
		link(host, "pit://showView/tvplaner");
		host.runUntil(a -> a instanceof TVPlanerActivity, 20000);
	}

	@Test
	public void otherHostsOpenTheStartScreenBadOrRepeatedPitLinksNothing() throws Exception {
		final Activity before = host.current();
		link(host, "de.lorvanix.hoerzu://programm");
		final Activity start = host.runUntil(a -> a instanceof ProgramActivity && a != before, 20000);

		for (String bad : new String[] {"pit://showDetails/abc", "pit://showDetails/1/2/3", "pit://showView/nirgends", "pit://share/kaputt"}) {
			link(host, bad);
			// runUntil with an always-true condition returns the current screen after running a
			// while. Getting back the same start screen shows that the bad link opened nothing.
			assertSame(bad, start, host.runUntil(a -> true, 1000));
		}

		// a second pit link within a tap's time is dropped
		link(host, "pit://showView/highlights");
		// This link is started directly, not through link(), so no time passes and it falls within
		// the tap window of the one before.
		host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("pit://showView/tvplaner")));
		final Activity highlights = host.runUntil(a -> a instanceof HighlightsActivity, 20000);
		assertSame(highlights, host.runUntil(a -> true, 1000));

		// a pit link without a web view sets the tracking too
		link(host, "pit://setTrackingStatus/0");
		assertFalse(AbstractApplication.isTrackingEnabled(start));
	}
}
