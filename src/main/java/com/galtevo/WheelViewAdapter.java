package com.galtevo;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the item views of a wheel. Item indexes are adapter positions.
 */
public interface WheelViewAdapter {
    /**
     * Gets items count
     * @return the count of wheel items
     */
    int getItemsCount();

    /**
     * Gets a wheel item view by index.
     *
     * @param index the item index
     * @param convertView the view shown at this index so far, to be reused, or null
     * @param parent the parent the view is added to
     * @return the wheel item view
     */
    View getItem(int index, View convertView, ViewGroup parent);
}
