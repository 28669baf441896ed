/*
 * Lazily created singleton that answers GenericWebViewClient callbacks from web pages on phones. A
 * detail request goes first to a hosting AbstractHoerzuActivity; if that declines, it starts
 * ProgramDetailActivity. Status text is moved to the UI thread. Page load, scale and size changes
 * push the width, height, a landscape flag and the scale into the page's pitWeb object through a
 * javascript: URL. Share, repetition, error and close return false.
 */
package de.evlator.hoerzu.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.webkit.WebView;

import de.lorvanix.base.app.AbstractFunkeActivity;
import de.evlator.app.ContextProvider;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.AbstractEPGActivity;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.ui.GenericWebViewClient;
import de.evlator.util.Log;

public class PhonePITCallback extends GenericWebViewClient.AbstractPITCallback
{
	private static PhonePITCallback mInstance;

	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public static synchronized GenericWebViewClient.AbstractPITCallback getInstance()
	{
		if (mInstance == null)
			mInstance = new PhonePITCallback();

		return mInstance;
	}

	@Override
	public boolean onShowDetails(final Context context, final WebView view, final long broadcastId)
	{
		return onShowDetails(context, view, broadcastId, -1);
	}

	@Override
	public boolean onShowDetails(final Context context, final WebView view, final long broadcastId, final int repetitionIdx)
	{
		// standard activity prüfen ob wir direkt darauf zugreifen können
		if (context instanceof AbstractHoerzuActivity)
		{
			// The activity also receives the WebView's original URL; if it returns false, a new
			// detail activity is started below.
			if (((AbstractHoerzuActivity) context).onShowDetails(broadcastId, repetitionIdx, view != null ? view.getOriginalUrl() : null))
				return true;
		}

		// alles andere, sprich webviews, machen wir ueber einen neuen intent
		final Intent i = AbstractHoerzuActivity.createIntent(context, ProgramDetailActivity.class);
		i.putExtra(ProgramDetailActivity.EXTRA_DETAIL_ID, broadcastId);
		Context c;
		// A context that is not an Activity is swapped for the one from ContextProvider before
		// starting the activity.
		if (!(context instanceof Activity))
			c = ContextProvider.getAnyContext();
		else
			c = context;
		c.startActivity(i);

		return true;
	}

	@Override
	public void onStatusText(final Context context, final WebView view, final String text)
	{
		if (context instanceof AbstractEPGActivity)
		{
			// A call off the main thread is reposted to the UI thread with a null view and returns
			// at once.
			if (context.getMainLooper().getThread() != Thread.currentThread())
			{
				((AbstractEPGActivity) context).runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						onStatusText(context, null, text);
					}
				});
				return;
			}

			((AbstractEPGActivity) context).setShortMessage(text, Long.MAX_VALUE);
		}
	}

	@Override
	public boolean onClose(final Context context, final WebView view)
	{
		// XXX hier können wir auch finish() machen oder was auch immer...
		return false;
	}

	@Override
	public String getAppVersion(final Context context)
	{
		return de.evlator.gong.app.AbstractApplication.getAppVersion(context);
	}

	@Override
	public void onPageLoaded(final Context context, final WebView view)
	{
		// Skipped for a null view or for this package's WebView when its resize events are off;
		// any other WebView always gets the script.
		if (view == null || view instanceof de.evlator.gong.ui.WebView && !((de.evlator.gong.ui.WebView) view).isPITOnResizeEventEnabled())
		{
			return;
		}

		// ein vorhandenes pitWeb ueber groesse, ausrichtung und skalierung informieren
		final StringBuilder b = new StringBuilder();
		// The script calls pitWeb only when the page defines it, so pages without it are
		// unaffected. For a 360x640 portrait view at scale 2.0 it calls
		// pitWeb.onSizeChanged(360,640,0,2.0).
		b.append("javascript:(function(){if(typeof pitWeb!=='undefined'){pitWeb.onSizeChanged(");
		b.append(view.getWidth()).append(",").append(view.getHeight()).append(",");
		b.append(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "1" : "0").append(",").append(view.getScale());
		b.append(");}})();");
		view.loadUrl(b.toString());
	}

	@Override
	public void onScaleChanged(final Context context, final WebView view, final float oldScale, final float newScale)
	{
		if (view == null || view instanceof de.evlator.gong.ui.WebView && !((de.evlator.gong.ui.WebView) view).isPITOnResizeEventEnabled())
		{
			return;
		}

		// ein vorhandenes pitWeb ueber groesse, ausrichtung und skalierung informieren
		final StringBuilder b = new StringBuilder();
		b.append("javascript:(function(){if(typeof pitWeb!=='undefined'){pitWeb.onSizeChanged(");
		b.append(view.getWidth()).append(",").append(view.getHeight()).append(",");
		b.append(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "1" : "0").append(",");
		// The scale comes from the callback argument rather than from the view.
		b.append(newScale);
		b.append(");}})();");
		view.loadUrl(b.toString());
	}

	@Override
	public void onSizeChanged(final Context context, final WebView view, final int newWidth, final int newHeight, final int oldWidth, final int oldHeight)
	{
		if (view == null || view instanceof de.evlator.gong.ui.WebView && !((de.evlator.gong.ui.WebView) view).isPITOnResizeEventEnabled())
		{
			return;
		}

		// ein vorhandenes pitWeb ueber groesse, ausrichtung und skalierung informieren
		final StringBuilder b = new StringBuilder();
		b.append("javascript:(function(){if(typeof pitWeb!=='undefined'){pitWeb.onSizeChanged(");
		// Width and height come from the callback arguments rather than from the view.
		b.append(newWidth).append(",").append(newHeight).append(",");
		b.append(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "1" : "0").append(",").append(view.getScale());
		b.append(");}})();");
		view.loadUrl(b.toString());
	}

	@Override
	public boolean onReceivedError(final Context context, final WebView view, final int errorCode, final String msg, final String url)
	{
		// nix tun...
		return false;
	}

	@Override
	public boolean onShare(final Context context, final WebView view, final String iconUrl, final String imageUrl, final String linkUrl, final String sector, final String service, final String text, final String url)
	{
		// kein specialhandling
		return false;
	}

	@Override
	public boolean onShowRepetition(final Context context, final WebView view, final long broadcastId)
	{
		// kein specialhandling
		return false;
	}

	@Override
	public boolean onShowView(final Context context, final WebView view, final String view2Show)
	{
		// The name must match a KlackViewEnum constant exactly; an unknown name is logged and
		// ignored. The method returns true in every case.
		if (view2Show != null && context instanceof AbstractFunkeActivity)
		{
			KlackViewEnum day;
			try
			{
				day = KlackViewEnum.valueOf(view2Show);
			}
			catch (final IllegalArgumentException t)
			{
				Log.e(this, t);
				return true;
			}

			((AbstractFunkeActivity) context).onShowKlackView(day);
		}

		return true;
	}
}
