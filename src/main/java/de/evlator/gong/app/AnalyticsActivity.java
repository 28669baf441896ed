/*
 * Base activity that adds three behaviours to AppCompatActivity. Back presses are ignored between
 * saving instance state and the next create, start, resume or restore. An orientation configured
 * in ConfigurationObserver is applied on create, post-create and resume. Page views are forwarded
 * to AbstractApplication with consecutive duplicates dropped, and the last tracked page is
 * forgotten in onStop so a returning screen is tracked again.
 */
package de.evlator.gong.app;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;

import de.evlator.gong.base.R;
import de.evlator.util.DebugFlags;
import de.evlator.util.IFloatingActivity;
import de.evlator.util.Log;

public abstract class AnalyticsActivity extends AppCompatActivity {

	private String aTrackCurrentViewLast, aTrackCurrentViewLastHint;
	/**
	 * Set only by onSaveInstanceState and cleared by the later lifecycle callbacks. While it is
	 * set, onBackPressed does nothing.
	 */
	private boolean aBlockOnBackPressed;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aBlockOnBackPressed = false;
		checkConfig();
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		checkConfig();
	}

	@Override
	protected void onStart() {
		super.onStart();
		aBlockOnBackPressed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		aBlockOnBackPressed = false;
		checkConfig();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		aBlockOnBackPressed = true;
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		aBlockOnBackPressed = false;
	}

	@Override
	public void onBackPressed() {
		if (!aBlockOnBackPressed && !isFinishing()) {
			super.onBackPressed();
		}
	}

	/**
	 * Skipped for floating activities and when the useConfigurationFile resource is false. The
	 * configured orientation is applied only when it is not unspecified and differs from the
	 * current request.
	 */
	private void checkConfig() {
		if (!(this instanceof IFloatingActivity)
				&& getResources().getBoolean(R.bool.useConfigurationFile)) {
			final int tCurrentOrientation = getRequestedOrientation();
			final int tOrientation = ConfigurationObserver
					.getOrientationForActivity(this);
			if (tOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
					&& tOrientation != tCurrentOrientation) {
				setRequestedOrientation(tOrientation);
			}
		}
	}

	/**
	 * Returning true drops the request. That always happens when it equals the current request. On
	 * API level 26 it also happens when the current request is BEHIND or the window or theme is
	 * floating, since that release rejects fixed orientations for non-fullscreen activities.
	 */
	private boolean shouldInterceptRequestOrientation(final int orientation) {
		if (getRequestedOrientation() == orientation) {
			return true;
		}

		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
			if (getRequestedOrientation() == orientation
					|| getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_BEHIND) {
				return true;
			}

			if (getWindow().isFloating()) {
				return true;
			}

			final TypedValue tValue = new TypedValue();
			if (getTheme().resolveAttribute(android.R.attr.windowIsFloating,
					tValue, true)) {
				return tValue.data != 0;
			}
		}

		return false;
	}

	@Override
	public void setRequestedOrientation(int orientation) {
		if (shouldInterceptRequestOrientation(orientation)) {
			return;
		}

		super.setRequestedOrientation(orientation);
	}

	@Override
	protected void onStop() {
		clearLastTrackCurrentView();
		super.onStop();
	}

	protected void onSessionStart() {
	}

	protected void onSessionStop() {
	}

	protected void trackPageView(final String tPath) {
		trackPageView(tPath, null);
	}

	protected void trackPageView(final String tPath, final String tName) {
		AbstractApplication.trackPageView(this, tPath, tName, 0);
	}

	/**
	 * Null or empty paths are skipped and logged only when analytics debugging is on. A leading
	 * slash is added, e.g. epg becomes /epg. A page view is sent only when the path or the hint
	 * differs from the last tracked pair; two null hints count as equal.
	 */
	protected void trackCurrentPageView(final String tPath) {
		final String currentTrackHint = getCurrentTrackHint();

		if (tPath == null || tPath.length() <= 0) {
			if (DebugFlags.ANALYTICS_TRACKING) {
				if (tPath == null) {
					Log.w(this, ".trackCurrentPageView(null, "
							+ currentTrackHint + ")");
				} else {
					Log.w(this, ".trackCurrentPageView(<empty>, "
							+ currentTrackHint + ")");
				}
			}
			return;
		}

		final String path = tPath.charAt(0) != '/' ? "/" + tPath : tPath;
		if (path.equals(aTrackCurrentViewLast)
				&& ((aTrackCurrentViewLastHint != null && aTrackCurrentViewLastHint
						.equals(currentTrackHint)) || (aTrackCurrentViewLastHint == null && currentTrackHint == null))) {
			if (DebugFlags.ANALYTICS_TRACKING) {
				Log.w(this, ".trackCurrentPageView(" + path + ", "
						+ currentTrackHint + ") [DUPLICATE]");
			}
			return;
		}

		aTrackCurrentViewLast = path;
		aTrackCurrentViewLastHint = currentTrackHint;
		trackPageView(path, currentTrackHint);
		if (DebugFlags.ANALYTICS_TRACKING) {
			Log.d(this, ".trackCurrentPageView(" + path + ", "
					+ currentTrackHint + ")");
		}
	}

	protected void trackEvent(final String category, final String action,
			final String label) {
		// -1 stands in for the value when the caller gives none.
		trackEvent(category, action, label, -1);
	}

	protected void trackEvent(final String category, final String action,
			final String label, final float value) {
		AbstractApplication.trackEvent(this, category, action, label, value);
	}

	protected void trackCampaignData(final String url, final String data) {
		AbstractApplication.trackCampaignData(this, url, data);
	}

	/**
	 * After this, the next trackCurrentPageView is sent even for the same path. The application is
	 * told only if something had been tracked.
	 */
	protected void clearLastTrackCurrentView() {
		if (aTrackCurrentViewLast != null) {
			aTrackCurrentViewLast = null;
			aTrackCurrentViewLastHint = null;
			AbstractApplication.clearLastPageView(this);
		}
	}

	/**
	 * Subclasses return a hint to attach to page views; null means none.
	 */
	protected String getCurrentTrackHint() {
		return null;
	}

}
