/*
 * Handles every broadcast it receives by asking WatchItemManager to refresh watch items with the
 * flag set to true.
 */
package de.evlator.gong.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.evlator.epg.organizer.WatchItemManager;

@Deprecated
public class BootWatchItemServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		WatchItemManager.refresh(context, true);
	}

}
