/*
 * Wraps one drawable so it is scaled and placed inside padded bounds, with an optional background
 * drawn underneath across the full bounds. Whenever the bounds or gravity change, updateBounds
 * picks a scale (none, overscan, height-capped or plain fit via GraphicUtils), applies gravity
 * within the padded area and sets the result as the inner drawable's bounds. Drawing clips to the
 * wrapper's bounds, then paints the background and then the inner drawable. Invalidation and
 * scheduling requests from the inner drawable are forwarded through this wrapper's own callback.
 */
package de.lorvanix.base.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import de.evlator.ui.util.GraphicUtils;

public class ModifiedScaleFitDrawable extends Drawable implements Drawable.Callback {
	private Drawable aBackground, aDrawable;
	private int aGravity, aPadHorizontal, aPadVertical, aSuggestedHeight;
	private boolean aOverscan, aUseIntrinsicSize;

	public ModifiedScaleFitDrawable( Drawable drawable ) {
		// Defaults: no background, centred, overscan on, no padding, scaled rather than intrinsic
		// size.
		this( null, drawable, Gravity.CENTER, true, 0, 0, false );
	}

	public ModifiedScaleFitDrawable( Drawable drawable, boolean overscan, int padHorizontal, int padVertical ) {
		this( null, drawable, Gravity.CENTER, overscan, padHorizontal, padVertical, false );
	}

	public ModifiedScaleFitDrawable( Drawable drawable, int padHorizontal, int padVertical, boolean useIntrinsicSize ) {
		this( null, drawable, Gravity.CENTER, false, padHorizontal, padVertical, useIntrinsicSize );
	}

	public ModifiedScaleFitDrawable( Drawable background, Drawable drawable, boolean overscan, int padHorizontal,
			int padVertical ) {
		this( background, drawable, Gravity.CENTER, overscan, padHorizontal, padVertical, false );
	}

	public ModifiedScaleFitDrawable( Drawable background, Drawable drawable, int gravity, boolean overscan,
			int padHorizontal, int padVertical, boolean useIntrinsicSize ) {
		// A suggested height of -1 disables the height cap, because updateBounds only applies it
		// when it is above zero.
		this( background, drawable, gravity, overscan, padHorizontal, padVertical, useIntrinsicSize, -1 );
	}

	public ModifiedScaleFitDrawable( Drawable background, Drawable drawable, int gravity, boolean overscan,
			int padHorizontal, int padVertical, boolean useIntrinsicSize, int suggestedHeight ) {
		aBackground = background;
		aDrawable = drawable;
		aGravity = gravity;
		aOverscan = overscan;
		aPadHorizontal = padHorizontal;
		aPadVertical = padVertical;
		aUseIntrinsicSize = useIntrinsicSize;
		aSuggestedHeight = suggestedHeight;

		// Requires a non-null drawable; registering as its callback routes its invalidate and
		// schedule requests to the methods below.
		drawable.setCallback( this );
	}

	public void draw( Canvas canvas ) {
		canvas.save();
		// The clip keeps an overscanned drawable larger than the bounds from painting outside
		// them; restore removes the clip again.
		canvas.clipRect( getBounds() );

		if ( aBackground != null ) {
			// Painting the background first places the inner drawable on top of it.
			aBackground.draw( canvas );
		}

		if ( aDrawable != null ) {
			aDrawable.draw( canvas );
		}

		canvas.restore();
	}

	public Drawable getCurrent() {
		return aDrawable;
	}

	/**
	 * Alpha, colour filter and opacity come only from the inner drawable; the background is left
	 * untouched.
	 */
	public void setAlpha( int alpha ) {
		aDrawable.setAlpha( alpha );
	}

	public void setColorFilter( ColorFilter colorFilter ) {
		aDrawable.setColorFilter( colorFilter );
	}

	public int getOpacity() {
		return aDrawable.getOpacity();
	}

    @Override
	protected void onBoundsChange( Rect bounds ) {
		super.onBoundsChange( bounds );
		if ( aBackground != null ) {
			// The background fills the full unpadded bounds, while the inner drawable gets the
			// padded, scaled rectangle from updateBounds.
			aBackground.setBounds( bounds );
		}
		updateBounds( bounds );
	}

    @Override
	public int getIntrinsicWidth() {
		int width = aDrawable.getIntrinsicWidth();

		// A negative intrinsic size means "none" and is returned unchanged; otherwise padding is
		// added on both sides, e.g. 40 with padding 4 gives 48.
		if ( width >= 0 ) {
			width += aPadHorizontal * 2;
		}
		return width;
	}

    @Override
	public int getIntrinsicHeight() {
		int height = aDrawable.getIntrinsicHeight();

		if ( height >= 0 ) {
			height += aPadVertical * 2;
		}
		return height;
	}

	public void invalidateDrawable( Drawable who ) {
		// Only the inner drawable registered this wrapper as its callback, so requests from any
		// other drawable are ignored.
		if ( aDrawable == who ) {
			invalidateSelf();
		}
	}

	public void scheduleDrawable( Drawable who, Runnable what, long when ) {
		if ( aDrawable == who ) {
			scheduleSelf( what, when );
		}
	}

	public void unscheduleDrawable( Drawable who, Runnable what ) {
		if ( aDrawable == who ) {
			unscheduleSelf( what );
		}
	}

	public int getGravity() {
		return aGravity;
	}

	public void setGravity( int gravity ) {
		if ( aGravity != gravity ) {
			aGravity = gravity;

			// Gravity decides where the scaled drawable sits, so its bounds are recomputed from
			// the current bounds.
			updateBounds( getBounds() );
		}
	}

	private void updateBounds( Rect bounds ) {
		// Available area after padding on both sides, e.g. bounds 100x60 with padding 10/5 leave
		// 80x50.
		int boundsWidth = bounds.width() - aPadHorizontal * 2;
		int boundsHeight = bounds.height() - aPadVertical * 2;

		// If padding uses up all the space, the inner drawable keeps whatever bounds it had
		// before.
		if ( boundsWidth > 0 && boundsHeight > 0 ) {
			final float scale;
			// Order of precedence: intrinsic size, then overscan, then the suggested height cap,
			// then a plain measure.
			if ( aUseIntrinsicSize ) {
				scale = 1;
			} else if ( aOverscan ) {
				scale = GraphicUtils.measureScaleOverscan( boundsWidth, boundsHeight, aDrawable.getIntrinsicWidth(),
						aDrawable.getIntrinsicHeight() );
			} else if ( aSuggestedHeight > 0 ) {
				// The height is capped by the suggested height, e.g. 50 available with a
				// suggestion of 30 is measured against 30.
				scale = GraphicUtils.measureScale( boundsWidth, Math.min( boundsHeight, aSuggestedHeight ),
						aDrawable.getIntrinsicWidth(), aDrawable.getIntrinsicHeight() );
			} else {
				scale = GraphicUtils.measureScale( boundsWidth, boundsHeight, aDrawable.getIntrinsicWidth(),
						aDrawable.getIntrinsicHeight() );
			}

			final Rect newBounds = new Rect( bounds );
			newBounds.inset( aPadHorizontal, aPadVertical );

			// Rounding up avoids a one-pixel gap, e.g. 33.2 becomes 34. A copy serves as the
			// container because Gravity.apply writes its result into newBounds.
			Gravity.apply( aGravity, (int) Math.ceil( aDrawable.getIntrinsicWidth() * scale ),
					(int) Math.ceil( aDrawable.getIntrinsicHeight() * scale ), new Rect( newBounds ), newBounds );

			aDrawable.setBounds( newBounds );
		}
	}
}
