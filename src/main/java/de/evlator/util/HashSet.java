/*
 * Keeps a set of objects as an ascending array of their distinct hash codes, using only the first
 * aSize slots. add, remove and has each hash the argument (null as 0) and binary-search that
 * prefix, so two objects with equal hash codes count as one member.
 */
package de.evlator.util;

/* speichert nur die sortierten Hashcodes der Objekte */
public class HashSet {
    private static int binarySearch(int[] sourceArray, int count, int value) {
        int lo = 0;
        int hi = count - 1;
        while(lo <= hi) {
            int middleIndex = (lo + hi) >>> 1;
            int middleValue = sourceArray[middleIndex];

            if (middleValue < value) {
                lo = middleIndex + 1;
            } else if (middleValue > value) {
                hi = middleIndex - 1;
            } else {
                return middleIndex;
            }
        }
        // On a miss lo is the insertion point, and ~lo is negative even when lo is 0; for example,
        // searching for 5 in [3,7] gives ~1 = -2.
        return ~lo;
    }

    private int[] aValues = Helper.EMPTY_INT_ARRAY;
    private int aSize;

    public boolean add(Object value) {
        int intValue = value == null ? 0 : value.hashCode();
        int index = binarySearch(aValues, aSize, intValue);
        if (index < 0) {
            // ok, add
            index = ~index;
            if (aSize == aValues.length) {
                // resize
                aValues = Helper.resize(aValues, Helper.idealIntArraySize(aSize + 1));
            }

            // make room
            System.arraycopy(aValues, index, aValues, index + 1, aSize - index);
            aValues[index] = intValue;
            aSize++;

            return true;
        } else {
            return false;
        }
    }

    public boolean remove(Object value) {
        if (aSize == 0) {
            return false;
        }

        int intValue = value == null ? 0 : value.hashCode();
        int index = binarySearch(aValues, aSize, intValue);
        if (index < 0) {
            return false;
        }

        aSize--;
        // Removing the last used slot needs no shift, because shrinking aSize already drops it.
        if (index == aSize) {
            // das war das letzte
            return true;
        }

        // fill gap
        System.arraycopy(aValues, index + 1, aValues, index, aSize - index);

        return true;
    }

    public boolean has(Object value) {
        int tmp = aSize;
        if (tmp <= 0) {
            return false;
        }

        int intValue = value == null ? 0 : value.hashCode();
        int index = binarySearch(aValues, aSize, intValue);

        return index >= 0;
    }

    public void clear() {
        // Old values stay in the array but lie beyond aSize, so searches never see them.
        aSize = 0;
    }

    public int size() {
        return aSize;
    }
}
