/*
 * Growable sequence of primitive longs kept in one array, with the live values in the window
 * [aStart, aEnd), usable as a stack at the end and a queue at the front. shift only advances
 * aStart and leaves free slots before the window. unshift refills those slots, while push and
 * appending with set reclaim them by moving the window to position 0 before growing. Growth in
 * these three methods adds aGrowSize slots, and indexes given to get, set and indexOf are relative
 * to aStart.
 */
package de.evlator.util;

import java.util.NoSuchElementException;

public class LongArray {

    private long[] aValues;

    private int aGrowSize;

    private int aStart;

    private int aEnd;

    public LongArray() {
        this(4, 4);
    }

    public LongArray(final int pInitialSize) {
        this(pInitialSize, 4);
    }

    public LongArray(final int pInitialSize, final int pGrowSize) {
        this.aValues = new long[pInitialSize];
        this.aGrowSize = pGrowSize;
    }

    /**
     * Three cases: reuse a free slot before the window, shift the window right into spare tail
     * space, or allocate a larger array and copy into it at offset 1.
     */
    public void unshift(final long pValue) {
        final long[] vArr;

        if (aStart != 0) {
            aValues[--aStart] = pValue;
        } else if (aValues.length != aEnd) {
            // aStart is 0 here; the post-increment passes the old aEnd as the count, so the whole
            // window moves right by one.
            System.arraycopy(aValues, aStart, aValues, aStart + 1, aEnd++);
            aValues[0] = pValue;
        } else {
            vArr = new long[aValues.length + aGrowSize];
            System.arraycopy(aValues, 0, vArr, 1, aEnd++);
            this.aValues = vArr;
            aValues[0] = pValue;
        }
    }

    public void push(final long pValue) {
        if (aValues.length == aEnd) {
            if (aStart > 0) {
                // Compacts the window to position 0 instead of growing when shift has left room at
                // the front.
                System.arraycopy(aValues, aStart, aValues, 0, aEnd - aStart);
                aEnd -= aStart;
                aStart = 0;
            } else {
                final long[] vArr = new long[aValues.length + aGrowSize];
                System.arraycopy(aValues, 0, vArr, 0, aEnd);

                this.aValues = vArr;
            }
        }
        aValues[aEnd++] = pValue;
    }

    public long shift() {
        if (aStart == aEnd) {
            throw new NoSuchElementException();
        }
        // The vacated slot stays in the array until unshift or a compaction reuses it.
        return aValues[aStart++];
    }

    public long pop() {
        if (aStart == aEnd) {
            throw new NoSuchElementException();
        }
        return aValues[--aEnd];
    }

    public long peek() {
        if (aStart == aEnd) {
            throw new NoSuchElementException();
        }
        return aValues[aEnd - 1];
    }

    public boolean isEmpty() {
        return aStart == aEnd;
    }

    public int size() {
        return aEnd - aStart;
    }

    public long get(final int pIndex) {
        if ((pIndex < 0) || ((pIndex + aStart) >= aEnd)) {
            throw new IndexOutOfBoundsException();
        }
        return aValues[pIndex + aStart];
    }

    /**
     * An index equal to size appends, growing or compacting as push does; anything larger throws.
     */
    public void set(final int pIndex, final long pValue) {
        int vIndex = aStart + pIndex;

        if ((pIndex < 0) || (vIndex > aEnd)) {
            throw new IndexOutOfBoundsException();
        }
        if (vIndex == aEnd) {
            aEnd++;
            if (aEnd > aValues.length) {
                if (aStart > 0) {
                    // aEnd was already incremented, so aEnd - aStart - 1 is the old size. Example:
                    // aStart 2, aEnd 4, capacity 4, set(2, v) copies 2 values to position 0, then
                    // writes at index 2 with aEnd 3.
                    System.arraycopy(aValues, aStart, aValues, 0, aEnd - aStart - 1);
                    aEnd -= aStart;
                    vIndex -= aStart;
                    aStart = 0;
                } else {
                    final long[] vArr;
                    vArr = new long[aValues.length + aGrowSize];
                    System.arraycopy(aValues, 0, vArr, 0, aValues.length);
                    this.aValues = vArr;
                }
            }
        }
        aValues[vIndex] = pValue;
    }

    public LongArray clear() {
        aEnd = aStart = 0;
        return this;
    }

    public int indexOf(final long pValue) {
        long vValue;

        for (int i = aStart; i < aEnd; i++) {
            vValue = aValues[i];
            if (vValue == pValue) {
                return i - aStart;
            }
        }
        return -1;
    }

    /**
     * Replaces the contents with a copy of pValues starting at index 0, reusing the current array
     * when it is large enough.
     */
    public LongArray set(final long[] pValues) {
        aStart = 0;
        aEnd = pValues.length;
        if (aValues == null || aValues.length < aEnd) {
            aValues = new long[pValues.length];
        }
        System.arraycopy(pValues, 0, aValues, 0, pValues.length);
        return this;
    }

    public void copyTo(final long[] pValues, final int pOffset, final int pLength) {
        // pOffset is relative to aStart, and the destination is always filled from its index 0.
        System.arraycopy(this.aValues, aStart + pOffset, pValues, /* START */0, pLength);
    }
}
