/*
 * Contract for a view that stores an int orientation-visibility setting and reports it back
 * unchanged.
 */
package de.evlator.ui.util;

public interface IViewOrientationVisibility {

	// --------------------------------------------------------------------------------
	// IViewOrientationVisibility
	// --------------------------------------------------------------------------------

	public void setOrientationVisibility(int aOrientationVisibility);
	public int getOrientationVisibility();
}
