package de.peltezo.lib;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import de.peltezo.lib.model.tasks.LocalSavedRequestTask;
import de.peltezo.lib.model.tasks.MemberInvitationTask;
import de.peltezo.lib.services.PeltezoServiceImpl;
import de.peltezo.lib.utils.DataStorage;
import de.peltezo.lib.utils.DataValidator;
import de.peltezo.lib.utils.IRLogger;

/**
 * Main class of the Peltezo IRLSession library. Used to initiate and start the session.
 */
public class IRLSession {

    protected static Context mContext;

    private static final String TAG = IRLSession.class.getName();

    private IRLSession() {
    }

    /**
     * Initializes the SDK and stores the app identifier.
     *
     * @param activity         the launch activity of the app
     * @param irAppIdentifier  the peltezo app identifier assigned to the publishers app
     * @param debugModeEnabled whether debug logging should be turned on
     */
    public static void initIRLSession(Activity activity, String irAppIdentifier, boolean debugModeEnabled) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity must not be null.");
        }

        if (irAppIdentifier == null) {
            throw new IllegalArgumentException("ApplicationIdentifier must not be null.");
        }

        // Any failure while storing the identifier is only logged, so initIRLSession never throws
        // past the two null checks.
        try {
            IRLogger.mode = debugModeEnabled ? DebugMode.ON : DebugMode.OFF;
            IRLogger.logDebugMessage(TAG, "IRLSession Version Number: 1.4.0");
            IRLogger.logDebugMessage(TAG, "run initIRLSession");
            // The activity itself is kept in a static field until terminateSession sets it to
            // null.
            mContext = activity;
            IRLogger.logDebugMessage(TAG, "save app identifier: " + irAppIdentifier);
            DataStorage.setValue(mContext, "appIdentifier", irAppIdentifier);
        } catch (Exception ex) {
            IRLogger.logErrorMessage(TAG, ex.getMessage());
        }
    }

    /**
     * Initializes the SDK with debug logging turned off.
     *
     * @param activity        the launch activity of the app
     * @param irAppIdentifier the peltezo app identifier assigned to the publishers app
     */
    public static void initIRLSession(Activity activity, String irAppIdentifier) {
        initIRLSession(activity, irAppIdentifier, false);
    }

    /**
     * Starts a user session. Checks if there are requests in the cache and sends them.
     * Additionally the member invitation feature is performed unless the user is currently locked.
     *
     * @return true if the member invitation was started, false otherwise
     */
    public static boolean startSession() {
        // Without initIRLSession having run, or after terminateSession cleared it, there is no
        // context, so no cached requests are sent and false is returned.
        if (mContext == null) {
            IRLogger.logDebugMessage(TAG, "Missing ApplicationContext.");
            return false;
        }

        try {
            IRLogger.logDebugMessage(TAG, "start Session");
            // Cached requests are resent even when the user is locked, because this task is
            // started before the lock check.
            new LocalSavedRequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mContext);

            // A locked user skips only the member invitation, and the caller sees false just as on
            // failure.
            if (DataValidator.isUserCurrentlyLocked(mContext)) {
                return false;
            }

            new MemberInvitationTask(mContext, new PeltezoServiceImpl(mContext)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        } catch (Exception ex) {
            IRLogger.logErrorMessage(TAG, ex.getMessage());
            return false;
        }
    }

    /**
     * Clears all data from the session and removes all references to the application context.
     */
    public static boolean terminateSession() {
        IRLogger.logDebugMessage(TAG, "terminating Session");
        try {
            clearSession();
        } catch (Exception ex) {
            // The cause is dropped and only logged at info level.
            IRLogger.logInfoMessage(TAG, "DataStorage couldn't be cleared");
        }

        IRLogger.logDebugMessage(TAG, "Session terminated");
        // Always returns true, even when clearing the stored data threw.
        return true;
    }

    /**
     * Clears the session and removes its references.
     */
    private static void clearSession() {
        if (mContext != null) {
            DataStorage.clearData(mContext);
        }
        // Set to null even when clearing the data fails, so a later startSession returns false
        // until initIRLSession runs again.
        mContext = null;
    }
}
