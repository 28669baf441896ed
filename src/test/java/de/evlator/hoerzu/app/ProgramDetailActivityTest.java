/*
 * Opens broadcast details on a phone and on a tablet configuration, and checks what the pager,
 * gallery, episode and repeat links, rating art and live button show or open. Before each test the
 * backend is started and the app is run until the programme activity is in front. Most tests open
 * details through LinksTest.link or a list item, and then wait through the host until shown finds
 * a broadcast on the selected pager page. drawn renders the whole window into a bitmap, because
 * list rows and pagers only move into place when they are drawn. art and colour compare images by
 * their top-left pixel.
 */
package de.evlator.hoerzu.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import de.evlator.epg.organizer.ReminderTest;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.hoerzu.ui.DetailTitleExtraView;
import de.evlator.hoerzu.ui.ProgramDetailView;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.ViewPagerV;
import de.evlator.ui.util.ViewUtil;
import de.lorvanix.base.ui.BroadcastItemView;
import de.lorvanix.hoerzu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Broadcast details: on the phone from the programme list, the pager, the gallery, repeats and more episodes; their rating and age rating art and the live-TV button; on a tablet beside the list. */
@RunWith(RobolectricTestRunner.class)
public class ProgramDetailActivityTest {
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

	/** Draws the screen as the display does each frame: list rows place their items and pagers scroll when drawn. */
	static Activity drawn(final Activity activity) {
		final View root = activity.getWindow().getDecorView();
		// The decor view must have a non-zero size, since createBitmap rejects a width or height
		// of 0.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		return activity;
	}

	/** The page a detail screen's pager shows, once it shows a broadcast. */
	static ProgramDetailView page(final Activity activity) {
		// Only a detail activity has the pager, and its selected page is taken only if it is a
		// detail view with a broadcast.
		final View page = activity instanceof ProgramDetailActivity ? ((ViewPagerV) activity.findViewById(R.id.detail_pager)).getSelectedView() : null;
		return page instanceof ProgramDetailView && ((ProgramDetailView) page).getBroadcast() != null ? (ProgramDetailView) page : null;
	}

	static BroadcastNG shown(final Activity activity) {
		return page(activity) != null ? page(activity).getBroadcast() : null;
	}

	/** The first broadcast of the programme list on screen. */
	private static BroadcastItemView firstItem(final Activity activity) {
		// Draws the screen first, so the rows have positions, and then skips rows placed left of
		// the window, rows not shown, and rows with an empty genre.
		final int[] at = new int[2];
		for (BroadcastItemView item : ViewUtil.findViewsByClass(drawn(activity).findViewById(R.id.recyclerView), BroadcastItemView.class)) {
			item.getLocationInWindow(at);
			if (at[0] >= 0 && item.isShown() && ((TextView) item.findViewById(R.id.genre)).length() > 0) {
				return item;
			}
		}
		return null;
	}

	@Test
	public void aBroadcastInTheListOpensItsDetailsAndThePagerTurnsToTheNextOne() throws Exception {
		final Activity list = host.runUntil(a -> a instanceof ProgramActivity && firstItem(a) != null, 20000);
		final BroadcastItemView item = firstItem(list);
		// The genre and the list's texts are read before the click, because the list is covered
		// once the details open.
		final String genre = ((TextView) item.findViewById(R.id.genre)).getText().toString();
		final String texts = AppHost.visibleTexts(list);
		item.performClick();
		final Activity details = host.runUntil(a -> shown(a) != null, 20000);
		assertEquals(genre, shown(details).genre);
		// The title of the details must be one of the texts the list showed, and on failure the
		// message gives both.
		assertTrue(texts + shown(details).title, texts.contains(shown(details).title));

		final long first = shown(details).id;
		((ViewPagerV) details.findViewById(R.id.detail_pager)).scrollToNext();
		// The pager only moves when drawn, so every check draws the screen before it compares the
		// shown id with the first one.
		host.runUntil(a -> shown(drawn(a)) != null && shown(a).id != first, 20000);
	}

	@Test
	public void detailsShowTheBackendsGalleryAndARepeatOpensItsDetails() throws Exception {
		LinksTest.link(host, "pit://showDetails/30121");
		// Waits until the detail page's gallery pager holds two images.
		final Activity details = host.runUntil(a -> page(a) != null && ViewUtil.findViewByClass(page(a), ViewPagerV.class).getCount() == 2, 20000);
		final String texts = AppHost.visibleTexts(details);
		assertEquals("Abendreise: Helgoland", shown(details).title);
		assertTrue(texts, texts.contains("Ein Jahr auf der Hochseeinsel.") && texts.contains("Regional Nord"));
		final ViewPagerV gallery = ViewUtil.findViewByClass(page(details), ViewPagerV.class);
		final Adapter images = gallery.getAdapter();
		assertArrayEquals(new Object[] {"http://localhost:8765/images/gallery1.png", "http://localhost:8765/images/gallery2.png"},
				new Object[] {images.getItem(0), images.getItem(1)});
		// Waits until the first gallery image has loaded before sliding to the next one.
		host.runUntil(a -> ViewUtil.findViewByClass(gallery.getSelectedView(), ScaleFitImageView.class).getDrawable() != null, 20000);
		page(details).findViewById(R.id.item_image_slide_right).performClick();
		// Drawing again lets the gallery reach position 1 after the slide button.
		host.runUntil(a -> drawn(a) == details && gallery.getSelectedItemPosition() == 1, 5000);

		page(details).findViewById(R.id.item_rebroadcasts).performClick();
		// Repeats open a new detail activity, and that activity must show broadcast 30165.
		host.runUntil(a -> a != details && shown(a) != null && shown(a).id == 30165, 20000);
	}

	@Test
	public void moreEpisodesOpenTheNextEpisodeAndAnUnknownBroadcastShowsNone() throws Exception {
		LinksTest.link(host, "pit://showDetails/10121");
		final Activity details = host.runUntil(a -> shown(a) != null, 20000);
		// This broadcast shows the repeats button as well as the more-episodes button.
		assertTrue(page(details).findViewById(R.id.item_rebroadcasts).isShown());
		page(details).findViewById(R.id.item_more_episodes).performClick();
		final Activity next = host.runUntil(a -> a != details && shown(a) != null, 20000);
		assertEquals(10143, shown(next).id);
		assertTrue(AppHost.visibleTexts(next).contains("Staffel 2, Folge 6: Falsches Spiel"));

		final Activity unknown = LinksTest.link(host, "pit://showDetails/99999");
		final long until = System.currentTimeMillis() + 3000;
		// The condition holds only after 3 s and on an activity other than the two earlier ones,
		// which gives the unknown broadcast time to load.
		final Activity empty = host.runUntil(a -> a != unknown && a != next && System.currentTimeMillis() > until, 10000);
		assertTrue(empty instanceof ProgramDetailActivity);
		// For an unknown id the detail activity opens but its page shows no broadcast.
		assertNull(shown(empty));
	}

	@Test
	public void aPitLinkToTheAppOpensTheDetailsOfItsBroadcast() throws Exception {
		// the link reaches the app's receiver, whose context is no screen
		LinksTest.aMomentLater();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_VIEW, Uri.parse("pit://showDetails/30132")));
		host.runUntil(a -> shown(a) != null && shown(a).id == 30132, 20000);
	}

	@Test
	@Config(qualifiers = "land")
	public void detailsOpenedInLandscapeCloseOnBackAfterTurningToPortrait() throws Exception {
		LinksTest.link(host, "pit://showDetails/20132");
		final Activity details = host.runUntil(a -> shown(a) != null, 20000);
		// A copy of the landscape configuration with portrait orientation is applied to the
		// resources and then passed to the activity.
		final Configuration portrait = new Configuration(details.getResources().getConfiguration());
		portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
		details.getResources().updateConfiguration(portrait, null);
		details.onConfigurationChanged(portrait);
		// After the turn, the details must show their close button.
		host.runUntil(a -> drawn(a) == details && details.findViewById(R.id.button_details_close).isShown(), 5000);
		details.onBackPressed();
		// Back on the turned details has to finish the activity.
		host.runUntil(a -> details.isFinishing(), 5000);
	}

	@Test
	public void detailsGivenANewBroadcastShowItWhenTheyComeBack() throws Exception {
		LinksTest.link(host, "pit://showDetails/20165");
		final Activity details = host.runUntil(a -> shown(a) != null && shown(a).id == 20165, 20000);
		LinksTest.link(host, "pit://showView/tvplaner");
		final Activity planer = host.runUntil(a -> a instanceof TVPlanerActivity, 20000);
		// The new intent reaches the details while the planner is in front, and it carries
		// broadcast 30154 as a long "id" extra.
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(details, new Intent(details, ProgramDetailActivity.class).putExtra("id", 30154L));
		planer.onBackPressed();
		// Only when the details come back to the front do they have to show the broadcast from the
		// intent.
		host.runUntil(a -> a == details && shown(a) != null && shown(a).id == 30154, 20000);
	}

	/** The colour of the placeholder that an image view of the details shows at its level, or null. */
	private static Integer art(final ProgramDetailView page, final int id) {
		// getCurrent picks the part the image's drawable shows at its current level, and null
		// there means no art.
		final Drawable current = ((ImageView) page.findViewById(id)).getDrawable().getCurrent();
		return current != null ? colour(current) : null;
	}

	private static Integer colour(final Drawable drawable) {
		// Only the top-left pixel is compared, and the drawable has to be a BitmapDrawable.
		return ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0);
	}

	@Test
	public void detailsShowTheArtOfTheirRatingAndAgeRatingAndNoneAtLevelZero() throws Exception {
		// the backend's broadcasts (entry id * 10 + day + 1): rating 2 and FSK 12, 3 and 16, 1 and FSK 0, none and 16
		final long[][] cases = {{10110, R.drawable.ic_rating_2, R.drawable.ic_fsk_12}, {10132, R.drawable.ic_rating_3, R.drawable.ic_fsk_16},
				{40232, R.drawable.ic_rating_1, 0}, {40310, 0, R.drawable.ic_fsk_16}};
		for (final long[] c : cases) {
			LinksTest.link(host, "pit://showDetails/" + c[0]);
			final ProgramDetailView page = page(host.runUntil(a -> shown(a) != null && shown(a).id == c[0], 20000));
			// A 0 in a case means no rating art is expected; otherwise the expected colour is read
			// from the resource drawable.
			assertEquals(c[1] == 0 ? null : colour(page.getContext().getDrawable((int) c[1])), art(page, R.id.item_rating));
			// The age rating follows the same rule, so a 0 means no art.
			assertEquals(c[2] == 0 ? null : colour(page.getContext().getDrawable((int) c[2])), art(page, R.id.broadcast_details_facts_fsk));
		}
	}

	@Test
	public void whatRunsOnAChannelWithLiveTvShowsTheLiveButtonThatOpensTheChannelsLink() throws Exception {
		// what runs now on channel 1, the backend's channel with a live-TV id (README, broadcast data protocol)
		final long id = BrowseTest.broadcasts("{type:2,channels:[1],time:" + System.currentTimeMillis() / 1000 + "}").getJSONObject(0).getLong("id");
		LinksTest.link(host, "pit://showDetails/" + id);
		// The condition draws the screen each time, so the pager has placed the page before the
		// title view is looked up.
		final DetailTitleExtraView title = ViewUtil.findViewByClass(page(host.runUntil(a -> shown(drawn(a)) != null && shown(a).id == id, 20000)), DetailTitleExtraView.class);
		final List<String> texts = new ArrayList<>();
		// The title view draws its texts itself, so this canvas collects every string passed to
		// drawText with a String, two floats and a Paint.
		title.draw(new Canvas(Bitmap.createBitmap(title.getWidth(), title.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(final String text, final float x, final float y, final Paint paint) {
				texts.add(text);
			}
		});
		assertTrue(texts.toString(), texts.contains("LIVE ANSEHEN AUF ZATTOO"));
		ReminderTest.tap(title);
		// The tap has to start an activity whose data is the channel's live link.
		assertEquals("https://zattoo.com/watch/erstes?partner=tvprogramm", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void onATabletABroadcastsDetailsOpenInTheDrawerInPlaceOfTheMenu() throws Exception {
		final Activity list = host.runUntil(a -> a instanceof ProgramActivity && firstItem(a) != null, 20000);
		final BroadcastItemView item = firstItem(list);
		final String genre = ((TextView) item.findViewById(R.id.genre)).getText().toString();
		item.performClick();
		final DrawerLayout drawer = list.findViewById(R.id.nav_left);
		final View details = list.findViewById(R.id.drawer_right);
		// On this configuration the details open in the right drawer of the list activity, not in
		// a detail activity.
		host.runUntil(a -> drawn(a) == list && drawer.isDrawerOpen(list.findViewById(R.id.right_drawer))
				&& ((ProgramDetailView) ((ViewGroup) details.findViewById(R.id.container)).getChildAt(0)).getBroadcast() != null, 20000);
		final ProgramDetailView page = (ProgramDetailView) ((ViewGroup) details.findViewById(R.id.container)).getChildAt(0);
		assertEquals(genre, page.getBroadcast().genre);
		assertTrue(details.isShown() && page.isShown());
		// The left navigation bar is hidden while the details drawer is open.
		assertFalse(list.findViewById(R.id.navigationbar_left).isShown());
		assertTrue(((TextView) details.findViewById(R.id.title)).length() > 0);

		// Closing without animation lets the next drawn frame show the final state.
		drawer.closeDrawer(list.findViewById(R.id.right_drawer), false);
		host.runUntil(a -> drawn(a) == list && list.findViewById(R.id.navigationbar_left).getVisibility() == View.VISIBLE, 5000);
		// Once the drawer is closed, the navigation bar is visible again and the details are
		// hidden rather than removed.
		assertEquals(View.INVISIBLE, details.getVisibility());
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void onATabletTheDetailsBesideTheListKeepTheirActorsWhenTheScreenComesBack() throws Exception {
		final Activity list = host.runUntil(a -> a instanceof ProgramActivity, 20000);
		((ProgramActivity) list).onShowDetails(20121, 0, null);
		// The actors view is taken once and checked again after the list returns, so it must still
		// be the same view.
		final TextView actors = list.findViewById(R.id.drawer_right).findViewById(R.id.item_actor);
		host.runUntil(a -> drawn(a) == list && actors.isShown(), 20000);
		assertEquals("Mark Stone, Julia Reyes", actors.getText().toString());

		// another screen covers the list and goes
		LinksTest.link(host, "pit://showView/tvplaner");
		host.runUntil(a -> a instanceof TVPlanerActivity, 20000).onBackPressed();
		host.runUntil(a -> drawn(a) == list, 5000);
		// Coming back from another screen must not hide the actors or clear their text.
		assertTrue("the actors are hidden", actors.isShown());
		assertEquals("Mark Stone, Julia Reyes", actors.getText().toString());
	}
}
