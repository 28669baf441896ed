/*
 * Extends the platform WebView with JavaScript enabled, a user agent extended from a string
 * resource, shared client singletons and a script bridge named pitApp. Its onPause and onResume
 * calls are counted, so the platform pause takes effect on the first pause and is lifted only when
 * every pause has had a matching resume. Attaching to a window counts as a resume and detaching
 * counts as a pause. Static helpers search a parent view for web views and load, reload, stop,
 * pause, resume or destroy them, while page-load progress is tracked through
 * GenericWebChromeClient.
 */
package de.evlator.gong.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;

import de.evlator.gong.base.R;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.DebugFlags;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.util.Collection;

public class WebView extends android.webkit.WebView implements GlobalTextScaleService.IGlobalTextScaleObserver {

	/**
	 * Flag read and written only through its accessors.
	 */
	private boolean aPITOnResizeEventEnabled = true;
	/**
	 * Nesting depth of pause calls. For example, two onPause calls followed by one onResume leave
	 * it at 1, so the view stays paused.
	 */
	private int aPaused;

	private boolean aGlobalTextScaleAware;
	private float aGlobalTextScale;

	private SecondaryEventListener aSecondaryEventListener;

	public WebView(final Context pContext) {
		this(pContext, null);
	}

	public WebView(final Context pContext, final AttributeSet pAttrs) {
		this(pContext, pAttrs, android.R.attr.webViewStyle);
	}

	@SuppressWarnings("deprecation")
	public WebView(final Context pContext, final AttributeSet pAttrs, final int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);

		// read relevant gong specific attrs from our styleable
		final TypedArray a = pContext.getTheme().obtainStyledAttributes(pAttrs, R.styleable.WebView, pDefStyle, 0);
		for (int i = 0, c = a.getIndexCount(); i < c; i++) {
			final int attr = a.getIndex(i);
			if (attr == R.styleable.WebView_android_colorBackground) {
				setBackgroundColor(a.getColor(attr, 0xFFFFFFFF));
			}
		}
		// The TypedArray must be recycled after use. Nothing may read it past this point.
		a.recycle();

		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
		final WebSettings aWebSettings = getSettings();
		if (aWebSettings != null) {
			// append additional user agent values from localized resources
			final String lAdditionalUserAgent = getResources().getString(R.string.user_agent);
			if ((lAdditionalUserAgent != null) && (lAdditionalUserAgent.length() > 0)) {
				// try to append app specific values if present
				final String lCurrentUserAgent = aWebSettings.getUserAgentString();
				// Joins the resource value to the default agent with a space. If the default agent
				// is null or empty, the resource value is used alone.
				aWebSettings.setUserAgentString((lCurrentUserAgent != null) && (lCurrentUserAgent.length() > 0) ? lCurrentUserAgent + " " + lAdditionalUserAgent : lAdditionalUserAgent);
			}

			aWebSettings.setJavaScriptEnabled(true);
			aWebSettings.setUseWideViewPort(false);

			aWebSettings.setNeedInitialFocus(false);
		}

		setWebViewClient(GenericWebViewClient.getInstance());
		setWebChromeClient(GenericWebChromeClient.getInstance());
		// Page scripts reach PITJSObject under the name pitApp.
		addJavascriptInterface(new PITJSObject(), "pitApp");

		aPITOnResizeEventEnabled = true;
		if (aGlobalTextScaleAware) {
			updateGlobalScaledTextSize();
		}
	}

	@Override
	public void loadUrl(final String pURL) {
		if (DebugFlags.WEBVIEW_LOAD_URL) {
			if (DebugFlags.WEBVIEW_COOKIES) {
				// A javascript: URL carries no cookies of its own, so the cookie of the page
				// currently shown is logged instead.
				Log.d(this, new StringBuilder(".loadUrl(").append(pURL).append(")\n[cookie=")
					.append((String)Helper.selectNotNull(CookieManager.getInstance().getCookie((String)Helper.selectNotNull(pURL.startsWith("javascript:") ? getUrl() : pURL, pURL, "")), ""))
					.append("]").toString());
			} else {
				Log.d(this, ".loadUrl(" + pURL + ")");
			}
		}

		// Progress is registered before the load starts, so the static loadUrl helper's
		// isProgressing check sees it for this URL.
		GenericWebChromeClient.startProgress(this, pURL);
		super.loadUrl(pURL);
	}

	@Override
	public void reload() {
		if (DebugFlags.WEBVIEW_RELOAD) {
			if (DebugFlags.WEBVIEW_COOKIES) {
				Log.d(this, ".reload() [url=" + getUrl() + "]\n[cookie=" + (String)Helper.selectNotNull(CookieManager.getInstance().getCookie(getUrl()), "") + "]");
			} else {
				Log.d(this, ".reload() [url=" + getUrl() + "]");
			}
		}

		// Clears any tracked progress before the platform reload.
		GenericWebChromeClient.stopProgress(this);
		super.reload();
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int ow, final int oh) {
		super.onSizeChanged(w, h, ow, oh);

		// Forwards every size change to the shared client together with this view.
		GenericWebViewClient.getInstance().onSizeChanged(this, w, h, ow, oh);
	}

	/**
	 * includes {@link WebView}s
	 */
	public static Collection<android.webkit.WebView> getGenericWebViews(final View pParent) {
		return ViewUtil.findViewsByClass(pParent, android.webkit.WebView.class);
	}

	public static Collection<WebView> getWebViews(final View pParent) {
		return ViewUtil.findViewsByClass(pParent, WebView.class);
	}

	/**
	 * includes {@link WebView}s
	 */
	public static android.webkit.WebView getGenericWebView(final View pParent) {
		return ViewUtil.findViewByClass(pParent, android.webkit.WebView.class);
	}

	public static WebView getWebView(final View pParent) {
		return ViewUtil.findViewByClass(pParent, WebView.class);
	}

	public static boolean loadUrl(final View pParent, final String pUrl) {
		return loadUrl(pParent, pUrl, false);
	}

	/**
	 * Returns true only if a load or reload was started. When the URL is already shown, it reloads
	 * only if pForce is set. Otherwise it skips the load while the same URL is still in progress.
	 * It returns false when no such view exists. A null pUrl throws NullPointerException once a
	 * view is found.
	 */
	public static boolean loadUrl(final View pParent, final String pUrl, final boolean pForce) {
		final WebView eWebView = getWebView(pParent);
		if (eWebView != null) {
			if (pUrl.equals(eWebView.getUrl())) {
				if (pForce) {
					eWebView.reload();
					return true;
				}
			} else {
				if (!GenericWebChromeClient.isProgressing(eWebView, pUrl)) {
					eWebView.loadUrl(pUrl);
					return true;
				}
			}
		}
		return false;
	}

	public static void postUrl(final View pParent, final String pUrl, final byte[] pPostData) {
		final WebView eWebView = getWebView(pParent);
		if (eWebView != null) {
			eWebView.postUrl(pUrl, pPostData);
		}
	}

	public static void reload(final View pParent) {
		final WebView eWebView = getWebView(pParent);
		if (eWebView != null) {
			eWebView.reload();
		}
	}

	public static void stopLoading(final View pParent, final boolean pResetToAboutBlank) {
		for (final WebView eWebView : getWebViews(pParent)) {
			// A progress of 100 means loading has finished, so only unfinished views are stopped
			// and optionally blanked.
			if (eWebView.getProgress() != 100) {
				eWebView.stopLoading();
				if (pResetToAboutBlank) {
					eWebView.loadUrl("about:blank");
				}
			}
		}
	}

	public static void freeMemory(final View pParent) {
	}

	/**
	 * destroys only web views without parent or which could be removed from their parent
	 */
	public static void destroy(final View pParent) {
		// Covers plain platform web views as well as this subclass.
		for (final android.webkit.WebView eWebView : getGenericWebViews(pParent)) {
			boolean lDestroy = true;
			final ViewParent eParent = eWebView.getParent();
			if (eParent instanceof ViewGroup) {
				try {
					((ViewGroup)eParent).removeView(eWebView);
				} catch (final Throwable tr) {
					// A view that could not be removed is logged and left undestroyed.
					Log.e(WebView.class, tr);
					lDestroy = false;
				}
			} else if (eParent != null) {
				// A parent that is not a ViewGroup cannot remove the view, so it is kept.
				lDestroy = false;
			}
			if (lDestroy) {
				eWebView.destroy();
			}
		}
	}

	public static void onPause(final View pParent) {
		for (final WebView eWebView : getWebViews(pParent)) {
			// Goes through the counting override, so each call must later be balanced by onResume.
			eWebView.onPause();
		}
	}

	public static void onGenericPause(final View pParent) {
		for (final android.webkit.WebView eWebView : getGenericWebViews(pParent)) {
			// Plain platform web views here are paused without counting.
			eWebView.onPause();
		}
	}

	public static void onResume(final View pParent) {
		for (final WebView eWebView : getWebViews(pParent)) {
			eWebView.onResume();
		}
	}

	public static void onGenericResume(final View pParent) {
		for (final android.webkit.WebView eWebView : getGenericWebViews(pParent)) {
			eWebView.onResume();
		}
	}

	public static boolean hasUrl(final View pParent) {
		final WebView eWebView = getWebView(pParent);
		if (eWebView != null) {
			final String lUrl = eWebView.getUrl();
			return (lUrl != null) && (lUrl.length() > 0);
		}
		return false;
	}

	public static String getUrl(final View pParent) {
		final WebView eWebView = getWebView(pParent);
		return eWebView != null ? Helper.selectNotEmpty(eWebView.getUrl()) : null;
	}

	public static void clearCache(final Context pContext) {
		try {
			// Builds a throwaway view only to clear the shared cache, including disk files. Any
			// failure is ignored.
			new WebView(pContext).clearCache(true);
		} catch (final Throwable ignore) {
		}
	}

	public boolean isPITOnResizeEventEnabled() {
		return aPITOnResizeEventEnabled;
	}

	public void setPITOnResizeEventEnabled(final boolean pPITOnResizeEventEnabled) {
		this.aPITOnResizeEventEnabled = pPITOnResizeEventEnabled;
	}

	@Override
	public void onPause() {
		// Post-increment: only the move from 0 to 1 pauses the platform view.
		if (aPaused++ == 0) {
			super.onPause();
		}
	}

	@Override
	public void onResume() {
		// Guards against dropping below zero when resume is called without a prior pause.
		if (aPaused > 0) {
			if (--aPaused == 0) {
				super.onResume();
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (aGlobalTextScaleAware) {
			GlobalTextScaleService.unregisterObserver(this);
		}
		// Balanced by the onResume in onAttachedToWindow, so a detached view stays paused until it
		// is reattached.
		onPause();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		onResume();
		if (aGlobalTextScaleAware) {
			GlobalTextScaleService.registerObserver(this);
			// Scale changes made while the view was detached were not observed, so the current
			// value is read again here.
			aGlobalTextScale = GlobalTextScaleService.getTextScale(getContext());
			updateGlobalScaledTextSize();
		}
	}

	@Override
	public void onGlobalTextScaleChanged(final float pGlobalTextScale) {
		aGlobalTextScale = pGlobalTextScale;
		if (aGlobalTextScaleAware) {
			updateGlobalScaledTextSize();
		}
	}

	private void updateGlobalScaledTextSize() {
		try {
			// Any failure while applying the zoom is ignored, leaving the previous text size.
			updateGlobalScaledTextSize_ICS();
		} catch (final Throwable tr) {}
	}

	private void updateGlobalScaledTextSize_ICS() {
		final WebSettings aWebSettings = getSettings();
		if (aWebSettings != null) {
			// Converts the scale factor to a percent zoom, for example 1.15 to 115.
			aWebSettings.setTextZoom(Math.round(aGlobalTextScale * 100f));
		}
	}

	@SuppressWarnings("deprecation")
	private void updateGlobalScaledTextSize_Base() {
		final WebSettings aWebSettings = getSettings();
		if (aWebSettings != null) {
			final float lPercentScale = aGlobalTextScale * 100f;
			if (lPercentScale < 62.5f) {
				aWebSettings.setTextSize(WebSettings.TextSize.SMALLEST);
			} else if (lPercentScale < 87.5f) {
				aWebSettings.setTextSize(WebSettings.TextSize.SMALLER);
			} else if (lPercentScale < 125f) {
				aWebSettings.setTextSize(WebSettings.TextSize.NORMAL);
			} else if (lPercentScale < 175f) {
				aWebSettings.setTextSize(WebSettings.TextSize.LARGER);
			} else {
				aWebSettings.setTextSize(WebSettings.TextSize.LARGEST);
			}
		}
	}

	public SecondaryEventListener getSecondaryEventListener() {
		return aSecondaryEventListener;
	}

	public void setSecondaryEventListener(final SecondaryEventListener pSecondaryEventListener) {
		this.aSecondaryEventListener = pSecondaryEventListener;
	}

	/**
	 * Methods called from page scripts under the name pitApp. The platform runs them on a thread
	 * other than the UI thread. Each one delegates to the PIT callback of the shared client and
	 * does nothing, or returns null, while no callback is set.
	 */
	private class PITJSObject {

		@JavascriptInterface
		public void setStatusText(final String pStatusText) {
			GenericWebViewClient.AbstractPITCallback pitCallback = GenericWebViewClient.getInstance().getPITCallback();
			if (pitCallback != null) {
				pitCallback.onStatusText(getContext(), WebView.this, pStatusText);
			}
		}

		@JavascriptInterface
		public String getAppVersion() {
			GenericWebViewClient.AbstractPITCallback pitCallback = GenericWebViewClient.getInstance().getPITCallback();
			return pitCallback != null ? pitCallback.getAppVersion(getContext()) : null;
		}
	}

	/**
	 * Stored and returned only through the accessors.
	 */
	public interface SecondaryEventListener {

		public void onPageFinished(WebView pWebView, String pUrl);

	}

}
