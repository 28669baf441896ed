/*
 * Implements every listener callback as an empty method, so subclasses override only the events
 * they need.
 */
package de.evlator.gong.model.broadcast;

public abstract class BroadcastDataNGAdapter implements IBroadcastDataNGListener
{
@Override
public void onBroadcastDataStart(BroadcastDataNG data)
{
}

@Override
public void onBroadcastDataUpdate(BroadcastDataNG data)
{
}

@Override
public void onBroadcastDataDone(BroadcastDataNG data)
{
}

@Override
public void onBroadcastDataFailed(BroadcastDataNG data, String message, int errorCode)
{
}
}
