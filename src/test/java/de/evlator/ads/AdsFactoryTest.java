/*
 * Runs ten app starts against the backend and, after each one, counts the ad containers among the
 * programme list's rows. Each count happens once the list has rows and the ad answers have had
 * time to arrive. Starts three and five first close whichever layer opened over the programme. The
 * backend is started once, so all ten starts share its state, and it is stopped after the test.
 */
package de.evlator.ads;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.evlator.gong.app.FullscreenInteractionActivity;
import de.evlator.gong.app.RatingInvitationActivity;
import de.evlator.hoerzu.app.AppHost;
import de.evlator.hoerzu.app.FreshAppRunner;
import de.evlator.hoerzu.app.ProgramActivity;
import de.lorvanix.hoerzu.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Ads of a user without a subscription (the only kind there can be: billing never starts, the backend refuses coupons):
 * the programme has none for the first nine app starts; from the tenth its ad containers request ads, which the
 * stand-ins answer with no fill, so they stay empty and the programme shows on.
 */
@RunWith(FreshAppRunner.class)
public class AdsFactoryTest {
	/**
	 * JUnit runs this even when an assertion fails inside the loop, so the backend never outlives
	 * the test.
	 */
	@After
	public void stopBackend() {
		backend.Backend.stop();
	}

	@Test
	public void fromTheTenthAppStartTheProgrammeRequestsAdsThatStayEmpty() throws Exception {
		backend.Backend.start();
		final AppHost host = new AppHost();
		for (int start = 1; start <= 10; start++) {
			host.launch();
			// the full-screen layer (third start) and the rating invitation (fifth) come over the programme first
			if (start == 3 || start == 5) {
				host.runUntil(a -> a instanceof FullscreenInteractionActivity || a instanceof RatingInvitationActivity, 60000).finish();
			}
			// Waits until the programme activity's list has at least one child, because reading it
			// earlier would count no rows and fail the row assertion below.
			final RecyclerView list = host.runUntil(a -> a instanceof ProgramActivity
					&& ((RecyclerView) a.findViewById(R.id.recyclerView)).getChildCount() > 0, 60000).findViewById(R.id.recyclerView);
			// the ads' answers come in
			host.runUntil(a -> true, 300);
			int ads = 0;
			for (int i = 0; i < list.getChildCount(); i++) {
				if (list.getChildAt(i) instanceof AdsContainer) {
					ads++;
					final ViewGroup ad = (ViewGroup) list.getChildAt(i);
					for (int j = 0; j < ad.getChildCount(); j++) {
						final View provider = ad.getChildAt(j);
						// Every provider view inside a container must be empty: a ViewGroup must
						// have no children, and a plain view counts as zero.
						assertEquals(0, provider instanceof ViewGroup ? ((ViewGroup) provider).getChildCount() : 0);
					}
				}
			}
			// At start 9 the expected count is 0 and at start 10 it is 2; in both cases four rows
			// remain besides the ads.
			assertEquals("ads at start " + start, start < 10 ? 0 : 2, ads);
			assertEquals(4, list.getChildCount() - ads);
			host.close();
		}
	}
}
