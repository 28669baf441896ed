/*
 * A popup invites the user to rate the app. Each resume marks the rating info as shown and tracks
 * a page view and an open event. The yes button tracks a click and opens the store link from
 * resources. The no button tracks a click and closes. Leaving the foreground always finishes it.
 * startActivity resolves an activity context the same way as the other popups in this package and
 * re-posts itself to the main thread when needed.
 */
package de.evlator.gong.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import de.evlator.gong.base.R;
import de.evlator.util.IFloatingActivity;
import de.evlator.util.Log;

public class RatingInvitationActivity extends AnalyticsActivity implements IFloatingActivity {

    /**
     * Event category, actions and labels; every event is sent with the value -1f.
     */
    private static final String TRACK_EVENT_CATEGORY = "Rating";
    private static final String TRACK_EVENT_ACTION_OPEN = "Show_Rating_Hint";
    private static final String TRACK_EVENT_ACTION_CLICK = "Click";
    private static final String TRACK_EVENT_LABEL_LAYER = "Layer";
    private static final String TRACK_EVENT_LABEL_SHOW = "Yes_Rate_App";
    private static final String TRACK_EVENT_LABEL_CLOSE = "No_Thanks";

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        {
            final Window aWindow = getWindow();
            if (null != aWindow) {
                try {
                    aWindow.getClass().getMethod("setCloseOnTouchOutside", boolean.class).invoke(aWindow, true);
                } catch (Throwable ignore) {
                }
            }
        }
        setContentView(R.layout.popup_rating_invitation);
        final View aViewYes = findViewById(R.id.popupdialog_button_yes);
        if (null != aViewYes) {
            aViewYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View pView) {
                    RatingInvitationActivity.this.onRedirect(pView);
                }
            });
        }
        final View aViewNo = findViewById(R.id.popupdialog_button_no);
        if (null != aViewNo) {
            aViewNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View pView) {
                    RatingInvitationActivity.this.onClose(pView);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marked as shown on every resume, not only the first.
        AbstractApplication.setRatingInfoShown(this);
        trackPageView("/RatingInfoView");
        trackEvent(TRACK_EVENT_CATEGORY, TRACK_EVENT_ACTION_OPEN, TRACK_EVENT_LABEL_LAYER, -1f);
    }

    private void onRedirect(final View pView) {
        trackEvent(TRACK_EVENT_CATEGORY, TRACK_EVENT_ACTION_CLICK, TRACK_EVENT_LABEL_SHOW, -1f);
        {
            // An empty store link skips opening the store, but the popup still finishes.
            final String aStoreLink = getResources().getString(R.string.play_store_link);
            if (false == TextUtils.isEmpty(aStoreLink)) {
                try {
                    final Intent aIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(aStoreLink));
                    // The browser application-id extra lets a browser reuse one window for links
                    // from this package.
                    aIntent.putExtra("com.android.browser.application_id", getPackageName());
                    startActivity(aIntent);
                } catch (ActivityNotFoundException aActivityNotFoundException) {
                    // A missing handler for the link is only logged; the popup closes anyway.
                    Log.e(this, aActivityNotFoundException);
                }
            }
        }
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause means the popup is gone when the user returns from the store or any
        // other app.
        finish();
    }

    public void onClose(final View pView) {
        trackEvent(TRACK_EVENT_CATEGORY, TRACK_EVENT_ACTION_CLICK, TRACK_EVENT_LABEL_CLOSE, -1f);
        finish();
    }

    @SuppressWarnings("WeakerAccess")
    public static boolean startActivity(final Context pContext) {
        // Returns false only for a null context or for a failed lookup of a live current activity.
        if (null != pContext) {
            Context aContext = pContext;
            if (aContext == aContext.getApplicationContext()) {
                if (!(aContext instanceof AbstractApplication)) {
                    return false;
                }
                aContext = ((AbstractApplication)aContext).getActivity();
                // An already visible popup counts as shown, so true is returned without starting
                // another.
                if (aContext instanceof RatingInvitationActivity) {
                    // Bereits angezeigt
                    return true;
                }
                if (null != aContext && false == ((Activity)aContext).isFinishing()) {
                    if (((Activity)aContext).isDestroyed()) {
                        return false;
                    }
                } else {
                    return false;
                }
            } else if (aContext instanceof RatingInvitationActivity) {
                // Bereits angezeigt
                return true;
            }
            // Off the main thread the call is re-posted with the resolved context, and true is
            // returned before the start happens.
            if (aContext.getMainLooper().getThread() != Thread.currentThread()) {
                final Context postContext = aContext;
                new Handler(aContext.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        RatingInvitationActivity.startActivity(postContext);
                    }
                });
            } else {
                final Intent aIntent = new Intent(aContext, RatingInvitationActivity.class);
                aContext.startActivity(aIntent);
            }
            return true;
        }
        return false;
    }

    /**
     * Empty implementation of the IFloatingActivity method.
     */
    @Override
    public void foo() {
    }
}
