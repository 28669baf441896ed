package de.evlator.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.widget.Adapter;

import de.evlator.ui.util.ViewUtil;

/**
 * Generic super class for adapter views, handles touch delegation.
 * See {@link TouchDelegate}.
 * 
 * @see android.widget.AdapterView
 * @see #onTouchEvent
 */
public abstract class AdapterView<T extends Adapter> extends android.widget.AdapterView<T>
{
	/**
	 * Constructor. Equivalent to {@link #AdapterView(android.content.Context, android.util.AttributeSet)}<code>(aContext, null)</code>.
	 */
	public AdapterView( Context aContext )
	{
		this( aContext, null );
	}

	/**
	 * Constructor. Equivalent to {@link #AdapterView(android.content.Context, android.util.AttributeSet, int)}<code>(aContext, aAttributeSet, 0)</code>.
	 */
	public AdapterView( Context aContext, AttributeSet aAttributeSet )
	{
		this( aContext, aAttributeSet, 0 );
	}

	/**
	 * Constructor. Invokes {@link ViewUtil#parseAttributes} for automatic attribute parsing.
	 */
	public AdapterView( Context aContext, AttributeSet aAttributeSet, int aDefaultStyle )
	{
		super( aContext, aAttributeSet, aDefaultStyle );
		// Runs after super so the view is fully constructed before attributes are applied to it.
		ViewUtil.parseAttributes( this, aAttributeSet, aDefaultStyle );
	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		// A delegate that consumes the event keeps the view's own touch handling from also acting
		// on it.
		TouchDelegate aTouchDelegate = getTouchDelegate();
		if( ( aTouchDelegate != null ) && aTouchDelegate.onTouchEvent( event ) )
		{
			return( true );
		}

		return( super.onTouchEvent( event ) );
	}
}
