/*
 * Shows one Drawable scaled into the view's padded content area and placed by a gravity. It also
 * supports optional caps on measured width and height, visibility tied to screen orientation, a
 * color filter, bitmap recycling and a fade-in. onMeasure narrows the incoming specs by the
 * max-size settings and, when the drawable has an intrinsic size, sizes the view through
 * MeasureUtils. onLayout then calls updateDrawable, which picks a scale and either sets the
 * drawable's bounds directly or builds a Matrix that onDraw concatenates. Each setter that affects
 * size calls requestLayout, so bounds and matrix are recomputed before the next draw.
 */
package de.evlator.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.ui.util.IViewMaxSize;
import de.evlator.ui.util.IViewOrientationVisibility;
import de.evlator.ui.util.MeasureUtils;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Log;

public class ScaleFitImageView extends View implements IViewMaxSize, IViewOrientationVisibility {

	/**
	 * Duration in milliseconds of the fade-in started by show(true).
	 */
	private static final long DEFAULT_ANIMATION_TIME = 500;

	/**
	 * Callback fired from the fade-in animator's onAnimationStart, receiving this view.
	 */
	public interface IOnImageAnimationListener {

		void onImageAnimationStarted(View pView);
	}

	private Drawable           aDrawable;
	private int                aGravity               = 0;
	/**
	 * Reused output of the MeasureUtils helpers, so onMeasure allocates nothing per pass.
	 */
	private final Point        aDimension             = new Point();
	/**
	 * Reused rect: first the padded content area, then the gravity-placed destination, and finally
	 * the bounds handed to the drawable.
	 */
	private final Rect         aContainer             = new Rect();
	/**
	 * Null whenever the computed scale is exactly 1, in which case onDraw skips the concat.
	 */
	private Matrix             aMatrix;
	/**
	 * -1 means no cap; setMaxWidth clamps anything lower to -1, so any value >= 0 is a real limit.
	 */
	private int                aMaxWidth              = -1;
	private boolean            aMaxWidthStretch;
	private int                aMaxHeight             = -1;
	private boolean            aMaxHeightStretch;
	private boolean            aAdjustViewBounds      = true;
	/**
	 * Holds View.VISIBLE (no orientation rule) or a Configuration orientation constant the view is
	 * shown in.
	 */
	private int                aOrientationVisibility = View.VISIBLE;
	private ColorFilter        aColorFilter;

	private boolean            mRecycleEnabled        = false;
	/**
	 * True only while the current drawable wraps a non-null bitmap given to setImageBitmap;
	 * recycle() acts on it only together with mRecycleEnabled.
	 */
	private boolean            aRecycle               = false;
	private boolean            aFadeInAnimation       = false;
	private IOnImageAnimationListener aAnimationListener;
	private ValueAnimator aAnimator;

	public ScaleFitImageView(Context pContext) {
		this(pContext, null);
	}

	public ScaleFitImageView(Context pContext, AttributeSet pAttributeSet) {
		this(pContext, pAttributeSet, 0);
	}

	public ScaleFitImageView(Context pContext, AttributeSet pAttributeSet, int pStyle) {
		super(pContext, pAttributeSet, pStyle);

		if (null != pAttributeSet) {
			// Extra attributes are handled by ViewUtil before this class reads gravity, src and
			// adjustViewBounds itself.
			ViewUtil.parseAttributes(this, pAttributeSet, pStyle);

			final AttributeSetHelper lAttributeSetHelper = new AttributeSetHelper(android.R.attr.gravity, android.R.attr.src,
					android.R.attr.adjustViewBounds);

			final TypedArray lTypedArray = lAttributeSetHelper.obtainStyledAttributes(getContext(), pAttributeSet);

			// A large src image can fail to decode; the error is logged and aDrawable stays null,
			// so onMeasure falls back to super.onMeasure.
			try {
				aDrawable = lTypedArray.getDrawable(lAttributeSetHelper.indexOf(android.R.attr.src));
				if (null != aDrawable) {
					aDrawable.setCallback(this);
				}

			} catch (OutOfMemoryError eOutOfMemoryError) {
				Log.e(this, eOutOfMemoryError);
			}

			// Missing attributes default to gravity 0 and adjustViewBounds true, matching the
			// field initializers.
			aGravity = lTypedArray.getInt(lAttributeSetHelper.indexOf(android.R.attr.gravity), 0);
			aAdjustViewBounds = lTypedArray.getBoolean(lAttributeSetHelper.indexOf(android.R.attr.adjustViewBounds), true);

			lTypedArray.recycle();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		final Drawable lDrawable = aDrawable;
		// Only stateful drawables react to pressed/focused states, so others are left untouched.
		if (null != lDrawable && lDrawable.isStateful()) {
			lDrawable.setState(getDrawableState());
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration pNewConfig) {
		super.onConfigurationChanged(pNewConfig);
		// View.VISIBLE here means no orientation rule, so plain visibility changes are not
		// overridden on rotation.
		if (View.VISIBLE != aOrientationVisibility) {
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
	public void setOrientationVisibility(final int pOrientationVisibility) {
		if (aOrientationVisibility != pOrientationVisibility) {
			// View.VISIBLE is 0, ORIENTATION_PORTRAIT 1 and ORIENTATION_LANDSCAPE 2, so one int
			// can hold either kind; any other value returns early without being stored.
			switch (pOrientationVisibility) {
				case View.VISIBLE:
					setVisibility(View.VISIBLE);
					break;

				case Configuration.ORIENTATION_LANDSCAPE:
				case Configuration.ORIENTATION_PORTRAIT:
					if (getResources().getConfiguration().orientation == pOrientationVisibility) {
						setVisibility(View.VISIBLE);

					} else {
						setVisibility(View.GONE);
					}
					break;

				default:
					return;
			}

			aOrientationVisibility = pOrientationVisibility;
		}
	}

	@Override
	public void invalidateDrawable(final Drawable pDrawable) {
		if (verifyDrawable(pDrawable) && pDrawable == aDrawable) {
			// Empty bounds mean updateDrawable has not placed this drawable yet, so bounds are
			// computed from the current size and a layout is requested to re-measure for its size.
			if (pDrawable.getBounds().isEmpty()) {
				updateDrawable(getWidth(), getHeight());
				requestLayout();
			}
		}

		super.invalidateDrawable(pDrawable);
	}

	@Override
	protected boolean verifyDrawable(final Drawable pDrawable) {
		// Returning true for aDrawable lets View accept invalidate and scheduling callbacks from
		// it; super only recognizes drawables it owns itself, such as the background.
		if (null != pDrawable) {
			if (pDrawable != aDrawable) {
				return super.verifyDrawable(pDrawable);

			} else {
				return true;
			}

		} else {
			return false;
		}
	}

	@Override
	protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
		// Stretch turns the cap into an EXACTLY spec, while non-stretch keeps it as an AT_MOST
		// upper bound; EXACTLY specs from the parent are never changed. Example: cap 200 and
		// parent AT_MOST 300 give EXACTLY 200 with stretch and AT_MOST 200 without.
		if (aMaxWidth >= 0) {
			if (aMaxWidthStretch) {
				final int lModeWidth = MeasureSpec.getMode(pWidthMeasureSpec);
				switch (lModeWidth) {
					default:
					case MeasureSpec.EXACTLY:
						break;

					case MeasureSpec.UNSPECIFIED:
						pWidthMeasureSpec = MeasureSpec.makeMeasureSpec(aMaxWidth, MeasureSpec.EXACTLY);
						break;

					case MeasureSpec.AT_MOST:
						pWidthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(aMaxWidth, MeasureSpec.getSize(pWidthMeasureSpec)),
								MeasureSpec.EXACTLY);
						break;
				}

			} else {
				final int lModeWidth = MeasureSpec.getMode(pWidthMeasureSpec);
				switch (lModeWidth) {
					default:
					case MeasureSpec.EXACTLY:
						break;

					case MeasureSpec.UNSPECIFIED:
						pWidthMeasureSpec = MeasureSpec.makeMeasureSpec(aMaxWidth, MeasureSpec.AT_MOST);
						break;

					case MeasureSpec.AT_MOST:
						pWidthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(aMaxWidth, MeasureSpec.getSize(pWidthMeasureSpec)),
								MeasureSpec.AT_MOST);
						break;
				}
			}
		}

		// Same rules as the width block, applied to the height spec and aMaxHeight.
		if (aMaxHeight >= 0) {
			if (aMaxHeightStretch) {
				final int lModeHeight = MeasureSpec.getMode(pHeightMeasureSpec);
				switch (lModeHeight) {
					default:
					case MeasureSpec.EXACTLY:
						break;

					case MeasureSpec.UNSPECIFIED:
						pHeightMeasureSpec = MeasureSpec.makeMeasureSpec(aMaxHeight, MeasureSpec.EXACTLY);
						break;

					case MeasureSpec.AT_MOST:
						pHeightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(aMaxHeight, MeasureSpec.getSize(pHeightMeasureSpec)),
								MeasureSpec.EXACTLY);
						break;
				}

			} else {
				final int lModeHeight = MeasureSpec.getMode(pHeightMeasureSpec);
				switch (lModeHeight) {
					default:
					case MeasureSpec.EXACTLY:
						break;

					case MeasureSpec.UNSPECIFIED:
						pHeightMeasureSpec = MeasureSpec.makeMeasureSpec(aMaxHeight, MeasureSpec.AT_MOST);
						break;

					case MeasureSpec.AT_MOST:
						pHeightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(aMaxHeight, MeasureSpec.getSize(pHeightMeasureSpec)),
								MeasureSpec.AT_MOST);
						break;
				}
			}
		}

		final Drawable lDrawable = aDrawable;
		if (null != lDrawable) {
			final int lImageWidth = lDrawable.getIntrinsicWidth();
			final int lImageHeight = lDrawable.getIntrinsicHeight();

			// Drawables with no intrinsic size report -1, and measuring against an aspect ratio
			// needs both values.
			if (-1 != lImageWidth && -1 != lImageHeight) {
				// aAdjustViewBounds picks which MeasureUtils helper computes the size; both take
				// the capped specs and padding and write the result into aDimension.
				if (aAdjustViewBounds) {
					MeasureUtils.measureDimensionWithAspectRatio(lImageWidth, lImageHeight, getPaddingLeft(), getPaddingTop(),
							getPaddingRight(), getPaddingBottom(), pWidthMeasureSpec, pHeightMeasureSpec, aDimension);

				} else {
					MeasureUtils.measureDimensionWithAspectRatioOverscan(lImageWidth, lImageHeight, getPaddingLeft(), getPaddingTop(),
							getPaddingRight(), getPaddingBottom(), pWidthMeasureSpec, pHeightMeasureSpec, aDimension);
				}

				setMeasuredDimension(aDimension.x, aDimension.y);
				return;
			}
		}

		super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean pChanged, int pLeft, int pTop, int pRight, int pBottom) {
		super.onLayout(pChanged, pLeft, pTop, pRight, pBottom);

		// Bounds depend on the final size, so they are recomputed after every layout pass.
		updateDrawable(pRight - pLeft, pBottom - pTop);
	}

	private void updateDrawable(int pWidth, int pHeight) {
		final Drawable lDrawable = aDrawable;
		if (null != lDrawable) {
			final int lImageWidth = lDrawable.getIntrinsicWidth();
			final int lImageHeight = lDrawable.getIntrinsicHeight();
			final int lWidth = pWidth - (getPaddingLeft() + getPaddingRight());
			final int lHeight = pHeight - (getPaddingTop() + getPaddingBottom());

			// The content area is the view's rect inside the padding, in view coordinates.
			aContainer.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + lWidth, getPaddingTop() + lHeight);
			if (-1 != lImageWidth && -1 != lImageHeight) {
				final float lScale;

				// The same flag that chose the measuring helper chooses the matching GraphicUtils
				// scale helper, so measure and layout agree.
				if (aAdjustViewBounds) {
					lScale = GraphicUtils.measureScale(aContainer.width(), aContainer.height(), lImageWidth, lImageHeight);

				} else {
					lScale = GraphicUtils.measureScaleOverscan(aContainer.width(), aContainer.height(), lImageWidth, lImageHeight);
				}

				final int lDstWidth = (int) (lImageWidth * lScale);
				final int lDstHeight = (int) (lImageHeight * lScale);

				// Input and output are the same rect, so aContainer becomes the scaled image's
				// placed rectangle inside the content area.
				Gravity.apply(aGravity, lDstWidth, lDstHeight, aContainer, aContainer);
				// At scale 1 the placed rect is the final bounds, and no matrix is needed.
				if (1.0f == lScale) {
					aMatrix = null;

				} else {
					if (null == aMatrix) {
						aMatrix = new Matrix();

					} else {
						aMatrix.reset();
					}

					// Translating by left/scale and then scaling maps point p to p*scale + left.
					// Example: left 10 and scale 2 send image x 0 to (0 + 5) * 2 = 10, so the
					// bounds below are reset to the unscaled image at the origin.
					aMatrix.setTranslate(aContainer.left / lScale, aContainer.top / lScale);
					aMatrix.postScale(lScale, lScale);
					aContainer.set(0, 0, lImageWidth, lImageHeight);
				}

				lDrawable.setBounds(aContainer);
			}
		}
	}

	@Override
	protected void onDraw(Canvas pCanvas) {
		super.onDraw(pCanvas);

		final Drawable lDrawable = aDrawable;
		if (null != lDrawable) {
			// Saving and restoring keeps the clip and matrix from leaking into anything drawn
			// after this view's content.
			pCanvas.save();

			// Clips to the padded area so a scaled image larger than the content area does not
			// draw over the padding.
			pCanvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

			final Matrix lMatrix = aMatrix;
			if (null != lMatrix) {
				pCanvas.concat(lMatrix);
			}

			lDrawable.draw(pCanvas);
			pCanvas.restore();
		}
	}

	/**
	 * Sets a drawable as the content of this view.
	 * 
	 * @param pDrawable
	 *            The drawable to set
	 */
	public void setImageDrawable(Drawable pDrawable) {

		// Identity check, so setting the same instance again skips relayout and does not restart
		// the fade-in.
		if (aDrawable != pDrawable) {
			if (null != aDrawable) {
				// Detaching the old drawable's callback stops it invalidating this view; its
				// filter is cleared only when this view had applied one.
				aDrawable.setCallback(null);

				if (null != aColorFilter) {
					aDrawable.clearColorFilter();
				}
			}

			aDrawable = pDrawable;
			// A drawable set directly is not recycled by this view; setImageBitmap sets the flag
			// again after this call.
			aRecycle = false;

			if (null != aDrawable) {
				aDrawable.setCallback(this);
				if (null != aColorFilter) {
					aDrawable.setColorFilter(aColorFilter);
				}
				// The fade-in runs only for bitmap drawables, which includes every drawable set
				// through setImageBitmap.
				if (aFadeInAnimation && aDrawable instanceof BitmapDrawable) {
					show(true);
				}
			}

			// The new drawable's intrinsic size may differ, so measure and layout run again before
			// the redraw.
			requestLayout();
			invalidate();
		}
	}

	/**
	 * Set bitmap drawable.
	 * 
	 * @param pBitmap
	 *            Bitmap.
	 */
	public void setImageBitmap(Bitmap pBitmap) {
		// Runs before the swap, while aDrawable still refers to the previous bitmap; it acts only
		// if that bitmap came from setImageBitmap and recycling is enabled.
		recycle();

		final Drawable lDrawable = new BitmapDrawable(getResources(), pBitmap);
		setImageDrawable(lDrawable);

		// Set after setImageDrawable because that call resets aRecycle to false; a null bitmap
		// leaves nothing to recycle.
		aRecycle = null != pBitmap;
	}

	/**
	 * Returns the drawable used as the view content. May be null.
	 * 
	 * @return The drawable used as the view content, or null if the view content has not been initialized.
	 */
	public Drawable getDrawable() {
		return aDrawable;
	}

	public ColorFilter getColorFilter() {
		return aColorFilter;
	}

	public void setColorFilter(ColorFilter pColorFilter) {
		// Compared by identity; passing null removes the filter from the current drawable.
		if (aColorFilter != pColorFilter) {
			aColorFilter = pColorFilter;
			if (null != aDrawable) {
				if (null != aColorFilter) {
					aDrawable.setColorFilter(aColorFilter);

				} else {
					aDrawable.clearColorFilter();
				}
			}
		}
	}

	@Override
	public int getMaxWidth() {
		return aMaxWidth;
	}

	@Override
	public void setMaxWidth(int pMaxWidth) {
		// Values below -1 collapse to -1 (no cap), so only a real change triggers a relayout.
		pMaxWidth = Math.max(-1, pMaxWidth);

		if (aMaxWidth != pMaxWidth) {
			aMaxWidth = pMaxWidth;
			requestLayout();
		}
	}

	@Override
	public boolean isMaxWidthStretch() {
		return aMaxWidthStretch;
	}

	@Override
	public void setMaxWidthStretch(boolean pStretch) {
		if (pStretch != aMaxWidthStretch) {
			aMaxWidthStretch = pStretch;
			requestLayout();
		}
	}

	@Override
	public int getMaxHeight() {
		return aMaxHeight;
	}

	@Override
	public void setMaxHeight(int pMaxHeight) {
		// Same clamping as setMaxWidth: values below -1 become -1.
		pMaxHeight = Math.max(-1, pMaxHeight);

		if (aMaxHeight != pMaxHeight) {
			aMaxHeight = pMaxHeight;
			requestLayout();
		}
	}

	@Override
	public boolean isMaxHeightStretch() {
		return aMaxHeightStretch;
	}

	@Override
	public void setMaxHeightStretch(boolean pStretch) {
		if (aMaxHeightStretch != pStretch) {
			aMaxHeightStretch = pStretch;
			requestLayout();
		}
	}

	public boolean isAdjustViewBounds() {
		return aAdjustViewBounds;
	}

	public void setAdjustViewBounds(boolean pAdjustViewBounds) {
		if (aAdjustViewBounds != pAdjustViewBounds) {
			aAdjustViewBounds = pAdjustViewBounds;
			requestLayout();
		}
	}

	/**
	 * Checks if the recycle support is enabled.
	 * 
	 * @return {@code true} The recycle support is enabled, {@code false} otherwise.
	 */
	public boolean isRecycleEnabled() {
		return mRecycleEnabled;
	}

	/**
	 * Sets whether we allow to recycle the bitmap or not.
	 * 
	 * @param pRecycleEnabled
	 *            {@code true} enables recycle support, {@code false} disables it.
	 */
	public void setRecycleEnabled(boolean pRecycleEnabled) {
		mRecycleEnabled = pRecycleEnabled;
	}

	private void recycle() {
		// Both the per-bitmap ownership flag and the global switch must be true for anything to be
		// recycled.
		if (aRecycle && mRecycleEnabled) {

			Drawable lDrawable = getDrawable();
			if (lDrawable instanceof BitmapDrawable) {
				final Bitmap lReferedBitmap = ((BitmapDrawable) lDrawable).getBitmap();
				// Skips a bitmap that was already recycled elsewhere.
				if (lReferedBitmap != null && !lReferedBitmap.isRecycled()) {
					lReferedBitmap.recycle();
				}
			}

			// Cleared so a second call does nothing until setImageBitmap sets it again.
			aRecycle = false;
		}
	}

	private void show(boolean isAnimate) {
		if (isAnimate) {

			// A fade still running from an earlier image is cancelled, so only one animator drives
			// the alpha.
			if (aAnimator != null && aAnimator.isRunning()) {
				cancelDrawableAnimationFroyo(aAnimator);
				aAnimator = null;
			}

			// Alpha starts at 0, so the animator below runs from 0 to 1 over
			// DEFAULT_ANIMATION_TIME.
			setAlpha(0.0f);
			if (getVisibility() != View.VISIBLE) {
				setVisibility(View.VISIBLE);
			}

			final ScaleFitImageView imageView = ScaleFitImageView.this;

			aAnimator = ValueAnimator.ofFloat(getAlpha(), 1.0f);
			aAnimator.setDuration(DEFAULT_ANIMATION_TIME);
			aAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			aAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator pAnimation) {
					// Each animation frame copies the animated value into the view's alpha.
					ScaleFitImageView.this.setAlpha((Float) aAnimator.getAnimatedValue());
				}
			});

			aAnimator.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator pAnimation) {
					if (aAnimationListener != null) {
						aAnimationListener.onImageAnimationStarted(imageView);
					}
				}

				@Override
				public void onAnimationRepeat(Animator pAnimation) {
				}

				@Override
				public void onAnimationEnd(Animator pAnimation) {
				}

				@Override
				public void onAnimationCancel(Animator pAnimation) {
				}
			});

			aAnimator.start();
		} else {
			// Ending a stored animator jumps it to its final value, which is full alpha.
			if (aAnimator != null) {
				endDrawableAnimationFroyo(aAnimator);
			}
		}
	}

	/**
	 * Ends value animator.
	 * 
	 * @param animator
	 *            The value animator to end.
	 */
	private void endDrawableAnimationFroyo(ValueAnimator animator) {
		animator.end();
	}

	/**
	 * Cancels value animator.
	 * 
	 * @param animator
	 *            The value animator to cancel.
	 */
	private void cancelDrawableAnimationFroyo(ValueAnimator animator) {
		animator.cancel();
	}

	/**
	 * Fade in image in case of animation.
	 * 
	 * @param isEnable
	 *            Enable or disable animation.
	 */
	public void setAnimationFadeIn(boolean isEnable) {
		aFadeInAnimation = isEnable;
	}

	/**
	 * Listener of animation events.
	 * 
	 * @param listener
	 *            Listener object.
	 */
	public void setAnimationListener(IOnImageAnimationListener listener) {
		aAnimationListener = listener;
	}
}
