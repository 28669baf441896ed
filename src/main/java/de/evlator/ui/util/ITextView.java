/*
 * Text access contract: set text directly or by resource id, and read it back as a CharSequence.
 */
package de.evlator.ui.util;

public interface ITextView {

	// --------------------------------------------------------------------------------
	// ITextView members
	// --------------------------------------------------------------------------------

	public void setText(CharSequence text);
	public void setText(int resid);
	public CharSequence getText();
}
