/*
 * Shows a background wrapped in a BackgroundDrawable that places it by a gravity, taken from
 * android:gravity and defaulting to center. Both background setters route through wrap, which
 * first scales bitmaps larger than 2048 on either side down before wrapping. setGravity keeps the
 * field and the wrapped drawable's gravity in step.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import de.evlator.ui.util.GraphicUtils;

public final class FitBackgroundView extends View {

	private static final int[] ATTRIBUTES = {
		android.R.attr.gravity,
	};

	private static final int 
		ATTRIBUTE_GRAVITY = 0;

    private static final int
		MAX_BACKGROUND_SIZE = 2048;

	private int aGravity;

	public FitBackgroundView(Context context) {

		this(context, null);
	}

	public FitBackgroundView(Context context, AttributeSet attr) {

		this(context, attr, 0);
	}

	public FitBackgroundView(Context context, AttributeSet attr, int defStyle) {

		super(context, attr, defStyle);
		// Goes through setGravity rather than the field so that a background applied during the
		// super constructor also gets its gravity updated.
		setGravity(Gravity.CENTER);
		final TypedArray styledAttributes = context.obtainStyledAttributes(attr, ATTRIBUTES);
		setGravity(styledAttributes.getInt(ATTRIBUTE_GRAVITY, Gravity.CENTER));
		styledAttributes.recycle();
	}
	
	private Drawable wrap(Drawable drawable) {

		if (drawable instanceof BitmapDrawable) {
			if (drawable.getIntrinsicWidth() > MAX_BACKGROUND_SIZE || drawable.getIntrinsicHeight() > MAX_BACKGROUND_SIZE) {
				final Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
				final float scale = GraphicUtils.measureScale(MAX_BACKGROUND_SIZE, MAX_BACKGROUND_SIZE, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				// Each scaled side is clamped to 2048 in case rounding lands just above the limit.
				drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, Math.min(MAX_BACKGROUND_SIZE, Math.round(drawable.getIntrinsicWidth() * scale)), Math.min(MAX_BACKGROUND_SIZE, Math.round(drawable.getIntrinsicHeight() * scale)), true));
			}
		}
		// An existing BackgroundDrawable is kept as is, so it is never wrapped twice.
		return drawable instanceof BackgroundDrawable ? drawable : new BackgroundDrawable(drawable, aGravity);
	}

	@Override
    public void setBackground(Drawable drawable) {

		super.setBackground(wrap(drawable));
	}

	@Override
	@SuppressWarnings("deprecation")
	public void setBackgroundDrawable(Drawable drawable) {

		super.setBackgroundDrawable(wrap(drawable));
	}

	public int getGravity() {

		/*
		 * aGravity should always be already synchronized with the drawables gravity.
		 */
		return aGravity;
	}
	
	public void setGravity(int gravity) {

		if (aGravity != gravity) {
			aGravity = gravity;
			final Drawable background = getBackground();
			// Other background types carry no gravity, so only the field changes.
			if (background instanceof BackgroundDrawable) {
				((BackgroundDrawable)background).setGravity(gravity);
			}
		}
	}

}
