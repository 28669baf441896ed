/*
 * Passes the launching intent's data URI, with its first six characters dropped, to the registered
 * PIT callback if there is one, then finishes without showing a layout.
 */
package de.evlator.hoerzu.app;

import android.os.Bundle;

import de.evlator.gong.ui.GenericWebViewClient;

public class PITBridgeActivity extends AbstractHoerzuActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// url auflösen
		GenericWebViewClient.AbstractPITCallback pit = GenericWebViewClient.getInstance().getPITCallback();
		if (pit != null)
			pit.onPITUrl(this, null, getIntent().getData().toString().substring(6));

		finish();
	}
}
