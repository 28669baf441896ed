/*
 * Static wrappers for platform calls that need newer Android APIs: building a NotificationChannel
 * and registering a receiver with flags.
 */
package de.evlator.gong.app;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

final class AbstractApplicationApiHelper {
    public static NotificationChannel createNotificationChannel(String aChannelId,CharSequence aChannelName, int aImportance)
    {
        return new NotificationChannel(aChannelId,aChannelName, aImportance);
    }

    /**
     * AbstractApplication.enablePulse calls this on Android 13 and later to pass
     * RECEIVER_NOT_EXPORTED.
     */
    public static Intent registerReceiver(AbstractApplication aApplication, BroadcastReceiver aPITReceiver, IntentFilter aPITIntentFilter, int flags)
    {
        return aApplication.registerReceiver(aPITReceiver, aPITIntentFilter, flags);
    }
}
