package de.evlator.ui;

import android.view.View;

/**
 * Interface for expanding an adapter that can notify if a view has been recycled.
 */
public interface OnViewRecycledAdapterExpansion {
	/**
	 * Notify that a view has been recycled and to be reused for another index.
	 *
	 * @param view The view that has been recycled.
	 */
	void onViewRecycled(View view);
}
