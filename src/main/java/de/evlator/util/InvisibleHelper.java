/*
 * Keeps a process-wide count of BroadcastDataNG objects, incremented by addBroadcastData and
 * decremented by finalizeBroadcastData, and logs each call with the object's hash code and the new
 * count.
 */
package de.evlator.util;

import de.evlator.gong.model.broadcast.BroadcastDataNG;

import java.util.concurrent.locks.ReentrantLock;

public class InvisibleHelper {
    private final static String TAG = "InvisibleHelper";

    /**
     * Not clamped, so more finalize calls than add calls make it negative.
     */
    private static int			sBroadcastDataCounter	= 0;
    /**
     * Guards the counter so concurrent calls cannot lose an update.
     */
    private static ReentrantLock sLock = new ReentrantLock();

    public static void addBroadcastData(final BroadcastDataNG data) {
        try {
            sLock.lock();

            Log.e(TAG, "Create " + data.hashCode());

            sBroadcastDataCounter++;

            Log.e(TAG, "BroadcastDataCount: " + sBroadcastDataCounter);
        } finally {
            sLock.unlock();
        }
    }

    public static void finalizeBroadcastData(final BroadcastDataNG data) {
        try {
            sLock.lock();

            Log.e(TAG, "Finalize " + data.hashCode());

            sBroadcastDataCounter--;

            Log.e(TAG, "BroadcastDataCount: " + sBroadcastDataCounter);
        } finally {
            sLock.unlock();
        }
    }
}
