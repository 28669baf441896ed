/*
 * Callback receiving an array of short infos about missing broadcasts.
 */
package de.evlator.epg.model;

import de.evlator.gong.model.broadcast.ShortBroadcastInfo;

public interface IOnMissingBroadcastsListener
{
	public void onMissingBroadcasts( final ShortBroadcastInfo[] aMissingBroadcasts );
}
