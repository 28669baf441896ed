/*
 * Set of distinct ints stored in ascending order in the first aSize slots of an array. Membership,
 * insertion and removal use binary search, and the order-based queries scan from the low end. add
 * appends and re-sorts; remove closes the gap by shifting; clear only resets the count.
 */
package de.evlator.util;

import java.util.Arrays;

public class IntSet implements Cloneable {
	private final static int[] EMPTY = new int[0];

	private int[] aValues;
	private int aSize;
	private int aGrowSize;

	public IntSet() {
		this(4);
	}

	public IntSet(int initialCapacity) {
		this(initialCapacity, 4);
	}

	public IntSet(int initialCapacity, int growSize) {
		aValues = initialCapacity <= 0 ? EMPTY : new int[initialCapacity];
		aGrowSize = growSize < 1 ? 1 : growSize;
		aSize = 0;
	}

	/**
	 * Binary search over the first count slots; a miss returns -(insertion point + 1), e.g. 6 in
	 * 2,5,9 gives -3.
	 */
	private static int binarySearch(int[] array, int count, int value) {
		int l = 0;
		for (int h = count - 1; l <= h;) {
			final int i = (l + h) >>> 1;
			final int j = array[i];

			if (j < value) {
				l = i + 1;
			} else if (j > value) {
				h = i - 1;
			} else {
				return i;
			}
		}
		return -(l + 1);
	}

	public boolean add(int value) {
		if (binarySearch(aValues, aSize, value) >= 0) {
			return false;
		}
		if (aSize == aValues.length) {
			aValues = Helper.resize(aValues, aSize + aGrowSize);
		}
		aValues[aSize++] = value;
		// Sorting after the append keeps the ascending order that binarySearch relies on.
		Arrays.sort(aValues, 0, aSize);
		return true;
	}

	public boolean remove(int value) {
		if (aSize == 0) {
			return false;
		}
		final int index = binarySearch(aValues, aSize, value);
		if (index < 0) {
			return false;
		}
		--aSize;
		if (index != aSize) {
			System.arraycopy(aValues, index + 1, aValues, index, aSize - index);
		}

		return true;
	}

	public boolean has(int value) {
		if (aSize > 0) {
			return binarySearch(aValues, aSize, value) >= 0;
		} else {
			return false;
		}
	}

	public void clear() {
		aSize = 0;
	}

	/**
	 * idx is a position in ascending order, so get(0) is the smallest value.
	 */
	public int get(int idx) {
		return aValues[idx];
	}

	public int size() {
		return aSize;
	}

	public int[] toArray() {
		if (aSize == 0) {
			return Helper.EMPTY_INT_ARRAY;
		} else if (aSize == aValues.length) {
			return aValues.clone();
		} else {
			final int[] array = new int[aSize];
			System.arraycopy(aValues, 0, array, 0, aSize);
			return array;
		}
	}

	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		} else if (o instanceof IntSet) {
			final int size;
			if (aSize == (size = ((IntSet)o).aSize)) {
				if (size > 0) {
					final int[] a0 = aValues;
					final int[] a1 = ((IntSet)o).aValues;
					for (int i = 0; i < size; i++) {
						if (a0[i] != a1[i]) {
							return false;
						}
					}
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		int h = 1;
		for (int i = 0; i < aSize; i++) {
			h = 31 * h + aValues[i];
		}
		return h;
	}

	public boolean isEmpty() {
		return aSize == 0;
	}

	/**
	 * Counts stored values not above value: for 2,5,9, value 5 gives 2, value 6 gives 2, value 10
	 * gives 3.
	 */
	public int countLessOrEqual(final int value) {
		if (aSize > 0) {
			final int[] values = aValues;
			for (int i = 0; i < aSize; i++) {
				final int a = values[i];

				if (a >= value) {
					return a == value ? i + 1 : i;
				}
			}
		}
		return aSize;
	}

	/**
	 * Position of the largest value not above the argument, or -1 when there is none: for 2,5,9,
	 * value 1 gives -1 and 6 gives 1.
	 */
	public int indexOfLessOrEqual(final int value) {
		if (aSize > 0) {
			final int[] values = aValues;
			for (int i = 0; i < aSize; i++) {
				final int a = values[i];

				if (a >= value) {
					return a > value ? i - 1 : i;
				}
			}
		}
		return aSize - 1;
	}

	/**
	 * The copy gets its own values array, so later changes to either set do not affect the other.
	 */
	@Override
	public IntSet clone() {
		IntSet clone = null;
		try {
			clone = (IntSet)super.clone();
			if (size() == 0) {
				clone.aValues = EMPTY;
			} else {
				clone.aValues = aValues.clone();
			}
		} catch (CloneNotSupportedException e) {
			// ignore
		}
		return clone;
	}

	public void set(final IntSet set) {
		aSize = set.aSize;
		if (aSize > aValues.length) {
			aValues = new int[set.aSize];
		}
		if (aSize > 0) {
			System.arraycopy(set.aValues, 0, aValues, 0, aSize);
		}
	}
}
