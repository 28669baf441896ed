/*
 * Callback that receives an error message string from whoever reports it.
 */
package de.evlator.epg.model;

public interface OnErrorListener
{
	public void onError( final String aMessage );
}
