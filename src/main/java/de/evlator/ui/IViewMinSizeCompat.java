/*
 * Interface through which an implementer reports its minimum width and height as ints.
 */
package de.evlator.ui;

public interface IViewMinSizeCompat {
	public int getMinimumWidthCompat();

	public int getMinimumHeightCompat();
}
