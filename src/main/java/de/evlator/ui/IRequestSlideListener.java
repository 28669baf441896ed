/*
 * Callback interface with a single no-argument method, requestSlideToNext.
 */
package de.evlator.ui;

public interface IRequestSlideListener {
	public void requestSlideToNext();
}
