/*
 * Extends the AppCompat image view with an optional srcTint, an XML onClick handler,
 * orientation-based visibility and opt-in bitmap recycling. Each setImage method first recycles
 * the previous bitmap when allowed, then records whether the new image may be recycled later.
 * Recycling needs setRecycleEnabled(true), and the current image must have come in as a
 * BitmapDrawable.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import de.evlator.gong.base.R;
import de.evlator.graphics.TintColorStateDrawable;
import de.evlator.ui.util.IViewOrientationVisibility;
import de.evlator.ui.util.ViewUtil;

public class ImageView
	extends AppCompatImageView
	implements IViewOrientationVisibility {
	/**
	 * Opt-in switch; while it is false, no bitmap is ever recycled.
	 */
	private boolean mRecycleEnabled;
	/**
	 * True when the current drawable was set through a path marked recyclable; cleared once
	 * recycling runs.
	 */
	private boolean aRecycle;
	/**
	 * 0 disables the rule; otherwise a Configuration orientation constant.
	 */
	private int aOrientationVisibility;

	public ImageView(Context context) {
		this(context, null);
	}

	public ImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// initialize
		mRecycleEnabled = false;
		aRecycle = false;

		aOrientationVisibility = 0;
		// parse xml
		TypedArray a = context.getTheme().obtainStyledAttributes(
			attrs,
			R.styleable.ImageView,
			defStyle, 0);

		String onClick = null;

		// read attributes
		final int m = a.getIndexCount();
		for (int i = 0; i < m; i++) {
			int attr = a.getIndex(i);
			if (attr == R.styleable.ImageView_srcTint) {
				// The tint wraps a fresh copy built from the drawable's constant state, so it
				// applies only when a source image is already set; the image is replaced only if
				// the factory returns a different object.
				final Drawable drawable = getDrawable();
				if (drawable != null) {
					final Drawable newDrawable = TintColorStateDrawable.createFromColorStateList(
						a.getColorStateList(attr),
						drawable.getConstantState().newDrawable(context.getResources()));

					if (newDrawable != drawable) {
						setImageDrawable(newDrawable);
					}
				}
			} else if (attr == R.styleable.ImageView_android_onClick) {
				// Kept until after the loop, then turned into a click listener once the array is
				// recycled.
				onClick = a.getString(attr);
			}
		}

		// recycle
		a.recycle();

		if (onClick != null) {
			setOnClickListener(new DeclaredOnClickListener(this, onClick));
		}

		// parse attributes
		ViewUtil.parseAttributes(this, attrs, defStyle);
	}

	@Override
	protected void onConfigurationChanged(Configuration pNewConfig) {
		super.onConfigurationChanged(pNewConfig);
		// Unlike FrameLayout, a match always sets VISIBLE rather than restoring a saved
		// visibility.
		if (aOrientationVisibility != 0) {
			if (aOrientationVisibility == pNewConfig.orientation) {
				setVisibility(View.VISIBLE);
			} else {
				setVisibility(View.GONE);
			}
		}
	}

	@Override
	public int getOrientationVisibility() {
		return aOrientationVisibility;
	}

	@Override
	public void setOrientationVisibility(int pOrientationVisibility) {
		if (aOrientationVisibility != pOrientationVisibility) {
			// Values other than 0, landscape or portrait are ignored and not stored.
			if (pOrientationVisibility == 0) {
				setVisibility(View.VISIBLE);
			} else if (pOrientationVisibility == Configuration.ORIENTATION_LANDSCAPE ||
				pOrientationVisibility == Configuration.ORIENTATION_PORTRAIT) {
				if (getResources().getConfiguration().orientation == pOrientationVisibility) {
					setVisibility(View.VISIBLE);
				} else {
					setVisibility(View.GONE);
				}
			} else {
				return;
			}
			aOrientationVisibility = pOrientationVisibility;
		}
	}

	public boolean isRecycleEnabled() {
		return mRecycleEnabled;
	}

	public void setRecycleEnabled(boolean pRecycleEnabled) {
		mRecycleEnabled = pRecycleEnabled;
	}

	private void recycle() {
		// Example: after setImageBitmap(b) with recycling enabled, the next setImage call recycles
		// b unless it is already recycled, then clears the flag.
		if (aRecycle && mRecycleEnabled) {
			final Drawable previousDrawable = getDrawable();
			if (previousDrawable instanceof BitmapDrawable) {
				final Bitmap bitmap = ((BitmapDrawable) previousDrawable).getBitmap();
				if (bitmap != null) {
					if (!bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
			}
			aRecycle = false;
		}
	}

	@Override
	public void setImageResource(int resId) {
		recycle();
		super.setImageResource(resId);
		// Images set from resources are never marked recyclable.
		aRecycle = false;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		recycle();
		super.setImageBitmap(bm);
		// Any non-null bitmap is marked recyclable.
		aRecycle = bm != null;
	}

	@Override
	public void setImageURI(Uri uri) {
		recycle();
		super.setImageURI(uri);
		// Marked only when the loaded result is a BitmapDrawable, the only type recycle() handles.
		aRecycle = getDrawable() instanceof BitmapDrawable;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		recycle();
		super.setImageDrawable(drawable);
		aRecycle = getDrawable() instanceof BitmapDrawable;
	}
}
