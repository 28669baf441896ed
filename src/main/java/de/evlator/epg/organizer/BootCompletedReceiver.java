package de.evlator.epg.organizer;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.evlator.util.Log;

/**
 * holt die nach dem Neustart des OS die aktuellen gemerkten Sendungen
 */
public class BootCompletedReceiver extends BroadcastReceiver {
    /**
     * Log tag only; the string differs from the class name.
     */
    private static final String TAG = "BootWatchItemServiceReceiver";

    @Override
    public void onReceive(Context pContext, Intent pIntent) {
        // Both boot completion and a change in the exact-alarm permission state rebuild the
        // scheduled reminders, since alarms can be missing after either.
        if (Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(pIntent.getAction()) ||
                AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED.equalsIgnoreCase(pIntent.getAction())) {
            WatchItemManager.refresh(pContext, true);
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equalsIgnoreCase(pIntent.getAction())) {
            // nach einem Update der App nichts zu tun
        } else {
            // Any other action is only logged.
            Log.e(TAG, "onReceive(), " + pIntent.getAction());
        }
    }
}
