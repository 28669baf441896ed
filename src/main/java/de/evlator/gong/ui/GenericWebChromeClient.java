/*
 * Shows and hides progress views that sit beside a WebView, with per-WebView state kept in a
 * ProgressData stored as a view tag. startProgress marks a URL as loading, onProgressChanged moves
 * the bar's image level and ends loading at 100, and stopProgress ends it directly; each then
 * calls updateProgress to set visibility. isProgressing reads the state without creating it. One
 * shared instance serves every WebView, since the state lives on the views.
 */
package de.evlator.gong.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.widget.ImageView;

import de.evlator.gong.base.R;
import de.evlator.util.DebugFlags;
import de.evlator.util.Log;

import java.util.Locale;

public class GenericWebChromeClient extends WebChromeClient {

	private static GenericWebChromeClient instance;
	
	private GenericWebChromeClient() {
	}
	
	public static synchronized GenericWebChromeClient getInstance() {
		if (instance == null) {
			instance = new GenericWebChromeClient();
		}
		return instance;
	}

	/**
	 * Per-WebView state; url is the page passed to startProgress and is cleared when loading ends.
	 */
	private static class ProgressData {
		boolean isLoading;

		String url;

		View viewProgressAnimation;
		
		ImageView viewProgressBar;
	}
	
	/**
	 * On first use the WebView's siblings are searched for a view with id progress and an
	 * ImageView with id progressbar, stopping once both are found. The result is tagged even when
	 * nothing was found, so each WebView is searched once. With pCreate false, an unseen WebView
	 * yields null.
	 */
	private static ProgressData getData(android.webkit.WebView pView, boolean pCreate) {
		ProgressData lData = (ProgressData) pView.getTag(R.id.progress);
		if ((lData == null) && pCreate) {
			lData = new ProgressData();
			ViewParent lVp = pView.getParent();
			if (lVp instanceof ViewGroup) {
				ViewGroup lParent = (ViewGroup) lVp;
				int i, lChildCount = lParent.getChildCount();
				View lChild;
				for (i = 0; (i < lChildCount) && ((lData.viewProgressBar == null) || (lData.viewProgressAnimation == null)); i++) {
					lChild = lParent.getChildAt(i);
					if (lChild.getId() == R.id.progress) {
						lData.viewProgressAnimation = lChild;
					} else if ((lChild.getId() == R.id.progressbar) && (lChild instanceof ImageView)) {
						lData.viewProgressBar = (ImageView) lChild;
					}
				}
			}
			pView.setTag(R.id.progress, lData);
		}
		return lData;
	}

	@Override
	public void onProgressChanged(android.webkit.WebView pView, int pProgress) {
		if (DebugFlags.WEBVIEW_CLIENT_PROGRESS) {
			Log.d(this, ".onProgressChanged(..., " + pProgress + ") - " + pView.getUrl());
		}

		ProgressData lData = getData(pView, true);
		if (lData != null) {
			lData.isLoading = (pProgress < 100);
			if (lData.isLoading) {
				if (lData.viewProgressBar != null) {
					// Progress 0 to 100 maps to drawable levels 0 to 10000, so 45 gives 4500.
					lData.viewProgressBar.setImageLevel(Math.max(0, pProgress) * 100);
				}
			} else {
				if (lData.viewProgressBar != null) {
					lData.viewProgressBar.setImageLevel(10000);
				}
				// Loading ends at 100 and the URL is cleared, so updateProgress hides the views.
				lData.url = null;
			}
			
			updateProgress(pView, lData);
		}
	}
	
	static void startProgress(android.webkit.WebView pView, String lUrl) {
		// javascript: URLs are skipped, compared in lower case under an English locale. A null URL
		// still marks loading, but with no URL stored the views stay hidden.
		if ((lUrl == null) || !lUrl.toLowerCase(Locale.ENGLISH).startsWith("javascript:")) {
			ProgressData lData = getData(pView, true);
			if (lData != null) {
				lData.isLoading = true;
				lData.url = lUrl;
				if (lData.viewProgressBar != null) {
					lData.viewProgressBar.setImageLevel(0);
				}
				
				updateProgress(pView, lData);
			}
		}
	}
	
	static void stopProgress(android.webkit.WebView pView) {
		ProgressData lData = getData(pView, true);
		if (lData != null) {
			lData.isLoading = false;
			lData.url = null;
			if (lData.viewProgressBar != null) {
				lData.viewProgressBar.setImageLevel(10000);
			}

			updateProgress(pView, lData);
		}
	}

	private static void updateProgress(android.webkit.WebView pView, final ProgressData pData) {
		// Views show only while loading with a known URL, so progress events alone never reveal
		// them unless startProgress stored a URL.
		if (pData.isLoading && (pData.url != null)) {
			if (DebugFlags.WEBVIEW_CLIENT_PROGRESS) {
				Log.d(GenericWebChromeClient.class, ".updateProgress(..., ...) - showing");
			}
			if ((pData.viewProgressAnimation != null) && (pData.viewProgressAnimation.getVisibility() != View.VISIBLE)) {
				pData.viewProgressAnimation.setVisibility(View.VISIBLE);
			}
			if ((pData.viewProgressBar != null) && (pData.viewProgressBar.getVisibility() != View.VISIBLE)) {
				pData.viewProgressBar.setVisibility(View.VISIBLE);
			}
		} else {
			if (DebugFlags.WEBVIEW_CLIENT_PROGRESS) {
				Log.d(GenericWebChromeClient.class, ".updateProgress(..., ...) - not showing");
			}
			if ((pData.viewProgressAnimation != null) && (pData.viewProgressAnimation.getVisibility() != View.GONE)) {
				pData.viewProgressAnimation.setVisibility(View.GONE);
			}
			if ((pData.viewProgressBar != null) && (pData.viewProgressBar.getVisibility() != View.GONE)) {
				// Hiding the bar is posted to run later, while the animation view is hidden at
				// once.
				pData.viewProgressBar.post(new Runnable() {
					
					@Override
					public void run() {
						pData.viewProgressBar.setVisibility(View.GONE);
					}
				});
			}
		}
	}
	
	static boolean isProgressing(android.webkit.WebView pView, String lUrl) {
		ProgressData lData = getData(pView, false);
		// A null URL matches any load in progress; otherwise it must equal the URL given to
		// startProgress.
		return (lData != null) && lData.isLoading && ((lUrl == null) || lUrl.equals(lData.url));
	}

}
