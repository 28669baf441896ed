/*
 * Receives a single broadcast from whoever calls setBroadcast.
 */
package de.evlator.gong.model.broadcast;

public interface IBroadcastReceiver
{
public void setBroadcast(BroadcastNG broadcast);
}
