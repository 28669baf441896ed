package de.evlator.gong.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import de.evlator.hoerzu.app.AppHost;
import de.evlator.hoerzu.app.FreshAppRunner;
import de.evlator.hoerzu.app.SubscriptionActivity;
import de.lorvanix.hoerzu.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Predicate;

/** What shows over the programme at some app starts: the Remote Config's full-screen layer (third) and the rating invitation (fifth). */
@RunWith(FreshAppRunner.class)
public class AppStartLayersTest {
	private final AppHost host = new AppHost();

	@After
	public void stopBackend() {
		backend.Backend.stop();
	}

	/** Starts and closes the app until the start number, starts it once more and runs it until it shows the activity. */
	private Activity atStart(final int number, final Predicate<Activity> shows) throws Exception {
		backend.Backend.start();
		for (int start = 1; start < number; start++) {
			host.launch();
			host.runUntil(a -> !(a instanceof SplashActivity), 60000);
			host.close();
		}
		host.launch();
		return host.runUntil(shows, 60000);
	}

	@Test
	public void atTheThirdStartTheFullScreenLayerShowsAndItsYesOpensTheSubscriptionScreen() throws Exception {
		final Activity layer = atStart(3, a -> a instanceof FullscreenInteractionActivity);
		layer.findViewById(R.id.popupdialog_button_yes).performClick();
		host.runUntil(a -> a instanceof SubscriptionActivity, 20000);
	}

	@Test
	public void atTheFifthStartTheRatingInvitationShowsAndItsYesOpensTheStoreLink() throws Exception {
		final Activity invitation = atStart(5, a -> a instanceof RatingInvitationActivity);
		invitation.findViewById(R.id.popupdialog_button_yes).performClick();
		assertEquals(invitation.getString(R.string.play_store_link), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		assertTrue(invitation.isFinishing());
	}
}
