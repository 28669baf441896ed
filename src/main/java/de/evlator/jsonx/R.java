package de.evlator.jsonx;

/**
 * Wrapper class for resource IDs.
 */
public final class R
{
	/**
	 * Hidden constructor.
	 */
	private R()
	{
		// EMPTY
	}
}
