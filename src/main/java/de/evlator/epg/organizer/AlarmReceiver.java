/*
 * Passes each reminder alarm's "time" extra to WatchItemManager.showNotifications.
 */
package de.evlator.epg.organizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the reminder alarm that WatchItemManager schedules: the extra "time" is the remote time (in seconds) the
 * alarm was set for. The due reminders are notified, and WatchItemManager schedules the next alarm.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing "time" extra is passed as 0.
		WatchItemManager.showNotifications(context, intent.getIntExtra("time", 0));
	}
}
