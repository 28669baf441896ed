/*
 * Contract for views holding four int limits: a maximum width and height for the smallest screen
 * size and for the largest, each with a getter; applying them is left to implementers.
 */
package de.evlator.ui.util;

public interface IViewScreenSize {

	// --------------------------------------------------------------------------------
	// IViewScreenSize
	// --------------------------------------------------------------------------------

	public void setSmallestMaxWidth(int aSmallestMaxWidth);
	public int getSmallestMaxWidth();

	public void setSmallestMaxHeight(int aSmallestMaxHeight);
	public int getSmallestMaxHeight();

	public void setLargestMaxWidth(int aLargestMaxWidth);
	public int getLargestMaxWidth();

	public void setLargestMaxHeight(int aLargestMaxHeight);
	public int getLargestMaxHeight();
}
