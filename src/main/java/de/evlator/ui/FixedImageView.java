/*
 * Draws one drawable inside the padded content area, placed by a ScaleType. configureBounds
 * recomputes the drawable's bounds and an optional transform matrix whenever the size, layout,
 * padding, scale type, crop flag or drawable changes. onDraw then translates by the padding,
 * optionally clips to it and applies that matrix. Padding changes suppress the layout request that
 * View would issue and reconfigure directly instead.
 */
package de.evlator.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView.ScaleType;

/**
 * A stripped-down image view that draws a single drawable,
 * positioned according to its {@link ScaleType}.
 */
@SuppressWarnings("unused")
public class FixedImageView extends View {

	/**
	 * Indexed by ScaleType ordinal minus one, so FIT_XY maps to FILL, FIT_START to START,
	 * FIT_CENTER to CENTER and FIT_END to END.
	 */
	private static final Matrix.ScaleToFit[] sS2FArray = new Matrix.ScaleToFit[] {
		Matrix.ScaleToFit.FILL, Matrix.ScaleToFit.START, Matrix.ScaleToFit.CENTER, Matrix.ScaleToFit.END
	};
	/**
	 * -1 when there is no drawable or it reports no intrinsic size.
	 */
	private int mDrawableWidth = -1;
	private int mDrawableHeight = -1;
	private Drawable mDrawable;
	/**
	 * Null means the drawable is drawn without any transform; otherwise it points at mMatrix.
	 */
	private Matrix mDrawMatrix = null;
	private Matrix mMatrix = new Matrix();
	private ScaleType mScaleType = ScaleType.FIT_CENTER;
	private final RectF mTempSrc = new RectF();
	private final RectF mTempDst = new RectF();
	private boolean mCropToPadding = true;
	/**
	 * Cleared around super padding calls so their requestLayout is ignored.
	 */
	private boolean mAllowRequestLayout = true;

	public FixedImageView(
			Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr);
	}

	//--------------------------------------------------------------------------------------------
	public FixedImageView(Context context) {

		this(context, null);
	}

	//--------------------------------------------------------------------------------------------
	public FixedImageView(Context context, AttributeSet attrs) {

		this(context, attrs, 0);
	}

	//--------------------------------------------------------------------------------------------
	public FixedImageView(Context context, AttributeSet attrs, int defStyleAttr) {

		this(context, attrs, defStyleAttr, 0);
	}

	@Override
	protected boolean verifyDrawable(Drawable dr) {
		return mDrawable == dr || super.verifyDrawable(dr);
	}

	//--------------------------------------------------------------------------------------------
	public void setScaleType(ScaleType scaleType) {

		if (scaleType == null) {
			throw new NullPointerException();
		}
		if (mScaleType != scaleType) {
			mScaleType = scaleType;
			// The drawing cache is turned off for CENTER scaling only.
			setWillNotCacheDrawing(scaleType == ScaleType.CENTER);
			configureBounds(getWidth(), getHeight());
			invalidate();
		}
	}

	//--------------------------------------------------------------------------------------------
	public void setImageBitmap(Bitmap bm) {
		// Hacky fix for loading recycled bitmaps, drawBitmap() will throw an exception
		if (bm != null && bm.isRecycled()) {
			// A recycled bitmap is treated like null, which clears the image.
			bm = null;
		}
		if (bm == null) {
			setImageDrawable(null);
		} else if (mDrawable instanceof BitmapDrawable) {
			final Bitmap bitmap = ((BitmapDrawable)mDrawable).getBitmap();
			// sameAs compares pixel content, so an equal bitmap keeps the current drawable and
			// skips reconfiguring.
			if (bitmap == null || bitmap.isRecycled() || !bitmap.sameAs(bm)) {
				setImageDrawable(new BitmapDrawable(getResources(), bm));
			}
		} else {
			setImageDrawable(new BitmapDrawable(getResources(), bm));
		}
	}

	//--------------------------------------------------------------------------------------------
	public void setImageDrawable(Drawable drawable) {

		if (mDrawable != drawable) {
			if (mDrawable != null) {
				// Detaches the old drawable so its invalidations and scheduled frames no longer
				// reach this view.
				unscheduleDrawable(mDrawable);
				mDrawable.setCallback(null);
				mDrawable = null;
			}
			mDrawable = drawable;
			if (drawable != null) {
				drawable.setCallback(this);
				// Intrinsic sizes are cached once; later changes inside the drawable are not
				// picked up until it is set again.
				mDrawableWidth = drawable.getIntrinsicWidth();
				mDrawableHeight = drawable.getIntrinsicHeight();
			} else {
				mDrawableWidth = mDrawableHeight = -1;
			}
			configureBounds(getWidth(), getHeight());
			invalidate();
		}
	}

	//--------------------------------------------------------------------------------------------
	@Override
	@SuppressWarnings("deprecation")
	public void setPadding(int left, int top, int right, int bottom) {

		if (getPaddingLeft() != left || getPaddingTop() != top || getPaddingRight() != right || getPaddingBottom() != bottom) {
			// View.setPadding requests a layout; the bounds are recomputed here instead, so the
			// surrounding layout is left alone.
			mAllowRequestLayout = false;
			super.setPadding(left, top, right, bottom);
			mAllowRequestLayout = true;
			configureBounds(getWidth(), getHeight());
			invalidate();
		}
	}

	//--------------------------------------------------------------------------------------------
	@Override
	public void setPaddingRelative(int start, int top, int end, int bottom) {

		// Unlike setPadding there is no equality check, so this always reconfigures.
		mAllowRequestLayout = false;
		super.setPaddingRelative(start, top, end, bottom);
		mAllowRequestLayout = true;
		configureBounds(getWidth(), getHeight());
		invalidate();
	}

	//--------------------------------------------------------------------------------------------
	@Override
	public void requestLayout() {

		if (mAllowRequestLayout) {
			super.requestLayout();
		}
	}

	//--------------------------------------------------------------------------------------------
	/**
	 * Sets a Boolean attribute to control if the view limits the drawing of
	 * the image to the view's padding. If set to true, the image is cropped
	 * to the padding's bounds. If set to false, the padding area is treated
	 * like any other component of the background. The default value is true.
	 *
	 * @param cropToPadding A Boolean value to control drawing over the view's padding.
	 */
	public void setCropToPadding(boolean cropToPadding) {

		if (mCropToPadding != cropToPadding) {
			mCropToPadding = cropToPadding;
			configureBounds(getWidth(), getHeight());
			invalidate();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		configureBounds(w, h);
	}

	@Override
	//--------------------------------------------------------------------------------------------
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		configureBounds(right - left, bottom - top);
	}

	@Override
	//--------------------------------------------------------------------------------------------
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		if (mDrawable != null) {
			// A drawable with a zero intrinsic side draws nothing.
			if (mDrawableWidth != 0 && mDrawableHeight != 0) {
				// Fast path with no transform; bounds already equal the content size.
				if (mDrawMatrix == null && (getPaddingLeft() == 0 && getPaddingTop() == 0)) {
					mDrawable.draw(canvas);
				} else {
					final int saveCount = canvas.getSaveCount();
					canvas.save();
					if (mCropToPadding) {
						final int scrollX = getScrollX();
						final int scrollY = getScrollY();
						// The clip is offset by the scroll because the canvas is in scrolled
						// coordinates.
						canvas.clipRect(scrollX + getPaddingLeft(), scrollY + getPaddingTop(),
								scrollX + getWidth() - getPaddingRight(),
								scrollY + getHeight() - getPaddingBottom());
					}
					canvas.translate(getPaddingLeft(), getPaddingTop());
					if (mDrawMatrix != null) {
						canvas.concat(mDrawMatrix);
					}
					mDrawable.draw(canvas);
					canvas.restoreToCount(saveCount);
				}
			}
		}
	}

	//--------------------------------------------------------------------------------------------
	private void configureBounds(int w, int h) {

		// Nothing is computed before the view has a positive size; layout or a later size change
		// calls this again.
		if (mDrawable == null || w <= 0 || h <= 0) {
			return;
		}

		int dWidth = mDrawableWidth;
		int dHeight = mDrawableHeight;

		int vWidth = w - getPaddingLeft() - getPaddingRight();
		int vHeight = h - getPaddingTop() - getPaddingBottom();

		// True when every intrinsic side the drawable reports equals the content side.
		final boolean fits =
				(dWidth < 0  || vWidth == dWidth) && (dHeight < 0 || vHeight == dHeight);

		// Drawables without an intrinsic size, and FIT_XY, are stretched to fill the content area.
		if (dWidth <= 0 || dHeight <= 0 || ScaleType.FIT_XY == mScaleType) {
			mDrawable.setBounds(0, 0, vWidth, vHeight);
			mDrawMatrix = null;
		} else {
			// Draw at the intrinsic size, the matrix does any scaling
			mDrawable.setBounds(0, 0, dWidth, dHeight);

			if (ScaleType.MATRIX == mScaleType) {
				// Use the specified matrix as-is.
				if (mMatrix.isIdentity()) {
					mDrawMatrix = null;
				} else {
					mDrawMatrix = mMatrix;
				}
			} else if (fits) {
				// The bitmap fits exactly, no transform needed.
				mDrawMatrix = null;
			} else if (ScaleType.CENTER == mScaleType) {
				// Center bitmap in view, no scaling.
				mDrawMatrix = mMatrix;
				// A 60x40 drawable in 100x100 content is shifted by 20, 30.
				mDrawMatrix.setTranslate(
						Math.round((vWidth - dWidth) * 0.5f), Math.round((vHeight - dHeight) * 0.5f));
			} else if (ScaleType.CENTER_CROP == mScaleType) {
				mDrawMatrix = mMatrix;
				float scale;
				float dx = 0, dy = 0;
				// Compares aspect ratios by cross-multiplying; a 200x100 drawable in 100x100
				// content scales by height (1.0) and dx is -50, cropping both sides.
				if (dWidth * vHeight > vWidth * dHeight) {
					scale = (float) vHeight / (float) dHeight;
					dx = (vWidth - dWidth * scale) * 0.5f;
				} else {
					scale = (float) vWidth / (float) dWidth;
					dy = (vHeight - dHeight * scale) * 0.5f;
				}
				mDrawMatrix.setScale(scale, scale);
				mDrawMatrix.postTranslate(Math.round(dx), Math.round(dy));
			} else if (ScaleType.CENTER_INSIDE == mScaleType) {
				mDrawMatrix = mMatrix;
				float scale;
				float dx;
				float dy;
				// Never enlarges; 400x200 in 100x100 scales by min(0.25, 0.5) = 0.25 to 100x50,
				// then dy is 25.
				if (dWidth <= vWidth && dHeight <= vHeight) {
					scale = 1.0f;
				} else {
					scale = Math.min((float) vWidth / (float) dWidth,
							(float) vHeight / (float) dHeight);
				}
				dx = Math.round((vWidth - dWidth * scale) * 0.5f);
				dy = Math.round((vHeight - dHeight * scale) * 0.5f);

				mDrawMatrix.setScale(scale, scale);
				mDrawMatrix.postTranslate(dx, dy);
			} else {
				// Generate the required transform.
				mTempSrc.set(0, 0, dWidth, dHeight);
				mTempDst.set(0, 0, vWidth, vHeight);

				mDrawMatrix = mMatrix;
				mDrawMatrix.setRectToRect(mTempSrc, mTempDst, scaleTypeToScaleToFit(mScaleType));
			}
		}
	}

	private static Matrix.ScaleToFit scaleTypeToScaleToFit(ScaleType st)  {

		return sS2FArray[st.ordinal() - 1];
	}

}
