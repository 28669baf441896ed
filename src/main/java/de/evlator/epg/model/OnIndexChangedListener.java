/*
 * Callback reporting an index, a direction and whether the change finished.
 */
package de.evlator.epg.model;

public interface OnIndexChangedListener
{
	public void onIndexChanged( final int aIdx, final int aDirection, final boolean aFinished );
}
