/*
 * Static helpers that return copies of object arrays with a range of elements cut out.
 */
package de.evlator.util;

import java.util.Arrays;

/**
 * Util class for working with arrays
 *
 */
public class ArrayUtil {
    private ArrayUtil() {
    }

    public static <T> T[] remove(T[] zArray, int zStart) {
        return remove(zArray, zStart, zArray.length - zStart);
    }

    public static <T> T[] remove(T[] zArray, int zStart, int zSize) {
        if (zSize == 0)
            return zArray;

        if (zStart == 0)
            return Arrays.copyOfRange(zArray, zSize, zArray.length);

        if (zStart + zSize == zArray.length)
            return Arrays.copyOfRange(zArray, 0, zStart);

        // Example: for [a,b,c,d,e] with start 1 and size 2, this copies [a,b,c], then moves d and
        // e to index 1, giving [a,d,e].
        T[] result = Arrays.copyOfRange(zArray, 0, zArray.length - zSize);

        System.arraycopy(zArray, zStart + zSize, result, zStart, zArray.length - zSize - zStart);

        return result;
    }
}
