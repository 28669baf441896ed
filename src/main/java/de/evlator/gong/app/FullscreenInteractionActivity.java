/*
 * A full-screen popup shows either a drawable resource or an image loaded from a URL, with yes and
 * no buttons whose answers are tracked under one event category. The static startActivity rejects
 * calls that have no image. When given the application context it switches to the app's current
 * activity, re-posts itself to the main thread if needed, and starts the popup with the image and
 * layer id extras. The popup closes whenever it is paused. finish sends a "no" event only if no
 * answer was tracked yet. A yes stores the layer id, a link and the subscription view in shared
 * preferences and then refreshes the current AbstractActivity.
 */
package de.evlator.gong.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.res.ResourcesCompat;

import com.squareup.picasso.Transformation;

import de.evlator.gong.base.R;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.util.AbstractImageTarget;
import de.evlator.util.Helper;

public class FullscreenInteractionActivity extends AnalyticsActivity {

    private static final String TAG = "FullInteractionActivity";

    private static final String TRACKING_CATEGORY = "ad-layer";
    private static final String TRACKING_ACTION_CLICK_YES = "yes";
    private static final String TRACKING_ACTION_CLICK_NO = "no";

    /**
     * Intent keys read in onCreate, where a resource id takes precedence over a URL.
     */
    private static final String EXTRA_IMAGE_ID = "extra_image_id";
    private static final String EXTRA_IMAGE_URL = "extra_image_url";

    /**
     * The target currently loading from the URL; callbacks from any other target are ignored by
     * comparing against this field.
     */
    private ImageTarget aImageTarget;
    private ScaleFitImageView aViewImage;

    /**
     * Set once an answer has been tracked, so a finish that follows, for example from onPause
     * after a button press, adds no second event.
     */
    private boolean aTrackingSend = false;

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        {
            final Window aWindow = getWindow();
            if (null != aWindow) {
                try {
                    // setCloseOnTouchOutside is called through reflection; any failure is
                    // swallowed and the screen still opens.
                    aWindow.getClass().getMethod("setCloseOnTouchOutside", boolean.class).invoke(aWindow, true);
                } catch (Throwable ignore) {
                }
            }
        }
        setContentView(R.layout.popup_fullscreen_interaction_activity);
        {
            final View aViewYes = findViewById(R.id.popupdialog_button_yes);
            if (null != aViewYes) {
                aViewYes.setOnClickListener(this::onYes);
            }
            final View aViewNo = findViewById(R.id.popupdialog_button_no);
            if (null != aViewNo) {
                aViewNo.setOnClickListener(this::onClose);
            }
        }
        aViewImage = findViewById(R.id.image);
        if (null != aViewImage) {
            final Intent aIntent = getIntent();
            if (null != aIntent) {
                // A value of -1 means no resource id. For example, a launch carrying only a URL
                // gets -1 here and falls through to the URL branch.
                final int aImageResourceId = aIntent.getIntExtra(FullscreenInteractionActivity.EXTRA_IMAGE_ID, -1);
                final String aImageUrl = aIntent.getStringExtra(FullscreenInteractionActivity.EXTRA_IMAGE_URL);
                if (-1 != aImageResourceId) {
                    aViewImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), aImageResourceId, null));
                } else if (false == TextUtils.isEmpty(aImageUrl)) {
                    // Keeps the current target when equals reports a match for this URL. Otherwise
                    // the old target is revoked and cleared first, so a bitmap it delivers late
                    // fails the check in onImageBitmap.
                    if (null == aImageTarget || false == aImageTarget.equals(aImageUrl, 0)) {
                        if (null != aImageTarget) {
                            aImageTarget.revoke();
                            aImageTarget = null;
                        }
                        if (false == TextUtils.isEmpty(aImageUrl)) {
                            aImageTarget = new ImageTarget(this, aViewImage, aImageUrl, null);
                            // Starts the load; the result comes back through onImageBitmap below.
                            aImageTarget.trigger();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records on every resume that the popup was shown, passing the application's current
        // app-start interaction value.
        AbstractApplication.setInteractionActivityShownOnAppStart(this, AbstractApplication.getAppStartsInteractions(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground always closes the popup, and finish then reports a "no" if
        // nothing was tracked yet.
        finish();
    }

    @Override
    protected void onStop() {
        // Revoking on stop, before the field is cleared, stops pending loads from touching the
        // view.
        if (null != aImageTarget) {
            aImageTarget.revoke();
            aImageTarget = null;
        }
        super.onStop();
    }

    @Override
    public void finish() {
        if (!aTrackingSend) {
            aTrackingSend = true;
            // When the intent is null an empty string is passed as the first candidate, so the
            // layer label falls back to the literal.
            trackEvent(TRACKING_CATEGORY, TRACKING_ACTION_CLICK_NO, Helper.selectNotEmpty(new String[] { null != getIntent() ? getIntent().getStringExtra("extra_layer_id") : "", "unbekannt" }));
        }
        super.finish();
    }

    private void onYes(View pView) {
        // Set before tracking so that the finish at the end of this method does not also send a
        // "no" event.
        aTrackingSend = true;
        final String aLayerId = Helper.selectNotEmpty(new String[] { null != getIntent() ? getIntent().getStringExtra("extra_layer_id") : "", "unbekannt" });
        trackEvent(TRACKING_CATEGORY, TRACKING_ACTION_CLICK_YES, aLayerId);
        // The preferences are written and the refresh requested only when the app's current
        // activity is an AbstractActivity; otherwise the yes is only tracked.
        if (getApplication() instanceof AbstractApplication && ((AbstractApplication)getApplication()).getActivity() instanceof AbstractActivity) {
            // commit writes synchronously, so the values are stored before onRefresh runs. With
            // layer id 42 the stored link is the package name as scheme, then
            // ://werbefrei?extra_layer_id=42.
            getSharedPreferences("extra_preferences", Context.MODE_PRIVATE).edit()
                    .putString("extra_layer_id", aLayerId)
                    .putString("extra_layer_data",
                            new Uri.Builder()
                                    .scheme(getPackageName())
                                    .authority("werbefrei")
                                    .appendQueryParameter("extra_layer_id", aLayerId)
                                    .build().toString()
                    )
                    .putInt("toOpenView", KlackViewEnum.subscription.ordinal())
                    .commit();
            ((AbstractActivity)(((AbstractApplication)getApplication()).getActivity())).onRefresh();
        }
        finish();
    }

    public void onClose(View pView) {
        finish();
    }

    @SuppressWarnings("WeakerAccess")
    public static boolean startActivity(Context pContext, int pImageResourceId, String pImageUrl) {
        return FullscreenInteractionActivity.startActivity(pContext, pImageResourceId, pImageUrl, null);
    }

    public static boolean startActivity(Context pContext, int pImageResourceId, String pImageUrl, String pLayerId) {
        // Returns false at once when there is neither an image id (-1 means none) nor a non-empty
        // URL.
        if (-1 == pImageResourceId && TextUtils.isEmpty(pImageUrl)) {
            return false;
        }
        Context aContext = pContext;
        if (null != aContext) {
            // Given the application context, the current activity is used instead. The call
            // returns false when the app is not an AbstractApplication or when that activity is
            // null, finishing or destroyed.
            if (aContext == aContext.getApplicationContext()) {
                if (!(aContext instanceof AbstractApplication)) {
                    return false;
                }
                aContext = ((AbstractApplication)aContext).getActivity();
                // Returns true without starting anything when the popup is already the current
                // activity, so callers treat it as shown.
                if (aContext instanceof FullscreenInteractionActivity) {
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
            } else if (aContext instanceof FullscreenInteractionActivity) {
                // Bereits angezeigt
                return true;
            }
            // Off the main thread, the same call is re-posted to the main looper with the resolved
            // context, and true is returned before knowing whether the later start succeeds.
            if (aContext.getMainLooper().getThread() != Thread.currentThread()) {
                final Context postContext = aContext;
                new Handler(aContext.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        FullscreenInteractionActivity.startActivity(postContext, pImageResourceId, pImageUrl, pLayerId);
                    }
                });
            } else {
                final Intent aIntent = new Intent(aContext, FullscreenInteractionActivity.class);
                // Extras are added only when set, matching the -1 default and the empty check in
                // onCreate.
                if (-1 != pImageResourceId) {
                    aIntent.putExtra(FullscreenInteractionActivity.EXTRA_IMAGE_ID, pImageResourceId);
                }
                if (false == TextUtils.isEmpty(pImageUrl)) {
                    aIntent.putExtra(FullscreenInteractionActivity.EXTRA_IMAGE_URL, pImageUrl);
                }
                if (false == TextUtils.isEmpty(pLayerId)) {
                    aIntent.putExtra("extra_layer_id", pLayerId);
                }
                aContext.startActivity(aIntent);
            }
            return true;
        }
        return false;
    }


    /**
     * Image Target
     */

    private class ImageTarget extends AbstractImageTarget {

        ImageTarget(Context pContext, ScaleFitImageView pImageView, String pUrl, Transformation pTransformation) {
            super(pContext, pUrl, pTransformation, 0, 0, null);
            // Assigns the activity's view field, so the target and the activity share one view.
            aViewImage = pImageView;
        }

        @Override
        protected void onImageBitmap(final Bitmap pBitmap, final boolean pImmediately) {
            // Bitmaps from a target that has since been replaced or revoked are dropped.
            if (this == aImageTarget) {
                final ScaleFitImageView aImageView = aViewImage;
                if (null != aImageView) {
                    // Off the main thread, the call is re-run through the view's queue, where the
                    // same-target check is made again.
                    if (Thread.currentThread() != Looper.getMainLooper().getThread()) {

                        aImageView.post(new Runnable() {

                            @Override
                            public void run() {
                                onImageBitmap(pBitmap, pImmediately);
                            }
                        });

                        return;
                    }
                    aImageView.setImageBitmap(pBitmap);
                }
            }
        }

        @Override
        protected void onChannelBitmap(Bitmap pBitmap, boolean pImmediately) {
        }

        @Override
        protected void onRevokeBitmap() {
            // Clears the image only while this is still the activity's current target.
            if (this == aImageTarget) {
                final ScaleFitImageView aImageView = aViewImage;
                if (null != aImageView) {
                    aImageView.setImageBitmap(null);
                }
            }
        }
    }

}
