/*
 * Callback receiving a boolean empty state whenever an implementer reports it.
 */
package de.evlator.epg.model;

public interface OnEmptyListener
{
	public void onEmptyChanged( final boolean isEmpty );
}
