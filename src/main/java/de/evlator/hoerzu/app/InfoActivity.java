/*
 * Info screen whose content depends on the "infoTab" extra; here only tab 3, the subscription FAQ,
 * has its own handling, which loads the FAQ layout and tracks the page. Back returns to tab 0
 * unless the activity was opened with "infoTabOnly". createSubscriptionFAQIntent builds such a
 * FAQ-only intent, and asking for the subscription view from the FAQ finishes the activity.
 */
package de.evlator.hoerzu.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;

import de.lorvanix.hoerzu.R;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.ui.util.ViewUtil;

public class InfoActivity extends AbstractHoerzuActivity
{
	private static final String EXTRA_SELECTED_TAB			= "infoTab";
	private static final String EXTRA_SELECTED_TAB_ONLY		= "infoTabOnly";
	private static final int	TAB_SUBSCRIPTION_FAQ		= 3;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setupLayout(R.layout.navigation_top_default, R.layout.navigation_top_simple, -1, -1, -1, -1);

		setNavigationItemSelected(getCurrentKlackView(), true, true);
	}

	@Override
	public void onRefresh()
	{
		super.onRefresh();

		// gucken wo wir hin wollen
		final int tab = getIntent().getIntExtra(EXTRA_SELECTED_TAB, 0);
		KlackViewEnum hasHistory = null;
		if (tab == TAB_SUBSCRIPTION_FAQ)
		{
			// The FAQ layout is built only when it is not already shown, so a repeated refresh
			// does not reset the title or scroll position.
			if (!isOnScreen(R.layout.container_subframe_subscription_faq))
			{
				setupLayout(0, -1, -1, -1, -1, R.layout.container_subframe_subscription_faq);
				setTopLogoEnabled(false);
				setTopBackEnabled(true);
				setTopTitle(getResources().getString(R.string.settingsFAQHeader));
				setNavigationTopBorderColorAndHeight(0xFF6AC0AD, getResources().getDimension(R.dimen.navigation_top_border_height));
				ViewUtil.scrollToBegin(getMainFrame());
			}

			trackCurrentPageView("Einstellungen/Kaufen/FAQ");

			hasHistory = KlackViewEnum.subscription;
		}

		// For any tab other than the FAQ, hasHistory stays null and both items get false as the
		// second argument.
		setNavigationItemSelected(KlackViewEnum.impressum, hasHistory == KlackViewEnum.impressum, false);
		setNavigationItemSelected(KlackViewEnum.subscription, hasHistory == KlackViewEnum.subscription, false);
	}

	@Override
	public void onBackPressed()
	{
		// man will zurück
		if (!getIntent().getBooleanExtra(EXTRA_SELECTED_TAB_ONLY, false) && getIntent().getIntExtra(EXTRA_SELECTED_TAB, 0) != 0)
		{
			// auf den ersten tab springen
			getIntent().putExtra(EXTRA_SELECTED_TAB, 0);
			doRefresh();
			hideFloating();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public KlackViewEnum getCurrentKlackView()
	{
		// kein part davon
		return null;
	}

	@Override
	public void onShowKlackView(final KlackViewEnum view)
	{
		// spezialbehandlung von faqs im historyJump
		if (getIntent().getIntExtra(EXTRA_SELECTED_TAB, -1) == TAB_SUBSCRIPTION_FAQ && view == KlackViewEnum.subscription)
		{
			finish();
			return;
		}

		super.onShowKlackView(view);
	}

	public void onTrackingModeChanged(final CompoundButton buttonView, final boolean isChecked)
	{
		// persistieren und ggf. neuladen
		if (AbstractApplication.setTrackingEnabled(this, isChecked))
		{
			doRefresh();
		}
	}

	/**
	 * The intent opens the FAQ tab only, so back leaves the activity instead of going to tab 0.
	 */
	static Intent createSubscriptionFAQIntent(final Context context)
	{
		final Intent i = createIntent(context, InfoActivity.class);
		i.putExtra(EXTRA_SELECTED_TAB, TAB_SUBSCRIPTION_FAQ);
		i.putExtra(EXTRA_SELECTED_TAB_ONLY, true);
		return i;
	}
}
