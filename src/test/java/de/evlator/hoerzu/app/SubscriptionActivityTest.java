/*
 * Opens the subscription screen from the menu and through a subscription link, and tries a
 * purchase. The tests run under FreshAppRunner. They use EditChannelsActivityTest's startApp and
 * openFromMenu to start the app and reach the screen. The backend stops after each test.
 */
package de.evlator.hoerzu.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.KlackViewEnum;
import de.lorvanix.hoerzu.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;

/** The subscription screen from the menu and from the link, and a purchase attempt, which ends unpaid: billing never starts. */
@RunWith(FreshAppRunner.class)
public class SubscriptionActivityTest {
	private final AppHost host = new AppHost();

	@After
	public void stopBackend() {
		backend.Backend.stop();
	}

	@Test
	public void theScreenOpensFromTheMenu() throws Exception {
		final Activity screen = EditChannelsActivityTest.openFromMenu(host, EditChannelsActivityTest.startApp(host, false), KlackViewEnum.subscription, SubscriptionActivity.class);
		assertTrue(AppHost.visibleTexts(screen).contains("Ohne Werbung abonnieren"));
	}

	@Test
	public void theScreenOpensFromTheLink() throws Exception {
		backend.Backend.start();
		// the device is up for a while (the splash is not started twice within half a second of uptime)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// No launch comes first, so this link alone has to bring up the app and reach the
		// subscription screen.
		host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("de.lorvanix.hoerzu://subscription")));
		host.runUntil(a -> a instanceof SubscriptionActivity && AppHost.visibleTexts(a).contains("Ohne Werbung abonnieren"), 60000);
	}

	@Test
	public void aPurchaseAttemptEndsUnpaid() throws Exception {
		final Activity screen = EditChannelsActivityTest.openFromMenu(host, EditChannelsActivityTest.startApp(host, false), KlackViewEnum.subscription, SubscriptionActivity.class);
		screen.findViewById(R.id.btn_subscription_special).performClick();
		// Runs for a second with an always-true condition and expects the same screen, so the
		// purchase click opened nothing else.
		assertEquals(screen, host.runUntil(a -> true, 1000));
		// After the attempt the app has no subscription, the buy button stays visible and the paid
		// group stays gone.
		assertFalse(AbstractApplication.hasSubscription(screen));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_subscription_special).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.grp_paid).getVisibility());
	}
}
