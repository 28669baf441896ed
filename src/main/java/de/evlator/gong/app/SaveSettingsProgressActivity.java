/*
 * A non-cancelable progress dialog saves the edited channel groups and/or user profile through the
 * session handler and finishes with the result. createIntent returns an intent only when a
 * requested part is dirty, so callers get null when there is nothing to save. The save starts in
 * onRefresh and is guarded by aRunning. Success returns RESULT_OK. Failure shows the network popup
 * when offline, and otherwise returns RESULT_CANCELED.
 */
package de.evlator.gong.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.evlator.gong.base.R;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.SessionHandler;

public class SaveSettingsProgressActivity extends AbstractDialogActivity implements SessionHandler.SaveListener {

    private static final String EXTRA_SAVE_USER_CHANNELGROUPS = "saveUserChannelGroups";
    private static final String EXTRA_SAVE_USER_PROFILE = "saveUserProfile";

    /**
     * True from the start of a save until either callback, so repeated onRefresh calls do not
     * start a second save.
     */
    private boolean aRunning;

    public SaveSettingsProgressActivity() {
        super();
    }

    public static Intent createIntent(Context pContext, final boolean pSaveUserChannelGroups, final boolean pSaveUserProfile) {
        if (pSaveUserProfile || pSaveUserChannelGroups) {
            final AbstractSession aSession = AbstractSession.getInstance();
            // For example, requesting only the profile while only the channel groups are dirty
            // returns null.
            if (pSaveUserChannelGroups && aSession.isEditUserChannelGroupsDirty() || pSaveUserProfile && aSession.isEditUserProfileDirty()) {
                final Intent aIntent = new Intent(pContext, SaveSettingsProgressActivity.class);
                // setPackage limits the intent to this app.
                aIntent.setPackage(pContext.getPackageName());
                aIntent.putExtra(SaveSettingsProgressActivity.EXTRA_SAVE_USER_CHANNELGROUPS, pSaveUserChannelGroups);
                aIntent.putExtra(SaveSettingsProgressActivity.EXTRA_SAVE_USER_PROFILE, pSaveUserProfile);
                return aIntent;
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        setCancelable(false);
        setContentView(R.layout.popup_saving);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        if (!aRunning) {
            aRunning = true;
            final Intent aIntent = getIntent();
            // Missing flags count as false, so an intent without extras saves nothing requested.
            getSessionHandler().save(aIntent.getBooleanExtra(EXTRA_SAVE_USER_CHANNELGROUPS, false), aIntent.getBooleanExtra(EXTRA_SAVE_USER_PROFILE, false), this);
        }
    }

    @Override
    public void onSaveSuccess(String pMessage) {
        aRunning = false;

        final Intent aIntent = getIntent();
        // The save flags are stripped before the intent is handed back as the result.
        aIntent.removeExtra(EXTRA_SAVE_USER_CHANNELGROUPS);
        aIntent.removeExtra(EXTRA_SAVE_USER_PROFILE);
        setResult(Activity.RESULT_OK, aIntent);

        finish();
    }

    @Override
    public void onSaveFailure(String pMessage) {
        aRunning = false;
        // When offline, the network popup starts and this dialog stays open with aRunning reset,
        // so a later onRefresh saves again.
        if (!NetworkDownActivity.startActivityIfDown(this)) {
            final Intent aIntent = getIntent();
            aIntent.removeExtra(EXTRA_SAVE_USER_CHANNELGROUPS);
            aIntent.removeExtra(EXTRA_SAVE_USER_PROFILE);
            setResult(Activity.RESULT_CANCELED, aIntent);

            finish();
        }
    }
}
