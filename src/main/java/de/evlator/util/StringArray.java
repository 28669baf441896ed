package de.evlator.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.NoSuchElementException;

/**
 * Implements minimal Array list of strings
 *
 */
public class StringArray
{
	/**
	 * Shared zero-length backing array; it is never written to, because any add first grows past
	 * its length.
	 */
	private static final String	EMPTY[]	= {};

	private String	aValues[];
	private int		aGrowSize;
	/**
	 * Live elements occupy aValues[aStart, aEnd); slots outside that range are kept null so
	 * removed strings can be collected.
	 */
	private int		aStart;
	private int		aEnd;

	/**
	 * Create String aList with the default starting size (4).
	 *
	 */
	public StringArray()
	{
		this(4, 4);
	}

	/**
	 * Create a new String aList with the specified starting size.
	 *
	 * @param aSize
	 *            is the initial size that the underlying array should be set to
	 */
	public StringArray(final int aSize)
	{
		this(aSize, 4);
	}

	/**
	 * create a new String aList with the specified starting size and the specified growth size
	 *
	 * @param aSize
	 *            is the initial size that the underlying array should be set to
	 * @param aGrowSize
	 *            the size to increase the list by each time it needs to grow (at least 1)
	 */
	public StringArray(final int aSize, final int aGrowSize)
	{
		// A non-positive size gets the shared empty array; the first push then grows it by
		// aGrowSize.
		aValues = aSize <= 0 ? EMPTY : new String[aSize];
		this.aGrowSize = (aGrowSize < 1) ? 1 : aGrowSize;
	}

	/**
	 * Create a new {@code StringArray} based on the param array.
	 *
	 * @param aStrings
	 *            is the array used to init this aList.
	 */
	public StringArray(final String[] aStrings)
	{
		this(aStrings, 4);
	}

	/**
	 * create a new String aList based on the param array and the specified growth size
	 *
	 * @param aStrings
	 *            is the array used to init this aList.
	 * @param aGrowSize
	 *            the size to increase the list by each time it needs to grow (at least 1)
	 */
	public StringArray(final String[] aStrings, final int aGrowSize)
	{
		aValues = (aStrings.length == 0) ? EMPTY : new String[aStrings.length];

		// The caller's array is copied, so later changes to it do not affect this list.
		System.arraycopy(aStrings, 0, aValues, 0, aStrings.length);

		this.aGrowSize = (aGrowSize < 1) ? 1 : aGrowSize;

		aEnd = aStrings.length;
	}

	/**
	 * Add a string to the array list at the start.
	 * The string is stored at index 0
	 * and array is grown if necessary.
	 *
	 * @param aString
	 *            is the string to be added to the list
	 */
	public StringArray unshift(final String aString)
	{
		// With no free slot before the first element, everything shifts right by one; otherwise
		// the new string goes into the free slot at aStart - 1 without copying.
		if (aStart == 0)
		{
			if (aValues.length == aEnd)
			{
				final String aArray[] = new String[aValues.length + aGrowSize];

				++aEnd;
				System.arraycopy(aValues, 0, aArray, 1, aEnd - 1);
				aValues = aArray;
			}
			else
			{
				++aEnd;
				// Overlapping copy is fine here since System.arraycopy behaves as if through a
				// temporary buffer; aStart is 0 at this point.
				System.arraycopy(aValues, aStart, aValues, 1, aEnd - 1);
			}

			aValues[0] = aString;

			return this;
		}

		aValues[--aStart] = aString;

		return this;
	}

	/**
	 * Add a string to the array list at the end. The string is saved at the current size'th index and the array is grown if there is not enough room.
	 *
	 * @param aString
	 *            is the string to be added to the array
	 */
	public StringArray push(final String aString)
	{
		if (aValues.length == aEnd)
		{
			// Slots before aStart are free when the array is full at the end, so compact to the
			// front instead of allocating; the push then writes at the old size index.
			if (aStart > 0)
			{
				System.arraycopy(aValues, aStart, aValues, 0, aEnd - aStart);
				aEnd -= aStart;
				aStart = 0;
			}
			else
			{
				final String aArray[] = new String[aValues.length + aGrowSize];

				System.arraycopy(aValues, 0, aArray, 0, aEnd);
				aValues = aArray;
			}
		}

		aValues[aEnd++] = aString;

		return this;
	}

	/**
	 * Removes the string at index 0 of the list and returns it
	 * 
	 * @return the first string in the list as a string object
	 */
	public String shift()
	{
		if (aStart == aEnd)
		{
			throw new NoSuchElementException();
		}

		final String aString = aValues[aStart];

		// Shifting only advances aStart; the freed slot is reused by unshift or reclaimed by
		// compaction in push.
		++aStart;
		aValues[aStart - 1] = null;

		return aString;
	}

	/**
	 * Removes the aString at the current size'th index of the list and returns it.
	 * 
	 * @return the string value at the end of the list as a string object
	 */
	public String pop()
	{
		if (aStart == aEnd)
		{
			throw new NoSuchElementException();
		}

		--aEnd;
		final String aString = aValues[aEnd];

		aValues[aEnd] = null;

		return aString;
	}

	/**
	 * Returns string at the end of list without removing it from the list
	 *
	 * @return the last string in the list as a string object
	 */
	public String peek()
	{
		if (aStart == aEnd)
		{
			throw new NoSuchElementException();
		}

		return aValues[aEnd - 1];
	}

	/**
	 * Checks if the aList is empty, size = 0
	 * 
	 * @return true if the list is empty; false otherwise
	 */
	public boolean isEmpty()
	{
		return aStart == aEnd;
	}

	/**
	 * For using the aList as a stack, returns the number of elements in the list
	 * 
	 * @return number of items currently contained in the array
	 */
	public int size()
	{
		return aEnd - aStart;
	}

	/**
	 * Returns the string stored at the provided index
	 * 
	 * @param aIndex
	 *            is the index of the string in the array that is to be returned
	 * @return is the string at the indexth position in the array list
	 */
	public String get(final int aIndex)
	{
		// No bounds check against size: an index at or past size may return a stale null slot
		// instead of throwing, as long as it is inside the backing array.
		return aValues[aStart + aIndex];
	}

	/**
	 * Set the string at the provided index.
	 * 
	 * @param aIndex
	 *            is the index of the string in the array to be set,
	 *            has to be smaller than size
	 * @param aString
	 *            is the string in the array list
	 */
	public StringArray set(final int aIndex, final String aString)
	{
		aValues[aStart + aIndex] = aString;

		return this;
	}

	/**
	 * Creates a string array that contains every object between the start and the current size in aList
	 * 
	 * @param aStore
	 *            is reused as result if its length equals the current size
	 * @return an array of objects in the list, starting at index 0 and ending at the current size'th index
	 */
	public String[] toArray(final String[] aStore)
	{
		// The given store is reused only when its length equals size exactly; otherwise a new
		// array is returned.
		final String aArray[] = (aStore.length == (aEnd - aStart))
				? aStore
				: new String[aEnd - aStart];

		if (aEnd == aStart)
		{
			return aArray;
		}

		System.arraycopy(aValues, aStart, aArray, 0, aEnd - aStart);

		return aArray;
	}

	public StringArray clear()
	{
		// Nulls every live slot before resetting, so the backing array keeps its capacity without
		// holding references.
		while (aStart != aEnd)
		{
			aValues[aStart] = null;
			aStart++;
		}

		aEnd = aStart = 0;

		return this;
	}

	/**
	 * Looks for the first occurrence of the very same object as the aString param in the list
	 * 
	 * @param aString
	 *            is the object that we are trying to find inside of the aList
	 * @return -1 if not found, otherwise return its position in the string array
	 */
	public int indexOf(final String aString)
	{
		for (int i = aStart; i < aEnd; ++i)
		{
			// Compares identity, not equals, so an equal but distinct string is not found.
			if (aValues[i] == aString)
			{
				return i - aStart;
			}
		}

		return -1;
	}

	public StringArray sort(final Comparator<String> aCompare)
	{
		Arrays.sort(aValues, aStart, aEnd, aCompare);

		return this;
	}

	public StringArray sort()
	{
		Arrays.sort(aValues, aStart, aEnd);

		return this;
	}

	public StringArray push(final String aArray[])
	{
		return push(aArray, 0, aArray.length);
	}

	public StringArray push(final String aArray[], final int aAt, final int aLength)
	{
		// Free room counts both the tail and the slots before aStart; if even compaction cannot
		// fit aLength, allocate exactly size + aLength, e.g. size 3 and aLength 5 gives a new
		// array of 8, with no grow slack.
		if (aLength > aValues.length - aEnd + aStart)
		{
			final String aTemp[] = new String[aEnd - aStart + aLength];

			System.arraycopy(aValues, aStart, aTemp, 0, aEnd - aStart);
			aValues = aTemp;
			aEnd -= aStart;
			aStart = 0;
		}

		if (aStart != 0)
		{
			if (aValues.length - aEnd < aLength)
			{
				// Room exists only after compaction, so move the live range to index 0 before
				// appending.
				System.arraycopy(aValues, aStart, aValues, 0, aEnd - aStart);

				// clear stale slots that the appended strings will not overwrite
				for (int i = aEnd - aStart + aLength; i < aEnd; ++i)
				{
					aValues[i] = null;
				}

				aEnd -= aStart;
				aStart = 0;
			}
		}

		System.arraycopy(aArray, aAt, aValues, aEnd, aLength);
		aEnd += aLength;

		return this;
	}

	public String remove(final int aIndex)
	{
		final int aFrom = aStart + aIndex;

		final String aResult = aValues[aFrom];

		// Removing the first element just advances aStart, avoiding a copy.
		if (aFrom == aStart)
		{
			++aStart;
			aValues[aStart - 1] = null;

			return aResult;
		}

		System.arraycopy(aValues, aFrom + 1, aValues, aFrom, aEnd - aFrom - 1);
		--aEnd;
		aValues[aEnd] = null;

		return aResult;
	}
}
