/*
 * Defines the two scroll operations: jumping to the top and scrolling the list by an offset.
 */
package de.lorvanix.base.ui;

public interface IScrollController {
	public void scrollToTop();

	public void scrollRecyclerView( int dx, int dy );
}
