/*
 * Opens menu pages through the drawer of the current screen and checks what they load. It also
 * checks how the privacy page's web view client rewrites the page and answers pit links, and how
 * the text-size dialog scales the details screen. Each test starts the backend and waits for the
 * programme screen. Afterwards the backend stops and the text scale is reset to 1, since the scale
 * lives in the process rather than in one test's preferences. page() opens the web view's last
 * loaded URL again to read the served HTML, so the backend must still be running when it is
 * called.
 */
package de.evlator.hoerzu.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentActivity;

import de.evlator.gong.app.CmpDialogFragment;
import de.evlator.gong.cmp.CMPWrapper;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.ui.util.ViewUtil;
import de.lorvanix.hoerzu.R;

import net.consentmanager.sdk.CmpManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The menu's pages: imprint, privacy with its consent button (the consent tool's layer) and tracking switch, and the text-size dialog. */
@RunWith(RobolectricTestRunner.class)
public class MenuPagesTest {
	private final AppHost host = new AppHost();

	@Before
	public void startApp() throws Exception {
		backend.Backend.start();
		host.launch();
		host.runUntil(a -> a instanceof ProgramActivity, 60000);
	}

	@After
	public void stop() {
		backend.Backend.stop();
		// the scale is kept for the whole process, beyond this test's preferences
		GlobalTextScaleService.setTextScale(RuntimeEnvironment.getApplication(), 1f);
	}

	/** Opens the drawer of the current screen and clicks its item, as the user does. */
	private Activity menu(final KlackViewEnum item) throws InterruptedException {
		final Activity screen = host.current();
		screen.findViewById(de.lorvanix.base.R.id.button_menu).performClick();
		// The item is found by its klackViewTag value rather than by an id, so any KlackViewEnum
		// in the navigation can be clicked this way.
		ViewUtil.findViewByTag(screen.findViewById(R.id.navigation), de.lorvanix.base.R.id.klackViewTag, item).performClick();
		// Returns whichever screen is current after the looper runs. This may be the same screen
		// if the item opens nothing new.
		return host.runUntil(a -> true, 5000);
	}

	/** The page the screen's web view loads, as the backend serves it. */
	private static String page(final Activity screen) throws Exception {
		try (InputStream in = new URL(shadowOf((WebView) screen.findViewById(de.lorvanix.base.R.id.webview)).getLastLoadedUrl()).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static boolean consentDialogShown(final Activity screen) {
		// Used as a runUntil condition, so it is polled until the fragment transaction has been
		// carried out.
		return ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag(CmpDialogFragment.TAG) != null;
	}

	@Test
	public void imprintAndPrivacyShowTheBackendsPages() throws Exception {
		final Activity imprint = menu(KlackViewEnum.impressum);
		assertTrue(imprint instanceof ImprintActivity);
		assertTrue(page(imprint).contains("<h1>Impressum</h1>"));
		// while the page loads, its bar fills with the progress
		final WebView web = imprint.findViewById(de.lorvanix.base.R.id.webview);
		// The chrome client is called by hand with 40 percent. The bar's drawable level then
		// becomes 40 × 100 = 4000 on the drawable level range of 0 to 10000.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		final ImageView bar = imprint.findViewById(R.id.progressbar);
		assertTrue(bar.isShown() && bar.getDrawable().getLevel() == 4000);
		// Going back returns to the screen beneath, so the next menu() call opens the drawer
		// there.
		imprint.onBackPressed();
		final Activity privacy = menu(KlackViewEnum.privacy);
		assertTrue(privacy instanceof PrivacyActivity);
		assertTrue(page(privacy).contains("<h1>Datenschutz</h1>"));
	}

	@Test
	public void thePrivacyPageGetsTheConsentButtonAndTheTrackingSwitch() throws Exception {
		final Activity privacy = menu(KlackViewEnum.privacy);
		final WebView web = privacy.findViewById(de.lorvanix.base.R.id.webview);
		final WebViewClient client = shadowOf(web).getWebViewClient();
		// the web view reports the loaded page; the page gets the switch, on
		client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("id=\"trackingCheckbox\"") && shadowOf(web).getLastLoadedUrl().contains("setTrackingStatus(1);"));

		// the screen's consent button opens the consent tool's layer; its "reject all" closes it and the app's consent is the rejection
		privacy.findViewById(R.id.btn_privacy).performClick();
		final AlertDialog layer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(layer.isShowing());
		layer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertSame(privacy, host.runUntil(a -> !layer.isShowing(), 1000));
		// Reads CMPWrapper's cmpManager field by reflection. get(null) works because the field is
		// static.
		final Field consent = CMPWrapper.class.getDeclaredField("cmpManager");
		consent.setAccessible(true);
		assertEquals("rejectAll", ((CmpManager) consent.get(null)).exportCmpString());
		assertFalse(CMPWrapper.needShowConsentTool());
		// the page's button opens the app's dialog
		LinksTest.aMomentLater();
		// A return of true means the client handled the pit link itself instead of letting the web
		// view navigate.
		assertTrue(client.shouldOverrideUrlLoading(web, "pit://openCmp/"));
		host.runUntil(MenuPagesTest::consentDialogShown, 5000);

		// the switch turned off is kept: the page shows it off when loaded again
		LinksTest.aMomentLater();
		assertTrue(client.shouldOverrideUrlLoading(web, "pit://setTrackingStatus/0"));
		// The URL passed in is only what the client is told. The check is on what it loads in
		// reply, which must now carry the stored 0.
		client.onPageFinished(web, "http://localhost:8765/privacy");
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("setTrackingStatus(0);"));
	}

	@Test
	public void theTextSizeDialogScalesTheDetailsText() throws Exception {
		// The details screen is opened because its title view is what the text scale acts on.
		LinksTest.link(host, "pit://showDetails/10121");
		final Activity details = host.runUntil(a -> ProgramDetailActivityTest.shown(a) != null, 20000);
		final View title = ProgramDetailActivityTest.page(details).findViewById(R.id.item_title);
		// The title's height at the default scale. A taller title later shows that the new scale
		// was applied.
		final int height = title.getHeight();
		menu(KlackViewEnum.textscale);
		final SeekBar size = ViewUtil.findViewByClass(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SeekBar.class);
		// The test expects progress 150 to be kept as a textScale of 2.0 in the settings
		// preferences.
		size.setProgress(150);
		host.runUntil(a -> title.getHeight() > height, 5000);
		assertEquals(2f, details.getSharedPreferences("settings", Context.MODE_PRIVATE).getFloat("textScale", 1f), 0f);
	}
}
