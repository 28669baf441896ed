/*
 * Callback reporting a time value and whether it is still animating.
 */
package de.evlator.epg.model;

public interface OnTimeChangedListener
{
	public void onTimeChanged( final int aTime, final boolean aIsAnimating );
}
