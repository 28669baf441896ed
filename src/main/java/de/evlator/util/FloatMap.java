package de.evlator.util;

/**
 * Sorted int-to-float map with parallel arrays; only the first aSize entries are valid.
 */
public class FloatMap {
    private int aSize;
    private int[] aKeys = Helper.EMPTY_INT_ARRAY;
    private float[] aValues = Helper.EMPTY_FLOAT_ARRAY;

    /**
     * Binary search specific array for specific integer value.
     * 
     * @param array
     *            Array to be searched
     * @param size
     *            Size of the array, can be smaller than
     *            array.length
     * @param value
     *            The integer to be searched
     * @return Returns the index of the search value, if it is contained in the
     *         array. Otherwise, (-(insertion point) - 1) where
     *         insertion point is the index at which the value
     *         would be inserted into the array
     */
    private static int binarySearch(int[] array, int size, int value) {
        int lo = 0;
        int hi = size - 1;

        while (lo <= hi) {
            // The unsigned shift keeps the midpoint correct even if lo + hi overflows.
            final int mid = (lo + hi) >>> 1;
            final int midVal = array[mid];

            if (midVal < value)
                lo = mid + 1;
            else if (midVal > value)
                hi = mid - 1;
            else
                return mid; // value found
        }
        // ~lo equals -(insertion point) - 1, so it is always negative when the key is missing.
        return ~lo; // value not present
    }

    public boolean has(int key) {
        return (aSize > 0) && (binarySearch(aKeys, aSize, key) >= 0);
    }

    public float get(int key) {
        if (aSize > 0) {
            final int i = binarySearch(aKeys, aSize, key);

            if (i >= 0)
                return aValues[i];
        }

        // A missing key reads as 0, just like a stored 0; use has() to tell them apart.
        return 0;
    }

    public void put(int key, float value) {
        int i = binarySearch(aKeys, aSize, key);

        if (i >= 0) {
            aValues[i] = value;

            return;
        }

        // Converts back to the insertion point that keeps the keys sorted.
        i = ~i;

        if (aSize >= aKeys.length) {
            final int n = Helper.idealIntArraySize(aSize + 1);
            final int[] nk = new int[n];
            final float[] nv = new float[n];

            System.arraycopy(aKeys, 0, nk, 0, aKeys.length);
            System.arraycopy(aValues, 0, nv, 0, aValues.length);

            aKeys = nk;
            aValues = nv;
        }
        // Shift later entries right by one to open slot i.
        if (aSize - i != 0) {
            System.arraycopy(aKeys, i, aKeys, i + 1, aSize - i);
            System.arraycopy(aValues, i, aValues, i + 1, aSize - i);
        }
        aKeys[i] = key;
        aValues[i] = value;
        aSize++;
    }

    public void clear() {
        // Stale entries stay in the arrays but are ignored because of aSize.
        aSize = 0;
    }

    public void remove(int key) {
        int i = binarySearch(aKeys, aSize, key);

        if (i >= 0) {
            System.arraycopy(aKeys, i + 1, aKeys, i, aSize - (i + 1));
            System.arraycopy(aValues, i + 1, aValues, i, aSize - (i + 1));
            aSize--;
        }
    }

    /**
     * Returns the number of key-value mappings that this map
     * currently stores.
     */
    public int size() {
        return aSize;
    }

    /**
     * Returns true if this map contains no mappings.
     */
    public boolean isEmpty() {
        return aSize == 0;
    }
}
