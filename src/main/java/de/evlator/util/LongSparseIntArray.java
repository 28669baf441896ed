/*
 * Compact long-to-int map that avoids boxing by using two parallel primitive arrays and binary
 * search. Lookup, put and delete all binary-search only the live prefix. Inserts shift the tail
 * right and removals shift it left, and both arrays always grow together, so index i pairs a key
 * with its value. The index-based accessors expose entries in ascending key order for iteration
 * from 0 to size().
 */
package de.evlator.util;

import java.util.Arrays;

/**
 * Map from long keys to int values, kept as keys sorted ascending in aKeys[0, aSize) with their
 * values at the same positions in aValues.
 */
public class LongSparseIntArray implements Cloneable {

    private long[] aKeys;

    private int[] aValues;

    /**
     * Count of live entries; slots at and beyond it hold stale data and are never searched.
     */
    private int aSize;

    public LongSparseIntArray() {
        this(4);
    }

    public LongSparseIntArray(final int pInitialCapacity) {
        aKeys = new long[pInitialCapacity];
        aValues = new int[pInitialCapacity];
    }

    public int get(final long pKey) {
        return get(pKey, 0);
    }

    public int get(final long pKey, final int pValueIfKeyNotFound) {
        final int i = Arrays.binarySearch(aKeys, 0, aSize, pKey);
        // A missing key yields the caller's default, so a stored value equal to that default can
        // only be told apart with indexOfKey.
        return i < 0 ? pValueIfKeyNotFound : aValues[i];
    }

    public void put(final long pKey, final int pValue) {
        int i = Arrays.binarySearch(aKeys, 0, aSize, pKey);
        if (i >= 0) {
            aValues[i] = pValue;
            return;
        }
        // For a missing key, binarySearch returns -(insertionPoint) - 1; the bitwise complement
        // recovers the insertion point, e.g. -3 becomes 2.
        i = ~i;
        if (aSize == aKeys.length) {
            // Grows by half the current size but by at least 4: a full array of 10 becomes 15, and
            // one of 4 becomes 8.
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
     * Like put, but faster when the key is greater than all keys in the array.
     */
    public void append(final long pKey, final int pValue) {
        // A key not above the current last key would break the sorted order, so it goes through
        // put, which also handles a key that already exists.
        if (aSize > 0 && pKey <= aKeys[aSize - 1]) {
            put(pKey, pValue);
            return;
        }
        if (aSize == aKeys.length) {
            aKeys = Arrays.copyOf(aKeys, aSize + Math.max(4, aSize >> 1));
            aValues = Arrays.copyOf(aValues, aKeys.length);
        }
        aKeys[aSize] = pKey;
        aValues[aSize] = pValue;
        aSize++;
    }

    public void delete(final long pKey) {
        final int i = Arrays.binarySearch(aKeys, 0, aSize, pKey);
        if (i >= 0) {
            removeAt(i);
        }
    }

    public void removeAt(final int pIndex) {
        // pIndex must lie in [0, size()); the entries after it move one place left and the count
        // drops.
        System.arraycopy(aKeys, pIndex + 1, aKeys, pIndex, aSize - pIndex - 1);
        System.arraycopy(aValues, pIndex + 1, aValues, pIndex, aSize - pIndex - 1);
        aSize--;
    }

    /**
     * Returns the index of the key, or a negative number when it is absent.
     */
    public int indexOfKey(final long pKey) {
        return Arrays.binarySearch(aKeys, 0, aSize, pKey);
    }

    public long keyAt(final int pIndex) {
        // Valid for 0 <= pIndex < size(); keys come back in ascending order as the index rises.
        return aKeys[pIndex];
    }

    public int valueAt(final int pIndex) {
        return aValues[pIndex];
    }

    public void putValueAt(final int pIndex, final int pValue) {
        aValues[pIndex] = pValue;
    }

    public int size() {
        return aSize;
    }

    public void clear() {
        // Only resets the count; the arrays keep their capacity, and later puts overwrite the old
        // contents.
        aSize = 0;
    }

    @Override
    public LongSparseIntArray clone() {
        try {
            final LongSparseIntArray vClone = (LongSparseIntArray) super.clone();
            // super.clone copies only the array references, so both arrays are cloned to keep the
            // copy independent of this map.
            vClone.aKeys = aKeys.clone();
            vClone.aValues = aValues.clone();
            return vClone;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
