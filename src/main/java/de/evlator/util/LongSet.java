/*
 * Stores a set of distinct longs in the first aSize slots of an array sorted ascending, so lookups
 * use a binary search over that prefix. add appends the value and re-sorts the prefix, and remove
 * shifts later values left over the gap. equals and hashCode look only at the sorted prefix, so
 * sets with the same values match regardless of capacity or insertion order. countLessOrEqual and
 * indexOfLessOrEqual scan linearly from the smallest value.
 */
package de.evlator.util;

import java.util.Arrays;

public class LongSet {

    /**
     * Slots from aSize onward are spare capacity and their contents are ignored.
     */
    private long[] aValues;

    private int aGrowSize;

    private int aSize;

    public LongSet() {
        this(4);
    }

    public LongSet(final int pSize) {
        this(pSize, 4);
    }

    public LongSet(final int pSize, final int pGrowSize) {
        aValues = new long[pSize];
        aGrowSize = pGrowSize;
        aSize = 0;
    }

    /**
     * Returns the match index, or the bitwise complement of the insertion point. Example: for [2,
     * 5, 9] and key 6 the search ends with vLow 2 and returns ~2, which is -3.
     */
    private static int binarySearch(final long[] pA, final int pLength, final long pKey) {
        int vLow = 0;
        int vHigh = pLength - 1;

        while (vLow <= vHigh) {
            final int mid = (vLow + vHigh) >>> 1;
            final long vMidVal = pA[mid];

            if (vMidVal < pKey) {
                vLow = mid + 1;
            } else if (vMidVal > pKey) {
                vHigh = mid - 1;
            } else {
                return mid;
            }
        }
        return ~vLow;
    }

    public boolean add(final long pValue) {
        if (binarySearch(aValues, aSize, pValue) >= 0) {
            return false;
        }

        if (aSize == aValues.length) {
            // Capacity grows by aGrowSize only when every slot is in use.
            aValues = Helper.resize(aValues, aSize + aGrowSize);
        }
        aValues[aSize++] = pValue;
        // Re-sorting the prefix moves the appended value to its ordered place, keeping the binary
        // search valid.
        Arrays.sort(aValues, /* START */0, aSize);
        return true;
    }

    public boolean remove(final long pValue) {
        if (aSize == 0) {
            return false;
        }

        final int l = binarySearch(aValues, aSize, pValue);
        if (l < 0) {
            return false;
        }
        // Decrementing aSize alone removes the largest value; no shift is needed.
        if (l == --aSize) {
            return true;
        }
        // Moves the values after l left by one; aSize is already decremented, so aSize - l is
        // their count.
        System.arraycopy(aValues, l + 1, aValues, l, aSize - l);
        return true;
    }

    public boolean has(final long pValue) {
        return (aSize > 0) ? binarySearch(aValues, aSize, pValue) >= 0 : false;
    }

    public void clear() {
        aSize = 0;
    }

    public long get(final int pIndex) {
        return aValues[pIndex];
    }

    public int size() {
        return aSize;
    }

    public long[] toArray() {
        long[] vValues;

        if (aSize == 0) {
            return Helper.EMPTY_LONG_ARRAY;
        }
        if (aSize == aValues.length) {
            // A full array is cloned whole; otherwise only the prefix is copied.
            return aValues.clone();
        }
        vValues = new long[aSize];
        System.arraycopy(aValues, 0, vValues, 0, aSize);
        return vValues;
    }

    @Override
    public boolean equals(final Object pObject) {
        final LongSet vObject;
        long[] vA;
        long vC;

        if (pObject == this) {
            return true;
        }
        // Sizes are compared first, so the loop can compare position by position; both prefixes
        // are sorted, so equal sets line up.
        if (!(pObject instanceof LongSet) || (aSize != (vObject = (LongSet)pObject).aSize)) {
            return false;
        }
        if (aSize > 0) {
            vA = this.aValues;
            for (int i = 0; i < aSize; i++) {
                vC = vA[i];
                if (vC != vObject.aValues[i]) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 1;
        for (int i = 0; i < aSize; i++) {
            // Same 31-based formula as Arrays.hashCode over the prefix, so equal sets give equal
            // hashes.
            h = 31 * h + Long.hashCode(aValues[i]);
        }
        return h;
    }

    public boolean isEmpty() {
        return aSize == 0;

    }

    /**
     * Returns the number of values <= pValue. Example with [2, 5, 9]: 5 gives 2, 6 gives 2 (stops
     * at 9), and 10 gives 3.
     */
    public int countLessOrEqual(final long pValue) {
        int vResult;
        long vValue;

        if (aSize > 0) {
            for (int i = 0; i < aSize; i++) {
                vValue = aValues[i];
                if (vValue < pValue) {
                    continue;
                }
                if (vValue == pValue) {
                    vResult = i + 1;
                } else {
                    vResult = i;
                }
                return vResult;
            }
        }
        vResult = aSize;
        return vResult;
    }

    /**
     * Returns the index of the largest value <= pValue, or -1 if every value is larger. Example
     * with [2, 5, 9]: 6 gives 1, 1 gives -1, and 10 gives 2.
     */
    public int indexOfLessOrEqual(final long pValue) {
        int vResult;
        long vValue;

        if (aSize > 0) {
            for (int i = 0; i < aSize; i++) {
                vValue = aValues[i];
                if (vValue < pValue) {
                    continue;
                }
                if (vValue > pValue) {
                    vResult = i - 1;
                } else {
                    vResult = i;
                }
                return vResult;
            }
        }
        vResult = aSize - 1;
        return vResult;
    }

    /**
     * Copies the other set's prefix, allocating a new array only when the current one is too
     * small.
     */
    public void set(final LongSet pOther) {
        if (pOther.aSize > aValues.length) {
            aValues = new long[pOther.aSize];
        }
        System.arraycopy(pOther.aValues, 0, aValues, 0, pOther.aSize);
        aSize = pOther.aSize;
    }
}
