/*
 * Presents several arrays as one fixed-size List, laid end to end in argument order, without
 * copying their elements. Each instance views the range [start, end) of that joined sequence. The
 * constructor finds the first and the one-past-last arrays that overlap the range, so get, set,
 * indexOf and toArray walk only those arrays while keeping a running count of the elements before
 * the current one. subList builds another view over the same arrays, and set writes straight into
 * them. Methods that would change the size throw UnsupportedOperationException.
 */
package de.evlator.util;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public class JoinedArrayList<E> implements List<E> {

    /**
     * Backing arrays held by reference; positions in start, end and the offsets count across all
     * of them in order.
     */
    private final E[][] arrays;
    /**
     * Index of the first array the range search stops at; it may be an array that ends exactly at
     * start and so holds no element of the range.
     */
    private final int rangeArrayStart;
    /**
     * Total length of all arrays before rangeArrayStart, i.e. the joined position of that array's
     * element 0.
     */
    private final int rangeArrayStartOffset;
    /**
     * Exclusive bound on array indexes to visit: one past the last array that begins before end.
     */
    private final int rangeArrayEnd;
    /**
     * Absolute bounds of this view in the joined sequence; public indexes are relative to start.
     */
    private final int start;
    private final int end;

    @SafeVarargs
    public JoinedArrayList(final E[]... pArrays) {
        this(0, sizeOf(pArrays), pArrays);
    }

    @SafeVarargs
    private JoinedArrayList(final int pStart, final int pEnd, final E[]... pArrays) {
        if ((pStart < 0) || (pStart > pEnd) || (pEnd > sizeOf(pArrays))) {
            throw new IllegalArgumentException("start or end outside of arrays");
        }

        // Example with array lengths 3, 2, 4 and range [4, 7): the first loop skips array 0 (3 <
        // 4) and stops at array 1 (3 + 2 >= 4), giving rangeArrayStart 1 and offset 3.
        int vRangeArrayStart = 0;
        int vRangeArrayStartOffset = 0;
        while ((vRangeArrayStart < pArrays.length) && (pArrays[vRangeArrayStart].length + vRangeArrayStartOffset < pStart)) {
            vRangeArrayStartOffset += pArrays[vRangeArrayStart].length;
            vRangeArrayStart++;
        }
        rangeArrayStart = vRangeArrayStart;
        rangeArrayStartOffset = vRangeArrayStartOffset;
        // Continuing from the same cursor, the offset moves past each array until it reaches pEnd;
        // in the example it goes 3, 5, 9 and rangeArrayEnd becomes 3.
        while ((vRangeArrayStart < pArrays.length) && (vRangeArrayStartOffset < pEnd)) {
            vRangeArrayStartOffset += pArrays[vRangeArrayStart].length;
            vRangeArrayStart++;
        }
        rangeArrayEnd = vRangeArrayStart;

        arrays = pArrays;
        start = pStart;
        end = pEnd;
    }

    /**
     * Sum of the array lengths, used both as the full-range end and for the constructor's bounds
     * check.
     */
    private static int sizeOf(final Object[]... pArrays) {
        int vSize = 0;
        for (int vIndex = 0; vIndex < pArrays.length; vIndex++) {
            vSize += pArrays[vIndex].length;
        }
        return vSize;
    }

    @Override
    public boolean add(final E pE) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void add(final int pIndex, final E pElement) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(final Collection<? extends E> pC) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(final int pIndex, final Collection<? extends E> pC) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean contains(final Object pO) {
        // TODO Better implementation...
        return (indexOf(pO) != -1) ? true : false;
    }

    @Override
    public boolean containsAll(final Collection<?> pC) {
        // TODO Better implementation...
        boolean vResult = true;
        for (Object pO : pC) {
            if (indexOf(pO) == -1) {
                vResult = false;
                break;
            }
        }
        return vResult;
    }

    @Override
    public E get(final int pIndex) {
        if ((pIndex < 0) || (pIndex >= end - start)) {
            throw new ArrayIndexOutOfBoundsException(pIndex);
        }
        // Converts the view-relative index to a joined position, then finds the array whose
        // [offset, offset + length) contains it; empty arrays never match and are skipped. In the
        // example, relative index 1 becomes position 5, which array 2 (offset 5) holds at index 0.
        int vIndex = pIndex + start;
        int vRangeArrayIndex = rangeArrayStart;
        int vRangeArrayIndexOffset = rangeArrayStartOffset;
        while (vRangeArrayIndex < rangeArrayEnd) {
            if ((vRangeArrayIndexOffset <= vIndex) && (vRangeArrayIndexOffset + arrays[vRangeArrayIndex].length > vIndex)) {
                return arrays[vRangeArrayIndex][vIndex - vRangeArrayIndexOffset];
            }
            vRangeArrayIndexOffset += arrays[vRangeArrayIndex].length;
            vRangeArrayIndex++;
        }
        return null;
    }

    @Override
    public int indexOf(final Object pO) {
        int vRangeArrayIndex = rangeArrayStart;
        int vRangeArrayIndexOffset = rangeArrayStartOffset;
        while (vRangeArrayIndex < rangeArrayEnd) {
            // Clips this array's local index range to the view; for array 1 (offset 3, length 2)
            // with start 4 and end 7 that is local indices 1 up to 2.
            int vIndex = Math.max(vRangeArrayIndexOffset, start) - vRangeArrayIndexOffset;
            int vEnd = Math.min(vRangeArrayIndexOffset + arrays[vRangeArrayIndex].length, end) - vRangeArrayIndexOffset;
            while (vIndex < vEnd) {
                // Compares with equals, treating null as matching only null; contains and
                // containsAll inherit this.
                if ((pO == null) ? (arrays[vRangeArrayIndex][vIndex] == null) : pO.equals(arrays[vRangeArrayIndex][vIndex])) {
                    // Turns the local index back into a view-relative one.
                    return vRangeArrayIndexOffset + vIndex - start;
                }
                vIndex++;
            }
            vRangeArrayIndexOffset += arrays[vRangeArrayIndex].length;
            vRangeArrayIndex++;
        }
        return -1;
    }

    @Override
    public boolean isEmpty() {
        return start == end;
    }

    @Override
    public ListIterator<E> iterator() {
        return listIterator(0);
    }

    @Override
    public ListIterator<E> listIterator() {
        return listIterator(0);
    }

    @Override
    public ListIterator<E> listIterator(final int pIndex) {
        // pIndex may equal size, placing the cursor after the last element.
        if ((pIndex < 0) || (pIndex > end - start)) {
            throw new ArrayIndexOutOfBoundsException(pIndex);
        }

        return new JoinedArrayListIterator(pIndex + start);
    }

    @Override
    public E remove(final int pIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(final Object pO) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(final Collection<?> pC) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(final Collection<?> pC) {
        throw new UnsupportedOperationException();
    }

    @Override
    public E set(final int pIndex, final E pElement) {
        // Same lookup as get, but the write lands in the backing array, so it is visible to every
        // view over these arrays and to the caller who passed them.
        if ((pIndex < 0) || (pIndex >= end - start)) {
            throw new ArrayIndexOutOfBoundsException(pIndex);
        }
        int vIndex = pIndex + start;
        int vRangeArrayIndex = rangeArrayStart;
        int vRangeArrayIndexOffset = rangeArrayStartOffset;
        while (vRangeArrayIndex < rangeArrayEnd) {
            if ((vRangeArrayIndexOffset <= vIndex) && (vRangeArrayIndexOffset + arrays[vRangeArrayIndex].length > vIndex)) {
                final E vOldValue = arrays[vRangeArrayIndex][vIndex - vRangeArrayIndexOffset];
                arrays[vRangeArrayIndex][vIndex - vRangeArrayIndexOffset] = pElement;
                return vOldValue;
            }
            vRangeArrayIndexOffset += arrays[vRangeArrayIndex].length;
            vRangeArrayIndex++;
        }
        return null;
    }

    @Override
    public int size() {
        return end - start;
    }

    @Override
    public List<E> subList(final int pFromIndex, final int pToIndex) {
        // Bounds are relative to this view; adding start below keeps nested subLists addressing
        // the same absolute positions.
        if ((pFromIndex < 0) || (pFromIndex > pToIndex) || (pToIndex > end - start)) {
            throw new IllegalArgumentException("start or end outside of arrays");
        }

        return new JoinedArrayList<E>(pFromIndex + start, pToIndex + start, arrays);
    }

    @Override
    public Object[] toArray() {
        return toArray(new Object[end - start]);
    }

    @Override
    public <T> T[] toArray(final T[] pA) {
        @SuppressWarnings("unchecked")
        final T[] vR = (T[])Helper.resize(pA, end - start);

        int vRangeArrayIndex = rangeArrayStart;
        int vRangeArrayIndexOffset = rangeArrayStartOffset;
        while (vRangeArrayIndex < rangeArrayEnd) {
            // Copies the part of this array inside the view to its relative position; in the
            // example, array 1 copies 1 element from local 1 to 0, and array 2 copies 2 elements
            // from local 0 to 1.
            System.arraycopy(arrays[vRangeArrayIndex], Math.max(vRangeArrayIndexOffset, start) - vRangeArrayIndexOffset, vR, Math
                    .max(vRangeArrayIndexOffset, start)
                    - start, Math.min(vRangeArrayIndexOffset + arrays[vRangeArrayIndex].length, end) - Math.max(vRangeArrayIndexOffset, start));
            vRangeArrayIndexOffset += arrays[vRangeArrayIndex].length;
            vRangeArrayIndex++;
        }
        return vR;
    }

    @Override
    public int lastIndexOf(final Object pO) {
        // TODO Auto-generated method stub
        return 0;
    }

    /**
     * Cursor over the enclosing view; index is an absolute position between start and end, and
     * start is subtracted before calling get.
     */
    private class JoinedArrayListIterator implements ListIterator<E> {

        private int index;

        /**
         * Package-private constructor
         * @param pIndex Index configured in listIterator()
         */
        JoinedArrayListIterator(int pIndex) {
            index = pIndex;
        }

        @Override
        public void add(final E pE) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasNext() {
            return index < end;
        }

        @Override
        public boolean hasPrevious() {
            return index > start;
        }

        @Override
        public E next() {
            if (index == end) {
                throw new NoSuchElementException();
            }
            // next post-increments and previous pre-decrements, so calling previous right after
            // next returns the same element.
            return get(index++ - start);
        }

        @Override
        public int nextIndex() {
            if (index == end) {
                return -1;
            }
            return index - start;
        }

        @Override
        public E previous() {
            if (index <= start) {
                throw new NoSuchElementException();
            }
            return get(--index - start);
        }

        @Override
        public int previousIndex() {
            if (index == start) {
                return -1;
            }
            return index - start - 1;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void set(final E pE) {
            if (index == start) {
                throw new IllegalStateException();
            }
            // the element is not stored
        }

    }

}
