package de.evlator.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.NoSuchElementException;

/**
 * Class for access of arrays, with the possibility of unshift
 *
 */
public class Array<T> {
    private static final Object[] EMPTY = {};

    /**
     * Live elements occupy aValues[aStart, aEnd); free slots before aStart make unshift cheap.
     */
    private int aStart, aEnd;
    private Object[] aValues;
    private int aGrowSize;


    /**
     * Creates new instance of this Array.
     *
     */
    public Array() {
        this(4, 4);
    }

    /**
     * Creates new instance of this Array.
     *
     */
    public Array(int zCapacity) {
        this(zCapacity, 4);
    }

    /**
     * Creates new instance of this Array.
     *
     */
    public Array(int zCapacity, int zGrowSize) {
        // A zero or negative capacity shares the empty array; the first insert then grows it.
        aValues = (0 >= zCapacity) ? EMPTY : new Object[zCapacity];
        // Growth step is at least 1, so a full array always gains room.
        aGrowSize = (1 > zGrowSize) ? 1 : zGrowSize;
    }

    /**
     * Creates new instance of this Array.
     *
     */
    public Array(T[] z) {
        this(z, 4);
    }

    /**
     * Creates new instance of this Array.
     */
    public Array(T[] z, int zGrowSize) {
        aValues = (0 == z.length) ? EMPTY : new Object[z.length];

        System.arraycopy(z, 0, aValues, 0, z.length);

        aGrowSize = (1 > zGrowSize) ? 1 : zGrowSize;

        aStart = 0;
        aEnd = z.length;
    }

    /**
     * Unshift Element to this Array
     * 
     * @param zValue
     *            Element to add
     * 
     * @return this
     */
    public Array<T> unshift(T zValue) {
        // No free slot at the front: elements must be shifted right by one.
        if (0 == aStart) {
            if (aValues.length == aEnd) {
                // Full array: copy into a larger one, already offset by one slot.
                Object[] values = new Object[aValues.length + aGrowSize];

                aEnd++;

                System.arraycopy(aValues, 0, values, 1, aEnd - 1);

                aValues = values;

                aValues[0] = zValue;

                return this;
            }

            aEnd++;

            System.arraycopy(aValues, aStart, aValues, 1, aEnd - 1);

            aValues[0] = zValue;

            return this;
        }

        // A free front slot is reused without moving anything.
        aValues[--aStart] = zValue;

        return this;
    }

    /**
     * Push Element to this Array
     * 
     * @param zValue
     *            Element to add
     * 
     * @return this
     */
    public Array<T> push(T zValue) {
        if (aValues.length == aEnd) {
            // Reclaim front space by moving elements to index 0 before allocating.
            if (0 < aStart) {
                System.arraycopy(aValues, aStart, aValues, 0, aEnd - aStart);

                aEnd -= aStart;
                aStart = 0;
            }
            else {
                Object[] values = new Object[aValues.length + aGrowSize];

                System.arraycopy(aValues, 0, values, 0, aEnd);

                aValues = values;
            }
        }

        aValues[aEnd++] = zValue;

        return this;
    }

    /**
     * Remove and return the first element of this Array.
     * 
     * @return first element
     * 
     * @throws NoSuchElementException
     *             when the array is empty.
     */
    @SuppressWarnings("unchecked")
    public T shift() {
        if (aStart == aEnd)
            throw new NoSuchElementException();

        Object ret = aValues[aStart];

        // Slot is cleared so the removed element can be collected.
        aValues[aStart++] = null;

        return (T) ret;
    }

    /**
     * Remove and return the last element of this Array.
     * 
     * @return last element
     * 
     * @throws NoSuchElementException
     *             when the array is empty.
     */
    @SuppressWarnings("unchecked")
    public T pop() {
        if (aStart == aEnd)
            throw new NoSuchElementException();

        Object ret = aValues[--aEnd];

        aValues[aEnd] = null;

        return (T) ret;
    }

    /**
     * Returns the last element of this Array.
     * 
     * @return last element
     * 
     * @throws NoSuchElementException
     *             when the array is empty.
     */
    @SuppressWarnings("unchecked")
    public T peek() {
        if (aStart == aEnd)
            throw new NoSuchElementException();

        return (T) aValues[aEnd - 1];
    }

    /**
     * Checks if this Array is empty.
     * 
     * @return {@code true} when this Array does not contain Elements,
     *         otherwise {@code false}.
     */
    public boolean isEmpty() {
        return (aStart == aEnd);
    }

    /**
     * Returns the amount of Elements this Array contains.
     * 
     * @return amount of Elements this Array contains
     */
    public int size() {
        return (aEnd - aStart);
    }

    /**
     * Returns the Element at the specified position in this Array.
     * 
     * @param zPosition
     *            the position of the Element to return, <{@link #size()}
     * 
     * @return Element at the specified position
     */
    @SuppressWarnings("unchecked")
    public T get(int zPosition) {
        // No bounds check; positions are relative to aStart and must be below size().
        return (T) aValues[aStart + zPosition];
    }

    /**
     * Put a Element at the specified position.
     * 
     * @param zPosition
     *            position where Element should be put
     * @param zValue
     *            value to put
     * 
     * @return this
     */
    public Array<T> set(int zPosition, T zValue) {
        aValues[aStart + zPosition] = zValue;

        return this;
    }

    /**
     * Create an Array from Elements of this Array. The Runtime type of the
     * returned Array is determined by the runtime type of zArray.
     * 
     * @param zArray
     *            an Array to contain the Elements of this Array
     * 
     * @return an Array containing this Array Elements
     */
    @SuppressWarnings("unchecked")
    public T[] toArray(T[] zArray) {
        // A new array of the exact size and same component type is made unless zArray already fits
        // exactly.
        if (zArray.length != (aEnd - aStart))
            zArray = (T[]) java.lang.reflect.Array.newInstance(zArray.getClass().getComponentType(), aEnd - aStart);

        if (aEnd != aStart)
            System.arraycopy(aValues, aStart, zArray, 0, aEnd - aStart);

        return zArray;
    }

    /**
     * Removes all Elements from this Array.
     * 
     * @return this
     */
    public Array<T> clear() {
        // Live slots are nulled for collection before the indices are reset.
        while (aStart != aEnd)
            aValues[aStart++] = null;

        aStart = aEnd = 0;

        return this;
    }

    /**
     * Returns the index of the given Element in this Array.
     * 
     * @param zValue
     *            Element to search for
     *
     * @return index of the given Element, otherwise {@code -1} if not found
     */
    public int indexOf(T zValue) {
        // Matches by identity, not equals().
        for (int i = aStart; i < aEnd; i++)
            if (!(aValues[i] != zValue))
                return i - aStart;

        return -1;
    }

    /**
     * Sorts this Array.
     * 
     * @param zComparator
     *            Comparator to use for sorting
     * 
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Array<T> sort(Comparator<T> zComparator) {
        Arrays.sort((T[]) aValues, aStart, aEnd, zComparator);

        return this;
    }

    /**
     * Sorts this Array.
     * 
     * @return this
     */
    @SuppressWarnings("unchecked")
    public Array<T> sort() {
        Arrays.sort((T[]) aValues, aStart, aEnd);

        return this;
    }

    /**
     * Push Elements into this Array.
     * 
     * @param zArray
     *            Elements to push
     * 
     * @return this
     */
    public Array<T> push(T[] zArray) {
        return push(zArray, 0, zArray.length);
    }

    /**
     * Push Elements into this Array.
     * 
     * @param zArray
     *            Elements to push
     * @param zStart
     *            position of the first Element
     * @param zSize
     *            amount of Elements to process
     * 
     * @return this
     */
    public Array<T> push(T[] zArray, int zStart, int zSize) {
        // Not enough total room: reallocate to exactly the needed size, compacted to index 0.
        if (zSize > aValues.length - aEnd + aStart) {
            Object[] values = new Object[aEnd - aStart + zSize];

            System.arraycopy(aValues, aStart, values, 0, aEnd - aStart);

            aValues = values;
            aEnd -= aStart;
            aStart = 0;
        }

        // Enough total room but not at the tail: move elements to the front.
        if (0 != aStart)
            if (aValues.length - aEnd < zSize) {
                System.arraycopy(aValues, aStart, aValues, 0, aEnd - aStart);

                for (int i = aEnd - aStart + zSize; i < aEnd; i++)
                    aValues[i] = null;

                aEnd -= aStart;
                aStart = 0;
            }

        System.arraycopy(zArray, zStart, aValues, aEnd, zSize);

        aEnd += zSize;

        return this;
    }

    /**
     * Inserts an Element at the given index, shifting following Elements.
     */
    public void insertAt(int zIndex, T zValue) {
        // An index equal to size() appends.
        if (zIndex > aEnd - aStart)
            throw new IndexOutOfBoundsException();

        if (aEnd == aValues.length) {
            if (0 == aStart) {
                Object[] values = new Object[aValues.length + aGrowSize];

                System.arraycopy(aValues, aStart, values, 0, aEnd - aStart);

                aValues = values;
            }
            else
                System.arraycopy(aValues, aStart, aValues, 0, aEnd - aStart);

            aEnd -= aStart;
            aStart = 0;
        }

        zIndex += aStart;

        if (zIndex < aEnd)
            System.arraycopy(aValues, zIndex, aValues, zIndex + 1, aEnd - zIndex);

        aValues[zIndex] = zValue;

        aEnd++;
    }

    /**
     * Removes and returns the Element at the given index.
     */
    @SuppressWarnings("unchecked")
    public T removeAt(int zIndex) {
        zIndex += aStart;

        Object ret = aValues[zIndex];

        // Removing the first element just advances aStart, with no copying.
        if (zIndex == aStart) {
            aValues[aStart++] = null;

            return (T) ret;
        }

        System.arraycopy(aValues, zIndex + 1, aValues, zIndex, aEnd - zIndex - 1);

        aValues[--aEnd] = null;

        return (T) ret;
    }
}
