/*
 * Contract for views that take a maximum width and a maximum height, each paired with a boolean
 * stretch flag read back through an is-getter; applying them is left to implementers.
 */
package de.evlator.ui.util;

public interface IViewMaxSize {

	// --------------------------------------------------------------------------------
	// IViewMaxSize
	// --------------------------------------------------------------------------------

	public void setMaxWidth(int aMaxWidth);

	public int getMaxWidth();

	public void setMaxHeight(int aMaxHeight);

	public int getMaxHeight();

	public void setMaxWidthStretch(boolean aUseMaxWidthStretch);

	public boolean isMaxWidthStretch();

	public void setMaxHeightStretch(boolean aUseMaxHeightStretch);

	public boolean isMaxHeightStretch();
}
