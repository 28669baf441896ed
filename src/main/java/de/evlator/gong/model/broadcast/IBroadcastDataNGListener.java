/*
 * Lists the four stages of a broadcast data load: start, update, done and failed. Each default is
 * empty, so implementors pick the ones they need.
 */
package de.evlator.gong.model.broadcast;

public interface IBroadcastDataNGListener
{
default void onBroadcastDataStart(BroadcastDataNG data) {}
default void onBroadcastDataUpdate(BroadcastDataNG data) {}
default void onBroadcastDataDone(BroadcastDataNG data) {}
default void onBroadcastDataFailed(BroadcastDataNG data, String tag, int msg) {}
}
