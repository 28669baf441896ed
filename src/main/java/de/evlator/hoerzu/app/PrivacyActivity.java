/*
 * Privacy screen that loads the configured privacy URL into a web view on each resume. A consent
 * button opens the CMP consent tool and is hidden for subscribers. A page view is tracked on every
 * resume.
 */
package de.evlator.hoerzu.app;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import de.lorvanix.hoerzu.R;
import de.evlator.gong.cmp.CMPWrapper;
import de.evlator.gong.model.AbstractAppConfig;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.ui.PrivacyWebViewHelper;

public class PrivacyActivity extends AbstractHoerzuActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setupLayout(R.layout.navigation_top_default, -1, -1, -1, -1, R.layout.subframe_webview);
		setNavigationItemSelected(getCurrentKlackView(), true, true);

		setTopTitle("Datenschutz");
		setTopLogoEnabled(false);
		setTopBackEnabled(true);
		setNavigationTopBorderColorAndHeight(0xFF6AC0AD, getResources().getDimension(R.dimen.navigation_top_border_height));

		View v = findViewById(R.id.btn_privacy);
		if (v != null)
			v.setOnClickListener(view -> {
				CMPWrapper.showConsentToolSdk(PrivacyActivity.this);
			});

		// Subscribers do not see the consent button group.
		boolean isAbonnent = hasSubscription();

		v = findViewById(R.id.group_btn_privacy);
		if (v != null)
			v.setVisibility(isAbonnent ? View.GONE : View.VISIBLE);

		// the loaded page gets the consent button and the tracking switch
		((de.evlator.gong.ui.WebView) findViewById(de.lorvanix.base.R.id.webview)).setSecondaryEventListener(new PrivacyWebViewHelper());
	}

	@Override
	public KlackViewEnum getCurrentKlackView()
	{
		return KlackViewEnum.privacy;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The page is loaded again on each resume; nothing loads when no privacy URL is
		// configured.
		View v = findViewById(de.lorvanix.base.R.id.webview);
		String privacyUrl = AbstractAppConfig.getPrivacyUrl();
		if (v instanceof WebView && privacyUrl != null)
			((WebView) v).loadUrl(privacyUrl);

		trackPageView("Informationen/Datenschutz");
	}
}
