package de.evlator.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import de.evlator.ui.util.GraphicUtils;

/**
 * {@link Drawable} for handling background images.
 */
public class BackgroundDrawable extends Drawable implements Drawable.Callback
{
	/**
	 * Background {@link Drawable}.
	 */
	private Drawable aDrawable;
	private int aGravity = Gravity.CENTER;

	/**
	 * Constructor. Equivalent to {@link #BackgroundDrawable(android.graphics.drawable.Drawable, int)}<code>(aBackground, Gravity.CENTER)</code>.
	 */
	public BackgroundDrawable( Drawable aBackground )
	{
		this( aBackground, Gravity.CENTER );
	}

	/**
	 * Constructor.
	 * 
	 * @param aBackground
	 *            The background {@link Drawable}.
	 * @param aGravity
	 *            The {@link Gravity} to be used for this {@link Drawable}.
	 */
	public BackgroundDrawable( Drawable aBackground, int aGravity )
	{
		aDrawable = aBackground;
		// The wrapper becomes the callback so invalidations and animations of the inner drawable
		// pass through to whatever hosts this one.
		aDrawable.setCallback( this );
		this.aGravity = aGravity;
	}

	@Override
	public void draw( Canvas canvas )
	{
		aDrawable.draw( canvas );
	}

	@Override
	public void setAlpha( int alpha )
	{
		aDrawable.setAlpha( alpha );
	}

	@Override
	public void setColorFilter( ColorFilter cf )
	{
		aDrawable.setColorFilter( cf );
	}

	@Override
	public int getOpacity()
	{
		return( aDrawable.getOpacity() );
	}

	@Override
	protected void onBoundsChange( Rect aBounds )
	{
		super.onBoundsChange( aBounds );

		updateBounds( aBounds );
	}

	@Override
	public int getIntrinsicWidth()
	{
		return( aDrawable.getIntrinsicWidth() );
	}

	@Override
	public int getIntrinsicHeight()
	{
		return( aDrawable.getIntrinsicHeight() );
	}

	@Override
	public void invalidateDrawable( Drawable who )
	{
		// Callbacks from any other drawable are ignored; only the wrapped one is forwarded.
		if( aDrawable == who )
		{
			invalidateSelf();
		}
	}

	@Override
	public void scheduleDrawable( Drawable who, Runnable what, long when )
	{
		if( aDrawable == who )
		{
			scheduleSelf( what, when );
		}
	}

	@Override
	public void unscheduleDrawable( Drawable who, Runnable what )
	{
		if( aDrawable == who )
		{
			unscheduleSelf( what );
		}
	}

	/**
	 * Returns the {@link Gravity} for this {@link Drawable}.
	 * 
	 * @return The current {@link Gravity}.
	 * @see Gravity#CENTER
	 * @see Gravity#FILL
	 */
	public int getGravity()
	{
		return( aGravity );
	}

	/**
	 * Sets the {@link Gravity} for this {@link Drawable}.
	 * 
	 * @param aGravity
	 *            The new {@link Gravity}.
	 * @see Gravity#CENTER
	 * @see Gravity#FILL
	 */
	public void setGravity( int aGravity )
	{
		if( this.aGravity != aGravity )
		{
			this.aGravity = aGravity;

			// Bounds are recomputed immediately so a gravity change takes effect without a new
			// bounds change.
			updateBounds( getBounds() );
		}
	}

	private void updateBounds( Rect aBounds )
	{
		// Empty bounds are skipped and the inner drawable keeps its old bounds until a real size
		// arrives.
		if( aBounds.isEmpty() )
		{
			return;
		}

		// Fill in both directions stretches to the bounds exactly, without keeping aspect ratio.
		if( ( aGravity & ( Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.VERTICAL_GRAVITY_MASK ) ) == ( Gravity.FILL_HORIZONTAL | Gravity.FILL_VERTICAL ) )
		{
			aDrawable.setBounds( aBounds );
			return;
		}

		final int aIntrinsicWidth = aDrawable.getIntrinsicWidth();
		final int aIntrinsicHeight = aDrawable.getIntrinsicHeight();
		final Rect aRect = new Rect();
		int aRatioWidth = aIntrinsicWidth;
		int aRatioHeight = aIntrinsicHeight;
		// Filling one axis replaces that axis of the ratio with the bounds, so the scale covers
		// that direction; only one axis is checked since both were handled above.
		if( ( aGravity & Gravity.HORIZONTAL_GRAVITY_MASK ) == Gravity.FILL_HORIZONTAL )
		{
			aRatioWidth = aBounds.width();
		}
		else if( ( aGravity & Gravity.VERTICAL_GRAVITY_MASK ) == Gravity.FILL_VERTICAL )
		{
			aRatioHeight = aBounds.height();
		}
		final float aScale = GraphicUtils.measureScaleOverscan( aBounds.width(), aBounds.height(), aRatioWidth, aRatioHeight );
		// Rounds up so the scaled size never falls short of the bounds by a fraction of a pixel.
		Gravity.apply( aGravity, (int) Math.ceil( aIntrinsicWidth * aScale ), (int) Math.ceil( aIntrinsicHeight * aScale ), aBounds, aRect );
		aDrawable.setBounds( aRect );
	}
}
