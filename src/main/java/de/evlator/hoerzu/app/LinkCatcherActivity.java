/*
 * Invisible activity that turns an incoming link into a launch of ProgramActivity and then
 * finishes. A VIEW intent whose host is "subscription" (any case) opens the subscription view and
 * forwards the full URL when it has a query. Any other intent gets the application's startup
 * intent or a plain ProgramActivity intent. The new-task and clear-task flags make the target
 * start a fresh task.
 */
package de.evlator.hoerzu.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.util.IHiddenActivity;

public class LinkCatcherActivity extends AbstractHoerzuActivity implements IHiddenActivity
{
	private static final String	URL_FRAGMENT_SUBSCRIPTION	= "subscription";

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// den aktuellen intent melden
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(final Intent intent)
	{
		super.onNewIntent(intent);

		Intent ii = null;
		final String action = intent.getAction();
		final Uri url = intent.getData();

		if (Intent.ACTION_VIEW.equals(action) && url != null)
		{
			final String query = url.getQuery();
			final String host = url.getHost();
			if (host != null && host.length() > 0 && host.equalsIgnoreCase(URL_FRAGMENT_SUBSCRIPTION))
			{
				ii = new Intent(this, ProgramActivity.class);
				// The view is passed as its enum ordinal.
				ii.putExtra("toOpenView", KlackViewEnum.subscription.ordinal());
				ii.putExtra("fromExtern", true);

				if (query != null && query.length() > 0)
				{
					// weitergehende parameter, an die view weiter geben
					ii.putExtra("url_from_extern", url.toString());
				}
			}
		}

		// hat sich nichts ergeben, dann gehts auf die programmguide
		if (ii == null)
		{
			if (getApplication() instanceof de.evlator.hoerzu.app.Application)
			{
				ii = ((Application) getApplication()).getStartupIntent();
			}
			else
			{
				ii = new Intent(this, ProgramActivity.class);
			}
		}

		if (ii != null)
		{
			ii.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ii.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(ii);
		}

		// Finishes on every path, so this activity never stays on screen.
		finish();
	}

	@Override
	public void foo()
	{
		// nix zu tun...
	}
}
