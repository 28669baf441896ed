/*
 * Turns adapter positions into text item views. getItem checks the index, then reuses the view it
 * is given or makes one from the item resource, and fills any TextView with the text a subclass
 * returns from getItemText.
 */
package com.galtevo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter whose items are text views: each item is inflated from the item resource (a
 * layout whose root is a TextView), or is a plain TextView when no resource is set.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

	// item layout resource, 0 for a plain TextView
	private int itemResource;

	/**
	 * Sets the layout resource of the items
	 * @param itemResource the layout resource, its root must be a TextView
	 */
	public void setItemResource(int itemResource) {
		this.itemResource = itemResource;
	}

	/**
	 * Returns the text of the item
	 * @param index the item index
	 * @return the text of the item, or null
	 */
	protected abstract CharSequence getItemText(int index);

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		// An index outside 0 to getItemsCount() - 1 yields no view.
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		if (convertView == null) {
			convertView = itemResource != 0
					? LayoutInflater.from(parent.getContext()).inflate(itemResource, parent, false)
					: new TextView(parent.getContext());
		}
		// A reused or inflated view that is not a TextView is returned without text.
		if (convertView instanceof TextView) {
			((TextView) convertView).setText(getItemText(index));
		}
		return convertView;
	}
}
