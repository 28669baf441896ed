/*
 * Uses the same sorted parallel-array scheme as LongSparseIntArray, but with long values and only
 * put, index lookup and clear. Callers find a key with indexOfKey and, when the result is
 * non-negative, read valueAt at that index.
 */
package de.evlator.util;

import java.util.Arrays;

/**
 * Map from long keys to long values, kept as keys sorted ascending in aKeys[0, aSize) with their
 * values at the same positions in aValues.
 */
public class LongSparseLongArray {

    private long[] aKeys;

    private long[] aValues;

    private int aSize;

    public LongSparseLongArray(final int pInitialCapacity) {
        aKeys = new long[pInitialCapacity];
        aValues = new long[pInitialCapacity];
    }

    public void put(final long pKey, final long pValue) {
        int i = Arrays.binarySearch(aKeys, 0, aSize, pKey);
        if (i >= 0) {
            aValues[i] = pValue;
            return;
        }
        // Complementing the negative binarySearch result gives the insertion point that keeps the
        // keys sorted.
        i = ~i;
        if (aSize == aKeys.length) {
            aKeys = Arrays.copyOf(aKeys, aSize + Math.max(4, aSize >> 1));
            aValues = Arrays.copyOf(aValues, aKeys.length);
        }
        if (i < aSize) {
            System.arraycopy(aKeys, i, aKeys, i + 1, aSize - i);
            System.arraycopy(aValues, i, aValues, i + 1, aSize - i);
        }
        aKeys[i] = pKey;
        aValues[i] = pValue;
        aSize++;
    }

    /**
     * Returns the index of the key, or a negative number when it is absent.
     */
    public int indexOfKey(final long pKey) {
        return Arrays.binarySearch(aKeys, 0, aSize, pKey);
    }

    public long valueAt(final int pIndex) {
        return aValues[pIndex];
    }

    public void clear() {
        // Keeps the capacity; only the live count drops to zero.
        aSize = 0;
    }
}
