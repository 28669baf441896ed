/*
 * Maps wheel positions to consecutive integers: position i shows minValue + i, formatted when a
 * format is given. For example, minValue 1, maxValue 12 and "%02d" give twelve items, "01" to
 * "12".
 */
package com.galtevo;

/**
 * Numeric wheel adapter: the items are the numbers from minValue to maxValue.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {

	private int minValue;
	private int maxValue;

	// format, e.g. "%02d"; null gives the plain number
	private String format;

	/**
	 * Constructor
	 * @param minValue the wheel min value
	 * @param maxValue the wheel max value
	 * @param format the format string
	 */
	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public CharSequence getItemText(int index) {
		if (index >= 0 && index < getItemsCount()) {
			int value = minValue + index;
			return format != null ? String.format(format, value) : Integer.toString(value);
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		// Both ends count, so 3 to 5 gives 3 items.
		return maxValue - minValue + 1;
	}
}
