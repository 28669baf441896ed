/*
 * Growable int list that keeps its live elements between aStart and aEnd of one backing array, so
 * it serves as a deque: push and pop act on the back, unshift and shift on the front, and peek
 * reads the back. Front removals only advance aStart. The freed slots are reused by unshift, or
 * reclaimed when a full array is compacted to index 0 before it grows. Indexes passed in are
 * relative to aStart.
 */
package de.evlator.util;

import java.util.NoSuchElementException;

public class IntArray {
	private int[] aValues;
	private int aStart;
	private int aEnd;
	/**
	 * Extra slots per reallocation, clamped to at least 1 so a full array always grows.
	 */
	private int aGrowSize;

	public IntArray() {
		this(4, 4);
	}

	public IntArray(final int size) {
		this(size, 4);
	}

	public IntArray(final int size, int grow) {
		if (size <= 0) {
			aValues = Helper.EMPTY_INT_ARRAY;
		} else {
			aValues = new int[size];
		}
		aGrowSize = Math.max(1, grow);
	}

	public void unshift(final int value) {
		// With no free slot before aStart, all elements move one place right, into a new array
		// grown by aGrowSize when the array is full.
		if (aStart == 0) {
			if (aValues.length == aEnd) {
				final int[] values = new int[aValues.length + aGrowSize];

				System.arraycopy(aValues, 0, values, 1, aEnd++);
				aValues = values;
			} else {
				System.arraycopy(aValues, aStart, aValues, 1, aEnd++);
			}
		} else {
			--aStart;
		}

		aValues[aStart] = value;
	}

	public void push(final int item) {
		// A full back with free front slots is compacted instead of grown: capacity 4 holding
		// 1,2,3,4 after one shift has aStart 1, so push(5) moves 2,3,4 to slots 0-2 and writes 5
		// into slot 3.
		if (aValues.length == aEnd) {
			if (aStart > 0) {
				System.arraycopy(aValues, aStart, aValues, 0, aEnd - aStart);
				aEnd -= aStart;
				aStart = 0;
			} else {
				final int[] items = new int[aValues.length + aGrowSize];

				System.arraycopy(aValues, 0, items, 0, aEnd);
				aValues = items;
			}
		}

		aValues[aEnd++] = item;
	}

	public int shift() {
		if (aStart == aEnd) {
			throw new NoSuchElementException();
		}
		return aValues[aStart++];
	}

	public int pop() {
		if (aStart == aEnd) {
			throw new NoSuchElementException();
		}
		return aValues[--aEnd];
	}

	public int peek() {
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

	public int get(final int idx) {
		if (idx < 0 || (idx + aStart) >= aEnd) {
			throw new IndexOutOfBoundsException();
		}
		return aValues[idx + aStart];
	}

	/**
	 * idx may equal size(), which appends the value using the same compact-or-grow rule as push.
	 */
	public void set(final int idx, final int value) {
		if (idx < 0 || (idx + aStart) > aEnd) {
			throw new IndexOutOfBoundsException();
		}
		if (idx + aStart == aEnd) {
			if (++aEnd > aValues.length) {
				if (aStart > 0) {
					// aEnd is already incremented, so this length is the old element count.
					System.arraycopy(aValues, aStart, aValues, 0, aEnd - aStart - 1);
					aEnd -= aStart;
					aStart = 0;
				} else {
					final int[] items = new int[aValues.length + aGrowSize];
					System.arraycopy(aValues, 0, items, 0, aValues.length);
					aValues = items;
				}
			}
		}
		aValues[idx + aStart] = value;
	}

	/**
	 * Copies only the other array's live window, reallocating when it does not fit.
	 */
	public void set(final IntArray array) {
		aStart = 0;
		aEnd = array.aEnd - array.aStart;
		if (aEnd > aValues.length) {
			aValues = new int[aEnd];
		}
		System.arraycopy(array.aValues, array.aStart, aValues, 0, aEnd);
	}

	public IntArray clear() {
		aStart = aEnd = 0;
		return this;
	}

	public int indexOf(final int item) {
		for (int i = aStart, n = aEnd; i < n; ++i) {
			if (aValues[i] == item) {
				return i - aStart;
			}
		}

		return -1;
	}

	public IntArray set(final int[] array) {
		aEnd = array.length;
		aStart = 0;
		if (aValues == null || aValues.length < aEnd) {
			aValues = new int[array.length];
		}
		System.arraycopy(array, 0, aValues, 0, array.length);
		return this;
	}

	public void copyTo(final int[] target, final int iStart, final int iCount) {
		System.arraycopy(aValues, aStart + iStart, target, 0, iCount);
	}

	/**
	 * Removing the first element only advances aStart; other positions shift the tail one slot
	 * left.
	 */
	public int removeAt(final int index) {
		if (index + aStart >= aEnd) {
			throw new IndexOutOfBoundsException();
		}
		final int value = aValues[index + aStart];
		if (index + aStart == aStart) {
			aStart++;
			return value;
		} else if (index + aStart + 1 < aEnd) {
			System.arraycopy(aValues, index + aStart + 1, aValues, index + aStart, aEnd - (index + aStart) - 1);
		}
		aEnd--;
		return value;
	}

	public boolean removeValue(final int value) {
		final int index = indexOf(value);

		if (index >= 0) {
			// indexOf returns a position relative to aStart
			final int pos = index + aStart;
			if (pos == aStart) {
				aStart++;
			} else {
				if (pos + 1 < aEnd) {
					System.arraycopy(aValues, pos + 1, aValues, pos, (aEnd - pos - 1));
				}
				aEnd--;
			}
		}
		return index >= 0;
	}

	/**
	 * idx may equal size() to append; a full array is first compacted to index 0 or grown, then
	 * the tail from idx shifts right.
	 */
	public void insertAt(final int idx, final int value) {
		if (idx > (aEnd - aStart)) {
			throw new IndexOutOfBoundsException();
		}
		if (aEnd == aValues.length) {
			if (aStart == 0) {
				final int[] items = new int[aValues.length + aGrowSize];

				System.arraycopy(aValues, aStart, items, 0, aEnd - aStart);
				aValues = items;
			} else {
				System.arraycopy(aValues, aStart, aValues, 0, aEnd - aStart);
			}
			aEnd -= aStart;
			aStart = 0;
		}
		if (idx + aStart < aEnd) {
			System.arraycopy(aValues, idx + aStart, aValues, idx + aStart + 1, aEnd - idx - aStart);
		}
		aValues[idx + aStart] = value;
		aEnd++;
	}

	/**
	 * Equality compares only the live windows, so offset and spare capacity do not matter.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof IntArray)) {
			return false;
		}

		final IntArray a = (IntArray)o;
		final int n = a.aEnd - a.aStart;
		if (n != aEnd - aStart) {
			return false;
		}

		final int[] v = a.aValues;

		for (int i = n - 1; i >= 0; --i) {
			if (aValues[i + aStart] != v[i+a.aStart]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Hashes only the live range, consistent with equals.
	 */
	@Override
	public int hashCode() {
		int h = 1;
		for (int i = aStart; i < aEnd; ++i) {
			h = 31 * h + aValues[i];
		}
		return h;
	}
}
