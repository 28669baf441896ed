package com.galtevo;

/**
 * The simple Array wheel adapter
 * 
 * @param <T> the element type
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

	// items
	private T items[];
	
	/**
	 * Constructor
	 * @param items the items
	 */
	public ArrayWheelAdapter(T... items) {
		this.items = items;
	}
	
	@Override
	public CharSequence getItemText(int index) {
		// Indexes outside the array return null instead of throwing.
		if (index >= 0 && index < items.length) {
			T item = items[index];
			// CharSequence items are returned as they are, so any styling is kept.
			if (item instanceof CharSequence) {
				return (CharSequence) item;
			}
			return item.toString();
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}
	
}
