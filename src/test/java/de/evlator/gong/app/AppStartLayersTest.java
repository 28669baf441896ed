/*
 * Checks which layer appears over the programme at a given app start, and what its buttons and
 * links open. atStart starts the backend, then launches and closes the app through the shared
 * AppHost once for each earlier start. It waits each time until the splash screen has gone, then
 * launches once more and runs until the given activity condition holds. The consent test follows
 * the dialog's links through the same fragment manager and returns to the same programme activity.
 * The tool test calls the consent wrapper directly without atStart.
 */
package de.evlator.gong.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import de.evlator.gong.cmp.CMPWrapper;
import de.evlator.hoerzu.app.AppHost;
import de.evlator.hoerzu.app.FreshAppRunner;
import de.evlator.hoerzu.app.PrivacyActivity;
import de.evlator.hoerzu.app.ProgramActivity;
import de.evlator.hoerzu.app.SubscriptionFAQDialogFragment;
import de.evlator.hoerzu.app.SubscriptionActivity;
import de.lorvanix.hoerzu.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.Predicate;

/** What shows over the programme at some app starts: the consent dialog (first), the Remote Config's full-screen layer (third) and the rating invitation (fifth). */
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
		// For number 3 this loop makes starts 1 and 2, and the launch after it is start 3.
		for (int start = 1; start < number; start++) {
			host.launch();
			// A start counts once the splash screen has handed over to the next activity, and only
			// then is the app closed.
			host.runUntil(a -> !(a instanceof SplashActivity), 60000);
			host.close();
		}
		host.launch();
		return host.runUntil(shows, 60000);
	}

	/** Taps the link of the text as the user does: its span's click. */
	private static void tapLink(final TextView text, final String url) {
		// Clicks every URL span of the whole text whose URL matches; text without such a span is
		// left alone, and text that is not Spanned fails the cast.
		for (final URLSpan span : ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)) {
			if (span.getURL().equals(url)) {
				span.onClick(text);
			}
		}
	}

	@Test
	public void atTheFirstStartTheConsentDialogShowsAndItsLinksOpenPrivacyTheSubscriptionFaqAndTheConsentLayer() throws Exception {
		final Activity program = atStart(1, a -> a instanceof ProgramActivity && CmpDialogFragment.Companion.hasInstance(((FragmentActivity) a).getSupportFragmentManager()));
		final FragmentManager fragments = ((FragmentActivity) program).getSupportFragmentManager();
		// The dialog fragment can exist before its view does, so the test waits up to 5 s for the
		// view.
		host.runUntil(a -> fragments.findFragmentByTag(CmpDialogFragment.TAG).getView() != null, 5000);
		final View dialog = fragments.findFragmentByTag(CmpDialogFragment.TAG).getView();
		// Both texts are taken while the dialog is shown and tapped again later, which needs the
		// same program activity to come back.
		final TextView info1 = dialog.findViewById(R.id.cmp_info_1b);
		final TextView info2 = dialog.findViewById(R.id.cmp_info_2b);
		tapLink(info1, "pit_privacy");
		host.runUntil(a -> a instanceof PrivacyActivity, 20000).onBackPressed();
		// Back from the privacy screen must land on the very activity that holds the dialog.
		host.runUntil(a -> a == program, 5000);
		tapLink(info2, "pit_subscription_faq");
		host.runUntil(a -> SubscriptionFAQDialogFragment.hasInstance(fragments), 5000);
		// the settings open the consent tool's layer in place of the dialog
		tapLink(info1, "pit_privacy_settings");
		host.runUntil(a -> !CmpDialogFragment.Companion.hasInstance(fragments) && ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
	}

	@Test
	public void theConsentToolKeepsTheStartItShowedAtFromTheFirstInit() throws Exception {
		final Context app = RuntimeEnvironment.getApplication();
		// The wrapper is started with start number 7, and init has to report success.
		assertTrue(CMPWrapper.init(app, false, 7));
		CMPWrapper.onCmpShown();
		// After the tool is shown, the start it records is the 7 given to init.
		assertEquals(7, CMPWrapper.getLastAppStartCmpToolWasShown(app));
	}

	@Test
	public void atTheThirdStartTheFullScreenLayerShowsAndItsYesOpensTheSubscriptionScreen() throws Exception {
		final Activity layer = atStart(3, a -> a instanceof FullscreenInteractionActivity);
		layer.findViewById(R.id.popupdialog_button_yes).performClick();
		// The yes button has to lead to the subscription screen within 20 s.
		host.runUntil(a -> a instanceof SubscriptionActivity, 20000);
	}

	@Test
	public void atTheFifthStartTheRatingInvitationShowsAndItsYesOpensTheStoreLink() throws Exception {
		final Activity invitation = atStart(5, a -> a instanceof RatingInvitationActivity);
		invitation.findViewById(R.id.popupdialog_button_yes).performClick();
		// The yes button starts an activity whose data is the store link from the app's strings.
		assertEquals(invitation.getString(R.string.play_store_link), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		// The invitation also closes itself after handing over to the store link.
		assertTrue(invitation.isFinishing());
	}
}
