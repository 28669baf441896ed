/*
 * Refuses every bind by returning null from onBind and adds nothing else.
 */
package de.evlator.epg.organizer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WatchItemService extends Service {

	@Override
	public IBinder onBind(Intent aIntent) {
		return null;
	}

}
