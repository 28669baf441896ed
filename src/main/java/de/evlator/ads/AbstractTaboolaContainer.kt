/*
 * Extends AdsContainer with empty, overridable request, refresh, pause, resume and destroy hooks,
 * so subclasses supply all ad behavior.
 */
package de.evlator.ads

import android.content.Context

abstract class AbstractTaboolaContainer constructor(context: Context) : AdsContainer(context)
{
	companion object
	{
		private const val TAG = "AbstractTaboolaContainer"
	}

	/**
	 * Starts null, and this class never assigns it.
	 */
	protected var settings: TaboolaAdsProvider.Companion.AdPlaceData? = null

	@Suppress("UNUSED_PARAMETER")
	internal open fun requestAd(context: Context, data: TaboolaAdsProvider.Companion.AdPlaceData, extraData: AdsExtraData? = null)
	{
	}

	internal open fun onRefresh()
	{
	}

	internal open fun onPause()
	{
	}

	internal open fun onResume()
	{
	}

	internal open fun onDestroy()
	{
	}
}
