/*
 * Contract for objects that accept a single visibility-change listener, which is given the view
 * whose visibility changed and the new visibility value.
 */
package de.evlator.ui.util;

import android.view.View;

public interface IViewVisibilityChangeSupport {

	// --------------------------------------------------------------------------------
	// IViewVisibilityChangeSupport
	// --------------------------------------------------------------------------------

	public static interface OnVisibilityChangedListener {

		/**
		 * The changed view is passed in as well, so one listener can serve several views.
		 */
		public void onVisibilityChanged(View changedView, int visibility);
	}

	// --------------------------------------------------------------------------------
	// IViewVisibilityChangeSupport members
	// --------------------------------------------------------------------------------

	public void setOnVisibilityChangedListener(OnVisibilityChangedListener aOnVisibilityChangedListener);
}
