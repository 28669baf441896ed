/*
 * A blocking popup is shown while the network is down, with retry and close buttons and an
 * optional error code in its message. It listens to NetworkStatusTracker between onStart and
 * onStop and finishes itself once the status becomes CONNECTED. The static starters check the
 * connection status and then skip in several cases: no activity is open, the caller is finishing
 * or destroyed, or the splash screen takes the alert itself. Otherwise they resolve an activity
 * context, move to the main thread if needed and start the popup. Closing, or pressing back, also
 * sends the task to the background.
 */
package de.evlator.gong.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import de.evlator.gong.base.R;
import de.evlator.net.NetworkStatusTracker;

public class NetworkDownActivity extends AnalyticsActivity implements NetworkStatusTracker.OnNetworkConnectionStatusChangeListener {

    /**
     * Intent keys for the two parts of the error code; -1 means absent both when writing and when
     * reading.
     */
    private static final String ARG_STATE = "b";
    private static final String ARG_WHERE = "a";

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        {
            final Window aWindow = getWindow();
            if (null != aWindow) {
                try {
                    // Passing false keeps this popup open on outside touches, unlike the other
                    // popups.
                    aWindow.getClass().getMethod("setCloseOnTouchOutside", boolean.class).invoke(aWindow, false);
                } catch (Throwable ignore) {
                }
            }
        }
        setContentView(R.layout.popup_networkdown);
        {
            final View aViewYes = findViewById(R.id.popupdialog_button_yes);
            if (null != aViewYes) {
                aViewYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NetworkDownActivity.this.onRetry(v);
                    }
                });
            }
            final View aViewNo = findViewById(R.id.popupdialog_button_no);
            if (null != aViewNo) {
                aViewNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NetworkDownActivity.this.onClose(v);
                    }
                });
            }
        }
        final Intent aIntent = getIntent();
        final int aStateWhere = aIntent.getIntExtra(NetworkDownActivity.ARG_WHERE, -1);
        final int aStateValue = aIntent.getIntExtra(NetworkDownActivity.ARG_STATE, -1);
        // The message is filled only when a where-code arrived; the state may still be -1, so
        // where 3 without a state gives the code "3--1". The format string is rendered as HTML.
        if (-1 != aStateWhere) {
            final View aViewMessage = findViewById(R.id.popupdialog_message);
            if (aViewMessage instanceof TextView) {
                ((TextView)aViewMessage).setText(Html.fromHtml(getString(R.string.textNetworkDownMessageFmt, String.valueOf(aStateWhere) + '-' + String.valueOf(aStateValue))));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Moves the task back before the default back handling finishes the activity, so back
        // leaves the app instead of returning to the screen behind.
        moveTaskToBack(true);
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop so that status callbacks arrive only while the popup is visible.
        NetworkStatusTracker.registerOnNetworkChangeListener(this, this);
    }

    @Override
    protected void onStop() {
        NetworkStatusTracker.unregisterOnNetworkChangeListener(this);
        super.onStop();
    }

    @Override
    public void onNetworkConnectionStatusChanged(int pNewNetworkStatus) {
        if (NetworkStatusTracker.CONNECTED == pNewNetworkStatus) {
            // Only CONNECTED closes the popup; every other status leaves it open.
            finish();
        }
    }

    public void onRetry(View pView) {
        // Retry only closes the popup; no new status check is made here.
        finish();
    }

    public void onClose(View pView) {
        moveTaskToBack(true);
        finish();
    }

    public static boolean startActivityIfDown(Context pContext) {

        return startActivityIfDown(pContext, -1, -1);
    }

    public static boolean startActivityIfDown(Context pContext, int pNetworkStateWhere, final int pNetworkStateValue) {

        // Returns false without starting when the context is null or the tracker reports
        // CONNECTED.
        if (null != pContext && NetworkStatusTracker.CONNECTED != NetworkStatusTracker.connectionStatus()) {
            return startActivity(pContext, pNetworkStateWhere, pNetworkStateValue);
        }
        return false;
    }

    public static boolean startActivity(Context pContext) {

        return startActivity(pContext, -1, -1);
    }

    public static boolean startActivity(Context pContext, int pNetworkStateWhere, final int pNetworkStateValue) {

        final AbstractApplication aApplication = AbstractApplication.getInstance();
        if (null != aApplication) {

            // Nothing is shown when the application counts no activities.
            if (0 == aApplication.getActivityCount()) {
                return false;
            }

            // A null context falls back to the application's current activity.
            Context aContext = null != pContext ? pContext : aApplication.getActivity();
            if (null != aContext) {
                if (aContext instanceof Activity) {
                    final Activity aActivity = (Activity)aContext;
                    if (aActivity.isFinishing() || aActivity.isDestroyed()) {
                        return false;
                    }
                }
                // With this resource flag set and the splash screen current, the splash gets an
                // UNKNOWN status to handle, and the popup is not started.
                if (aContext.getResources().getBoolean(R.bool.showAlertDialogDecentralInSplashScreen) && aContext.getApplicationContext() instanceof AbstractApplication) {
                    final Activity aActivity = ((AbstractApplication)aContext.getApplicationContext()).getActivity();
                    if (aActivity instanceof SplashActivity) {
                        ((SplashActivity)aActivity).onNetworkConnectionStatusChanged(NetworkStatusTracker.UNKNOWN);
                        return false;
                    }
                }
                // Given the application context, the current live activity is used instead, and a
                // true isNetworkDownUp also returns false. A caller that is already this popup
                // also returns false, unlike the rating and ad popups, which report true.
                if (aContext == aContext.getApplicationContext()) {
                    if (!(aContext instanceof AbstractApplication)) {
                        return false;
                    }
                    if (((AbstractApplication)aContext).isNetworkDownUp()) {
                        return false;
                    }
                    aContext = ((AbstractApplication)aContext).getActivity();
                    if (null != aContext && false == ((Activity)aContext).isFinishing()) {
                        if (((Activity)aContext).isDestroyed()) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else if (aContext instanceof NetworkDownActivity) {
                    // Bereits angezeigt
                    return false;
                }
                // Off the main thread the call is re-posted with the resolved context, and true is
                // returned at once.
                if (aContext.getMainLooper().getThread() != Thread.currentThread()) {
                    final Context postContext = aContext;
                    new Handler(aContext.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            NetworkDownActivity.startActivity(postContext, pNetworkStateWhere, pNetworkStateValue);
                        }
                    });
                } else {
                    final Intent aIntent = new Intent(aContext, NetworkDownActivity.class);
                    // Code parts equal to -1 are left out, so onCreate reads them back as -1.
                    if (-1 != pNetworkStateWhere) {
                        aIntent.putExtra(NetworkDownActivity.ARG_WHERE, pNetworkStateWhere);
                    }
                    if (-1 != pNetworkStateValue) {
                        aIntent.putExtra(NetworkDownActivity.ARG_STATE, pNetworkStateValue);
                    }
                    aContext.startActivity(aIntent);
                }
                return true;
            }
        }
        return false;
    }
}
