package de.evlator.text;

import android.text.BoringLayout;
import android.text.Layout;
import android.text.TextPaint;

/**
 * Parameterless {@link BoringLayout} for an empty string <code>""</code>.
 */
public final class EmptyLayout extends BoringLayout
{
	//{{ SINGLETON

	/**
	 * Single instance.
	 */
	public static final EmptyLayout INSTANCE = new EmptyLayout();

	/**
	 * Hidden constructor.
	 * 
	 * @see #INSTANCE
	 */
	private EmptyLayout()
	{
		// Width zero, no spacing and fresh metrics give a layout with no measurable extent, so one
		// shared instance serves every empty string.
		super( "", new TextPaint(), 0, Layout.Alignment.ALIGN_NORMAL, 0f, 0f, new BoringLayout.Metrics(), false );
	}

	//}}
}
