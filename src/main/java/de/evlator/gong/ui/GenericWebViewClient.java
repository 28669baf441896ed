package de.evlator.gong.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Browser;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.ViewConfiguration;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import de.evlator.app.ContextProvider;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.AbstractEPGActivity;
import de.evlator.gong.app.NetworkDownActivity;
import de.evlator.gong.base.R;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.net.NetworkStatusTracker;
import de.evlator.ui.dialog.MessageDialog;
import de.evlator.util.DebugFlags;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.json.JSONObject;

public class GenericWebViewClient extends WebViewClient {
	public static abstract class AbstractPITCallback {
		public abstract void onScaleChanged(Context pContext, android.webkit.WebView pWebView, float pOldScale, float pNewScale);

		public abstract void onSizeChanged(Context pContext, android.webkit.WebView pWebView, int pW, int pH, int pOldW, int pOldH);

		public abstract void onPageLoaded(Context pContext, android.webkit.WebView pWebView);

		public abstract void onStatusText(Context pContext, android.webkit.WebView pWebView, String pText);

		public abstract boolean onShowDetails(Context pContext, android.webkit.WebView pWebView, long pId, int pRequest);
		
		public abstract boolean onShowDetails(Context pContext, android.webkit.WebView pWebView, long pId);

		public abstract boolean onShowRepetition(Context pContext, android.webkit.WebView pWebView, long pId);

		public abstract boolean onShowView(Context pContext, android.webkit.WebView pWebView, String pName);

		public abstract boolean onShare(Context pContext, android.webkit.WebView pWebView, String pTitle, String pDescription, String pImage, String pUrl, String pPage, String pToken, String pGroups);

		public abstract boolean onClose(Context pContext, android.webkit.WebView pWebView);

		public abstract String getAppVersion(Context pContext);

		public abstract boolean onReceivedError(Context pContext, android.webkit.WebView pWebView, int pErrorCode, String pDescription, String pFailingUrl);

		/**
		 * Elapsed-realtime timestamp of the last accepted pit event, used to debounce bursts.
		 */
		private long mTime = 0;

		public boolean onPITUrl(Context pContext, android.webkit.WebView pWebView, String pUrl) {
			final long lNow = SystemClock.elapsedRealtime();

			// freeze all pit events while a touch event
			if (mTime + ViewConfiguration.getJumpTapTimeout() >= lNow) return true;

			// Only accepted events advance the timestamp, so the freeze window always counts from
			// the last handled action.
			mTime = lNow;

			if (pUrl.startsWith("showDetails/")) {
				// 12 skips "showDetails/". One segment means showDetails/<id>, and two mean
				// showDetails/<id>/<request>; for example "showDetails/42/3" gives id 42 and
				// request 3. Any other segment count reaches the final return false.
				String[] pParts = Helper.split(pUrl.substring(12), '/');
				if (pParts.length == 1) {
					try {
						final long lId = Long.parseLong(pParts[0]);

						return onShowDetails(pContext, pWebView, lId);
					}
					catch (NumberFormatException e) {
						Log.e(this, "pit://" + pUrl, e);
						return false;
					}
				}
				else if (pParts.length == 2) {
					try {
						final long lId = Long.parseLong(pParts[0]);
						final int  iRequest = Integer.parseInt(pParts[1]);

						return onShowDetails(pContext, pWebView, lId, iRequest);
					}
					catch (NumberFormatException e) {
						Log.e(this, "pit://" + pUrl, e);
						return false;
					}
				}
			}
			else if (pUrl.startsWith("showRepetition/")) {
				try {
					// 15 is the length of "showRepetition/"; a non-numeric or empty id is logged
					// and reported as unhandled.
					final long lId = Long.parseLong(pUrl.substring(15));

					return onShowRepetition(pContext, pWebView, lId);
				}
				catch (NumberFormatException e) {
					Log.e(this, "pit://" + pUrl, e);
					return false;
				}
			}
			else if (pUrl.startsWith("share/")) {
				try {
					// The part after "share/" is Base64 of raw deflate data holding a JSON object.
					// A null from inflate leads to false, and invalid Base64 throws and is caught
					// below.
					String pShare = inflate(pUrl.substring(6));
					if (pShare != null) {
						JSONObject pJSONObject = new JSONObject(pShare);
						Log.d(this, ".onPITUrl(..., " + pUrl + ")\n" + pJSONObject.toString());
						// Title and description default to null and are turned into empty strings
						// below. The image comes from key "s" and the URL part from "pic"; page,
						// token and groups fall back to optString's empty default.
						String pTitle = pJSONObject.optString("title", null),
								pDescription = pJSONObject.optString("d", null),
								pImage = pJSONObject.optString("s", null),
								pUrlPart = pJSONObject.optString("pic", null),
								pPage = pJSONObject.optString("n"),
								pToken = pJSONObject.optString("f"),
								pGroups = pJSONObject.optString("l");

						if (pTitle == null) pTitle = "";
						if (pDescription == null) pDescription = "";

						// A share with both title and description empty is dropped and yields
						// false.
						if (pTitle.length() > 0 || pDescription.length() > 0) {
							return onShare(pContext, pWebView, pTitle, pDescription, pImage, pUrlPart, pPage, pToken, pGroups);
						}
					}
				}
				catch (Throwable e) {
					// Any failure, including a JSON parse error, is logged and ends in false.
					Log.e(this, "pit://" + pUrl, e);
				}
			}
			else if (pUrl.startsWith("showView/")) {
				// 9 is the length of "showView/"; the rest, possibly empty, is passed on unchecked
				// as the view name.
				String pName = pUrl.substring(9);
				return onShowView(pContext, pWebView, pName);
			}
			else if (pUrl.equals("setTrackingStatus/0")) {
				// Only the exact paths setTrackingStatus/0 and setTrackingStatus/1 match; any
				// other value yields false.
				AbstractApplication.setTrackingEnabled(pContext, false);
				return true;
			}
			else if (pUrl.equals("setTrackingStatus/1")) {
				AbstractApplication.setTrackingEnabled(pContext, true);
				return true;
			}
			else if (pUrl.startsWith("openCmp/")) {
				Context pContextCmp = pContext;
				// The consent tool wants a FragmentActivity where possible, so a theme wrapper
				// around one is unwrapped by a single level.
				if (!(pContextCmp instanceof FragmentActivity) && pContextCmp instanceof ContextThemeWrapper) {
					pContextCmp = ((ContextThemeWrapper) pContextCmp).getBaseContext();
				}
				AbstractApplication.showPresentConsentTool(pContextCmp);
				return true;
			}

			return false;
		}
	}

	/**
	 * Decodes Base64, then inflates with nowrap=true (raw deflate, no zlib header) in 8 KB chunks.
	 * It returns null on a format error, or when inflate yields zero bytes before finishing, e.g.
	 * truncated input. Each chunk becomes text in the platform default charset, and the Inflater
	 * is released in finally on every path.
	 */
	private static String inflate(String pBase64) {
		final byte[] pBuffer = new byte[8192];
		final Inflater pInflater = new Inflater(true);

		try {
			final byte[] pDeflated = Base64.decode(pBase64, Base64.DEFAULT);
			final StringBuilder pResult = new StringBuilder();

			pInflater.setInput(pDeflated);
			while (!pInflater.finished()) {
				final int iLength = pInflater.inflate(pBuffer);

				if (iLength > 0) {
					pResult.append(new String(pBuffer, 0, iLength));
				}
				else {
					return null;
				}
			}

			return pResult.toString();
		}
		catch (DataFormatException e) {
			Log.e(GenericWebViewClient.class, e);
		} finally {
			pInflater.end();
		}

		return null;
	}

	/**
	 * Created lazily by the synchronized getInstance, so concurrent first calls still produce one
	 * instance.
	 */
	private static GenericWebViewClient	mInstance;

	public static synchronized GenericWebViewClient getInstance() {
		if (mInstance == null) {
			mInstance = new GenericWebViewClient();
		}
		return mInstance;
	}

	protected GenericWebViewClient() {
		// use getInstance()
	}

	private AbstractSession		aSession;
	/**
	 * Held by the single shared instance, so setting it replaces the handler for every WebView
	 * that uses this client.
	 */
	private AbstractPITCallback	mPITCallback;

	public AbstractPITCallback getPITCallback() {
		return mPITCallback;
	}

	public void setPITCallback(AbstractPITCallback pPITCallback) {
		mPITCallback = pPITCallback;
	}

	public void setSession(AbstractSession pSession) {
		aSession = pSession;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(android.webkit.WebView pWebView, String pUrl) {
		// Favicon requests get an empty response with a null body, so they are never fetched.
		if (pUrl.endsWith("/favicon.ico")) {
			return new WebResourceResponse("", "", null);
		}
		return super.shouldInterceptRequest(pWebView, pUrl);
	}

	@Override
	public void onPageStarted(android.webkit.WebView pWebView, String pUrl, Bitmap pFavicon) {
		if (DebugFlags.WEBVIEW_CLIENT_PROGRESS) {
			Log.d(this, ".onPageStarted(..., \"" + pUrl + "\", ...)");
		}
		// Starts the progress display that onPageFinished and onReceivedError stop.
		GenericWebChromeClient.startProgress(pWebView, pUrl);
		super.onPageStarted(pWebView, pUrl, pFavicon);
	}

	@Override
	public void onPageFinished(android.webkit.WebView pWebView, String pUrl) {
		if (DebugFlags.WEBVIEW_CLIENT_PROGRESS) {
			Log.d(this, ".onPageFinished(..., \"" + pUrl + "\")");
		}
		GenericWebChromeClient.stopProgress(pWebView);
		// Cookies are refreshed only after the page finished, before the callback and listener
		// run.
		SessionHandler.cookieRefresh(pWebView.getContext(), pUrl);
		if (mPITCallback != null) mPITCallback.onPageLoaded(pWebView.getContext(), pWebView);
		// Only the app's own WebView subclass carries a secondary listener, such as
		// PrivacyWebViewHelper, which adds content to the finished page.
		if (pWebView instanceof de.evlator.gong.ui.WebView) {
			de.evlator.gong.ui.WebView pGongWebView = (de.evlator.gong.ui.WebView) pWebView;
			de.evlator.gong.ui.WebView.SecondaryEventListener pSecondaryEventListener = pGongWebView.getSecondaryEventListener();
			if (pSecondaryEventListener != null) {
				pSecondaryEventListener.onPageFinished(pGongWebView, pUrl);
			}
		}
		super.onPageFinished(pWebView, pUrl);
	}

	@Override
	public boolean shouldOverrideUrlLoading(android.webkit.WebView pWebView, String pUrl) {
		// Dialogs and intents below prefer an Activity, so a non-activity context is swapped for
		// ContextProvider's.
		Context pContext = pWebView.getContext();
		if (!(pContext instanceof Activity)) pContext = ContextProvider.getAnyContext();

		// In the in-app browser activity, every link loads in the WebView itself.
		if (pContext instanceof AbstractEPGActivity && ((AbstractEPGActivity) pContext).isBrowserActivity()) return false;

		if (DebugFlags.WEBVIEW_CLIENT_URL) {
			Log.d(this, ".shouldOverrideUrlLoading(..., \"" + pUrl + "\")");
		}

		if (pUrl != null) {
			if (pUrl.startsWith("pit://")) {
				// Stops the load, strips the 6-character scheme and asks the callback. If there is
				// no callback or it declines, a cancelable dialog reports the missing feature; the
				// URL is consumed either way.
				pWebView.stopLoading();
				if (mPITCallback != null) if (mPITCallback.onPITUrl(pContext, pWebView, pUrl.substring(6))) return true;

				final MessageDialog pDialog = new MessageDialog(pContext);
				pDialog.setCancelable(true);
				pDialog.setCanceledOnTouchOutside(true);
				pDialog.setTitle(pContext.getString(R.string.textPitFeatureMissingTitle));
				pDialog.setText(pContext.getString(R.string.textPitFeatureMissingText));
				pDialog.show();

				return true;
			}
			else if (pUrl.length() > 7 && pUrl.substring(0, 7).equalsIgnoreCase("http://") || pUrl.length() > 8 && pUrl.substring(0, 8).equalsIgnoreCase("https://")) {
				// Wenn die URL die aktuelle URL mit angehaengtem Query-String ist, dann kuemmern wir uns nicht drum.
				String pOriginalUrl = Helper.selectNotNull(pWebView.getOriginalUrl(), pWebView.getUrl());
				if (pOriginalUrl != null && pUrl.startsWith(pOriginalUrl) && pUrl.length() > pOriginalUrl.length()
						&& pUrl.charAt(pOriginalUrl.length()) == '?') return false;
				// Custom ad urls should always be handled internally
				if (pUrl.startsWith(pContext.getString(R.string.user_agent_url_format, pContext.getString(R.string.user_agent_uri_contact)))) {
					// Kontakt url
					return false;
				}
				// Contact and custom ad URLs built from the user_agent_url_format resource also
				// load internally.
				if (pUrl.startsWith(pContext.getString(R.string.user_agent_url_format, "/customAd.php"))) {
					// Werbemittel
					return false;
				}
			}
			// Any non-null URL that reaches this point, whatever its scheme, goes outside the
			// WebView. It is offered first to broadcast receivers matching the VIEW intent and
			// otherwise to an activity. Failures are only logged and true is still returned, so
			// the WebView never loads it.
			final Intent pIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pUrl));
			// Tags the intent with this package's id so a browser can group links from this app.
			pIntent.putExtra(Browser.EXTRA_APPLICATION_ID, pContext.getPackageName());
			try {
				final List<ResolveInfo> pResolveInfoList = pContext.getPackageManager().queryBroadcastReceivers(pIntent, 0);
				if (!pResolveInfoList.isEmpty()) {
					pContext.sendBroadcast(pIntent);
					return true;
				}
			}
			catch (Throwable e) {
				Log.e(this, e);
			}

			try {
				pContext.startActivity(pIntent);
			}
			catch (Throwable e) {
				Log.e(this, e);
			}

			return true;
		}

		// A null URL is left to the WebView.
		return false;
	}

	@Override
	public void onReceivedError(android.webkit.WebView pWebView, int pErrorCode, String pDescription, String pFailingUrl) {
		Log.d(this, ".onReceivedError(" + pErrorCode + ", \"" + pDescription + "\", \"" + pFailingUrl + "\")");

		final Context pContext = pWebView.getContext();
		// A callback that returns true has fully handled the error.
		if (mPITCallback != null && mPITCallback.onReceivedError(pContext, pWebView, pErrorCode, pDescription, pFailingUrl)) return;

		boolean aRedirect = true;
		// Check if the originally loaded/target url is the prefix of the failing url
		if (pFailingUrl != null) {
			final String pTargetedUrl = Helper.selectNotNull(pWebView.getOriginalUrl(), pWebView.getUrl());
			if (pTargetedUrl != null && !pFailingUrl.startsWith(pTargetedUrl)) {
				// failing sub resource: only redirect when not connected
				aRedirect = NetworkStatusTracker.CONNECTED != NetworkStatusTracker.connectionStatus();
			}
		}
		if (aRedirect) {
			GenericWebChromeClient.stopProgress(pWebView);
			pWebView.stopLoading();
			// Blanking replaces the error page before the network-down screen opens.
			pWebView.loadUrl("about:blank");
			NetworkDownActivity.startActivity(pContext);
		}
	}

	/**
	 * Not a WebViewClient hook: the owning view must call this itself to pass size changes to the
	 * callback.
	 */
	public void onSizeChanged(android.webkit.WebView pWebView, int pW, int pH, int pOldW, int pOldH) {
		if (mPITCallback != null) mPITCallback.onSizeChanged(pWebView.getContext(), pWebView, pW, pH, pOldW, pOldH);
	}

	@Override
	public void onScaleChanged(android.webkit.WebView pWebView, float pOldScale, float pNewScale) {
		super.onScaleChanged(pWebView, pOldScale, pNewScale);

		// Forwarded after the default handling, only when a callback is set.
		if (mPITCallback != null) mPITCallback.onScaleChanged(pWebView.getContext(), pWebView, pOldScale, pNewScale);
	}

	/**
	 * Supplies fixed credentials only when the developer-version resource flag is set and the
	 * realm matches case-insensitively; every other request gets the default handling.
	 */
	@Override
	public void onReceivedHttpAuthRequest(android.webkit.WebView pWebView, HttpAuthHandler pHandler, String pHost, String pRealm) {

		// test system credentials, developer builds only
		if (pWebView != null && pWebView.getContext().getResources().getBoolean(R.bool.isDeveloperVersion) && pRealm != null
				&& pRealm.equalsIgnoreCase("evlaTor-Testsystem")) {
			pHandler.proceed("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
		}
		else {
			super.onReceivedHttpAuthRequest(pWebView, pHandler, pHost, pRealm);
		}
	}
}
