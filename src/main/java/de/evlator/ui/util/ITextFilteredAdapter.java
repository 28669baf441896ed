/*
 * Lets an adapter receive a filter string; how that string filters items is left to implementers.
 */
package de.evlator.ui.util;

public interface ITextFilteredAdapter {

	// --------------------------------------------------------------------------------
	// ITextFilteredAdapter
	// --------------------------------------------------------------------------------

	public void setFilterText(String text);
}
