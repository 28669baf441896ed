package de.evlator.trackcollect.off;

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
