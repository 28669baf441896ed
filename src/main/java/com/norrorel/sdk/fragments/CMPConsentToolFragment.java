/*
 * Shows a consent web page inside a framed, non-cancelable dialog and reports what happens there
 * to the CMPConsentTool singleton. The static show builds the fragment with an argument Bundle,
 * and onCreate reads those values back, or reads saved state after recreation. onViewCreated
 * closes the dialog early when there is no network or no configured tool URL. onStart attaches and
 * loads the WebView and its client once per view, and onResume sizes the window. GDPRWebViewClient
 * turns page navigations into tool callbacks, consent results or outside links, and closes the
 * dialog on load errors; each close here goes through the dismiss overrides, which notify the tool
 * first.
 */
package com.norrorel.sdk.fragments;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norrorel.sdk.CMPConsentTool;
import com.norrorel.sdk.R;
import com.norrorel.sdk.factorys.WebViewCreator;
import com.norrorel.sdk.model.CMPSettings;
import com.norrorel.sdk.model.CMPUtils;
import com.norrorel.sdk.storage.CMPStorageConsentManager;
import com.norrorel.sdk.storage.CMPStorageV1;
import com.norrorel.sdk.storage.CMPStorageV2;

import java.util.Locale;

/**
 * Represents the main fragment for displaying the consent tool UI.
 */
public class CMPConsentToolFragment extends AppCompatDialogFragment {

    private static final String TRACK_ACTION_SHOW_PRIVACY = "cmpShowPolicy";
    public static final String TRACK_ACTION_SHOW_PAY_SCREEN = "cmpShowAbo";
    public static final String TRACK_ACTION_SHOW_PAY_FAQ = "cmpShowAboDetail";
    private static final String TRACK_ACTION_ACCEPT_CONSENT = "cmpAccept";

    // Fragment Constants
    public static final String TAG = "CMPConsentToolFragment";

    /**
     * Bundle keys used both for the fragment arguments and for saved instance state, so onCreate
     * reads either source with the same keys.
     */
    private static final String ARG_CONSENT_URL = "b";
    private static final String ARG_CONSENT_STRING = "a";
    private static final String ARG_TIMEOUT_MILLIS = "c";
    private static final String ARG_SHOW_CLOSE_BTN = "d";

    private static final String TRACK_EVENT_APP = "app_action";
    public static final String TRACK_EVENT_USER = "user_action";
    public static final String TRACK_LABEL = "CMP";
    private static final String TRACK_ACTION_SHOW_DIALOG = "cmpShowScreen";
    private static final String TRACK_LABEL_ERROR = "CMPError";
    private static final String TRACK_ACTION_CLOSED_BY_USER = "cmpCloseScreen";

    /**
     * These four values come from arguments or saved state in onCreate and are written back in
     * onSaveInstanceState, so they survive recreation.
     */
    String consentString;
    String consentUrl;
    int timeOutMillis;
    boolean showCloseBtn;
    /**
     * The view for which the WebView was last built; onStart compares it with getView() so that
     * setup runs once per view instance.
     */
    private View layoutView;


    public CMPConsentToolFragment() {
    }

    private static CMPConsentToolFragment getInstance(String consentString, String consentUrl, int timeoutMillis, boolean showCloseBtn) {
        CMPConsentToolFragment fragment = new CMPConsentToolFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CONSENT_STRING, consentString);
        args.putString(ARG_CONSENT_URL, consentUrl);
        args.putInt(ARG_TIMEOUT_MILLIS, timeoutMillis);
        args.putBoolean(ARG_SHOW_CLOSE_BTN, showCloseBtn);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shown under TAG, which is the tag hasInstance and closeInstance look up, so these three
     * methods only see dialogs opened through this method.
     */
    public static void show(FragmentManager manager, String consentString, String consentUrl, int timeoutMillis, boolean showCloseBtn) {
        getInstance(consentString, consentUrl, timeoutMillis, showCloseBtn).show(manager, TAG);
    }

    public static boolean hasInstance(FragmentManager manager) {
        return manager != null && manager.findFragmentByTag(TAG) != null;
    }

    public static void closeInstance(FragmentManager manager) {
        if (manager == null) {
            return;
        }
        final Fragment fragment = manager.findFragmentByTag(TAG);
        // The instanceof check keeps a different fragment under the same tag from being cast and
        // dismissed.
        if (fragment instanceof CMPConsentToolFragment) {
            ((CMPConsentToolFragment) fragment).dismissAllowingStateLoss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_CONSENT_URL, consentUrl);
        outState.putString(ARG_CONSENT_STRING, consentString);
        outState.putInt(ARG_TIMEOUT_MILLIS, timeOutMillis);
        outState.putBoolean(ARG_SHOW_CLOSE_BTN, showCloseBtn);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.CMPConsentToolFragment);

        // With no arguments the defaults are a 5000 ms timeout and a visible close button. If
        // arguments exist but lack a key, Bundle returns 0 for the timeout and false for the
        // button.
        if (savedInstanceState == null) {
            consentString = (getArguments() != null) ? getArguments().getString(ARG_CONSENT_STRING) : null;
            consentUrl = (getArguments() != null) ? getArguments().getString(ARG_CONSENT_URL) : null;
            timeOutMillis = (getArguments() != null) ? getArguments().getInt(ARG_TIMEOUT_MILLIS) : 5000;
            showCloseBtn = (getArguments() == null || getArguments().getBoolean(ARG_SHOW_CLOSE_BTN));
        } else {
            consentString = savedInstanceState.getString(ARG_CONSENT_STRING);
            consentUrl = savedInstanceState.getString(ARG_CONSENT_URL);
            timeOutMillis = savedInstanceState.getInt(ARG_TIMEOUT_MILLIS);
            showCloseBtn = savedInstanceState.getBoolean(ARG_SHOW_CLOSE_BTN);
        }

        // The show-screen event is sent on every onCreate, including recreation from saved state.
        final CMPConsentTool consentTool = CMPConsentTool.getInstanceUnsafe();
        if (consentTool != null) {
            consentTool.onTrackEvent(TRACK_EVENT_APP, TRACK_ACTION_SHOW_DIALOG, TRACK_LABEL);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Back presses and outside touches cannot close the dialog, so it closes only through the
        // close button, a consent result, an error or closeInstance.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void dismiss() {
        // The tool is told about the close before the fragment is removed; the same order is kept
        // in dismissAllowingStateLoss.
        final CMPConsentTool consentTool = CMPConsentTool.getInstanceUnsafe();
        if (consentTool != null) {
            consentTool.onConsentDialogClose();
        }
        super.dismiss();
    }

    @Override
    public void dismissAllowingStateLoss() {
        final CMPConsentTool consentTool = CMPConsentTool.getInstanceUnsafe();
        if (consentTool != null) {
            consentTool.onConsentDialogClose();
        }
        super.dismissAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cmp_consent_tool, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final CMPConsentTool consentTool = CMPConsentTool.getInstanceUnsafe();

        // Without a connection the tool gets a network error and a null consent parse, and the
        // dialog closes before the close button or WebView is set up.
        if (!CMPUtils.hasInternetConnection(getContext())) {
            Log.e(TAG, "The Network is not reachable to show the WebView");
            if (consentTool != null) {
                consentTool.onNetworkError("The Network is not reachable to show the WebView");
                consentTool.onConsentParse(null);
                consentTool.onTrackEvent(TRACK_EVENT_APP, "No Internet Connection", TRACK_LABEL_ERROR);
            }

            dismissAllowingStateLoss();
            return;
        }

        final View btnClose = view.findViewById(R.id.btn_close);
        if (btnClose != null) {
            // When the flag is false the button is GONE, so the dialog can only close through the
            // page or an error.
            if (!showCloseBtn) {
                btnClose.setVisibility(View.GONE);
            } else {
                btnClose.setVisibility(View.VISIBLE);
                btnClose.setOnClickListener(clickView -> {
                    if (consentTool != null) {
                        consentTool.onTrackEvent(TRACK_EVENT_USER, TRACK_ACTION_CLOSED_BY_USER, TRACK_LABEL);
                    }
                    if (getFragmentManager() != null) {
                        dismissAllowingStateLoss();
                    }
                });
            }
        }

        // With no configured tool URL, stored consents from all three storage classes are cleared
        // and the CMP-present flag is set to false before the dialog closes.
        if (TextUtils.isEmpty(CMPSettings.getConsentToolUrl(getContext()))) {
            CMPStorageV1.clearConsents(getContext());
            CMPStorageV2.clearConsents(getContext());
            CMPStorageConsentManager.clearConsents(getContext());
            CMPStorageV1.setCmpPresentValue(getContext(), false);
            if (consentTool != null) {
                consentTool.onTrackEvent(TRACK_EVENT_APP, "No Url", TRACK_LABEL_ERROR);
            }
            dismissAllowingStateLoss();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        sizeDialogWindow();
    }

    @Override
    public void onStart() {
        super.onStart();
        // On the first onStart layoutView is null, so setup runs; a later onStart with the same
        // view skips it, and a recreated view triggers it again.
        if (getView() != layoutView) {
            layoutView = getView();
            // createLayout starts the load and setupWebViewClient then sets the client. Each call
            // obtains its WebView from WebViewCreator with the same callback and timeout, so they
            // act on one view only if the creator returns the same instance.
            createLayout();
            setupWebViewClient();
        }
    }

    /**
     * Window size is the smaller of a density-scaled cap and the screen minus 20 dp on each side.
     * At density 2.0 on a 1080x2340 screen: margin 80 px, caps 700 and 1560, height min(1560,
     * 2260) = 1560, width min(700, 1000) = 700.
     */
    private void sizeDialogWindow() {
        if (getView() == null || getActivity() == null) {
            return;
        }
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        final int marginTotal = (int) (displayMetrics.density * 2 * 20);

        final int maxWidth = (int) (350 * displayMetrics.density);
        final int maxHeight = (int) (780 * displayMetrics.density);
        final int height = getResources().getDisplayMetrics().heightPixels;
        // Width is based on the shorter screen side, so in landscape the dialog is no wider than
        // it would be in portrait.
        final int width = Math.min(getResources().getDisplayMetrics().heightPixels, getResources().getDisplayMetrics().widthPixels);

        final Dialog fragmentDialog = getDialog();
        final Window window = fragmentDialog != null ? fragmentDialog.getWindow() : null;
        if (window != null) {
            final WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
            if (windowLayoutParams != null) {
                windowLayoutParams.height = Math.min(maxHeight, height - marginTotal);
                windowLayoutParams.width = Math.min(maxWidth, width - marginTotal);
                windowLayoutParams.gravity = Gravity.CENTER;
                window.setAttributes(windowLayoutParams);
            }
        }
    }

    private void createLayout() {
        final ViewGroup view = (ViewGroup) getView();
        final CMPConsentTool consentTool = CMPConsentTool.getInstanceUnsafe();

        if (view != null && consentTool != null) {

            final ViewGroup container = view.findViewById(R.id.container);
            if (container != null) {
                WebView webView = null;
                try {
                    final WebViewCreator creator = WebViewCreator.initialise(getContext());
                    webView = creator.getWebView(consentTool.getNetWorkCallback(), timeOutMillis);
                } catch (Throwable err) {
                    CMPConsentTool.log("Error creating WebView");
                    err.printStackTrace();
                }

                if (webView == null) {
                    dismissAllowingStateLoss();
                    return;
                }

                // addView throws if the child already has a parent, so a WebView still attached to
                // an earlier layout is detached first.
                if (webView.getParent() != null) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }

                container.addView(webView);
                webView.setVisibility(View.GONE); // make it invisible before page is loaded
            }
            // The URL is loaded even when no container was found; in that case the WebView is not
            // added to this layout.
            final String url = getCleanedConsentToolUrl();
            CMPConsentTool.log("Showing WebView with url: " + url);

            try {
                WebViewCreator.initialise(getContext()).getWebView(consentTool.getNetWorkCallback(), timeOutMillis).loadUrl(url);
            } catch (Throwable err) {
                CMPConsentTool.log("Error set url to WebView");
                err.printStackTrace();
                dismissAllowingStateLoss();
            }
        } else {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Merges consentString into consentUrl. A base without "consent=" gets "consent=ABC" appended
     * directly, with no separator added. "...?consent=&x=1" becomes "...?consent=ABC&x=1".
     * "...?consent=OLD&x=1" also becomes "...?consent=ABC&x=1".
     */
    private String getCleanedConsentToolUrl() {
        final String baseUrl = consentUrl;
        final String modUrl;
        if (consentString != null) {
            if (baseUrl != null && !baseUrl.contains("consent=")) {
                modUrl = baseUrl + "consent=" + consentString;
            } else if (baseUrl != null && baseUrl.contains("consent=&")) {
                modUrl = baseUrl.replace("consent=", "consent=" + consentString);
            } else if (baseUrl != null && baseUrl.contains("consent=")) {
                modUrl = baseUrl.replaceAll("consent=[^&]*&", "consent=" + consentString + "&");
            } else {
                modUrl = baseUrl;
            }
        } else {
            // A null consentString leaves the URL as given, and a null consentUrl yields null.
            modUrl = baseUrl;
        }
        return modUrl;
    }

    private void setupWebViewClient() {
        final GDPRWebViewClient webViewClient = new GDPRWebViewClient();
        final CMPConsentTool consentTool = CMPConsentTool.getInstanceUnsafe();

        try {
            final WebViewCreator creator = WebViewCreator.initialise(getContext());
            final WebView webView = creator.getWebView(consentTool != null ? consentTool.getNetWorkCallback() : null, timeOutMillis);
            webView.setWebViewClient(webViewClient);
        } catch (Throwable err) {
            err.printStackTrace();
            dismissAllowingStateLoss();
        }
    }

    private class GDPRWebViewClient extends WebViewClient {

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleWebViewInteraction(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleWebViewInteraction(view, String.valueOf(request.getUrl()));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only the exact cleaned URL reveals the view, so a finished load of any other URL,
            // such as a redirect target, leaves it hidden.
            final String targetUrl = getCleanedConsentToolUrl();

            if (TextUtils.isEmpty(targetUrl) || !TextUtils.equals(targetUrl, url)) {
                return;
            }

            // show the WebView shortly after the consent page has finished loading
            view.postDelayed(() -> view.setVisibility(View.VISIBLE), 500);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Legacy callback. Any reported error is tracked by its code and closes the dialog,
            // but only while the fragment is still attached.
            super.onReceivedError(view, errorCode, description, failingUrl);
            final CMPConsentTool consentTool = CMPConsentTool.getInstanceUnsafe();

            if (consentTool != null) {
                consentTool.onTrackEvent(TRACK_EVENT_APP, String.valueOf(errorCode), TRACK_LABEL_ERROR);
            }

            if (isAdded()) {
                dismissAllowingStateLoss();
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            final CMPConsentTool consentTool = CMPConsentTool.getInstanceUnsafe();

            if (consentTool != null) {
                consentTool.onTrackEvent(TRACK_EVENT_APP, error != null ? String.valueOf(error.getErrorCode()) : "NULL", TRACK_LABEL_ERROR);
            }

            if (isAdded()) {
                dismissAllowingStateLoss();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The base class cancels the load by default, so the page never proceeds past a
            // certificate error; the primary error code is tracked and the dialog closes.
            super.onReceivedSslError(view, handler, error);
            final CMPConsentTool consentTool = CMPConsentTool.getInstanceUnsafe();

            if (consentTool != null) {
                consentTool.onTrackEvent(TRACK_EVENT_APP, error != null ? String.valueOf(error.getPrimaryError()) : "NULL", TRACK_LABEL_ERROR);
            }

            if (getFragmentManager() != null) {
                dismissAllowingStateLoss();
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            final CMPConsentTool consentTool = CMPConsentTool.getInstanceUnsafe();

            if (consentTool != null) {
                consentTool.onTrackEvent(TRACK_EVENT_APP, errorResponse != null ? String.valueOf(errorResponse.getStatusCode()) : "NULL", TRACK_LABEL_ERROR);
            }

            // An HTTP error status for the main frame closes the dialog.
            if (getFragmentManager() != null && (request == null || request.isForMainFrame())) {
                dismissAllowingStateLoss();
            }
        }

        /**
         * Returning true stops the WebView from loading destinationUrl itself. Only an empty URL
         * or the cleaned consent URL itself returns false and loads normally.
         */
        private boolean handleWebViewInteraction(WebView view, String destinationUrl) {
            final CMPConsentTool consentTool = CMPConsentTool.getInstanceUnsafe();

            boolean intercept = false;
            if (TextUtils.isEmpty(destinationUrl)) {
                return intercept;
            }

            if (destinationUrl.startsWith("pit://")) {
                final String action = destinationUrl.substring("pit://".length());
                if (consentTool != null) {
                    if ("showAboDetails".equalsIgnoreCase(action)) {
                        consentTool.onShowSubscriptionFaqClicked();
                    } else if ("showAbo".equalsIgnoreCase(action)) {
                        consentTool.onShowSubscriptionClicked();
                    }
                }
                intercept = true;
            } else if (destinationUrl.contains("consent://")) {
                final String consent = destinationUrl;

                CMPConsentTool.log("consent returned: " + consent);

                if (consentTool != null) {
                    consentTool.onTrackEvent(TRACK_EVENT_USER, TRACK_ACTION_ACCEPT_CONSENT, TRACK_LABEL);
                    consentTool.onConsentParse(consent);
                }
                if (getFragmentManager() != null) {
                    dismissAllowingStateLoss();
                }
                intercept = true;
            } else if (!destinationUrl.equals(getCleanedConsentToolUrl())) { // a sub url we do not want to load
                // Without a tool instance, a URL containing this keyword falls through to the
                // browser branch.
                if (destinationUrl.toLowerCase(Locale.ENGLISH).contains("datenschutz") && consentTool != null) { // kind of a privacy link, clicked
                    consentTool.onTrackEvent(TRACK_EVENT_USER, TRACK_ACTION_SHOW_PRIVACY, TRACK_LABEL);
                    consentTool.onShowPrivacyClicked();
                    intercept = true;
                } else {
                    // Every other URL is handed to an outside app and never loads in the dialog.
                    // If no app can open it, the failure is only logged, and the URL is still
                    // intercepted.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(destinationUrl));
                    try {
                        startActivity(browserIntent);
                    } catch (ActivityNotFoundException err) {
                        CMPConsentTool.log("No activity found to open url");
                    }
                    intercept = true;
                }
            }

            return intercept;
        }
    }
}
