/*
 * Fades this frame's alpha between fully transparent and opaque when it is shown or hidden,
 * advancing one step per frame from computeScroll. show and hide change the target state in aShown
 * and either start a fade, reverse a running one or jump straight to the end state. computeScroll
 * maps elapsed uptime over aDuration to an alpha. While aAnimate is set, computeScroll and
 * dispatchDraw keep requesting another frame. A fade runs only while the view is attached to a
 * window, and detaching cancels it.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.view.ViewCompat;

import de.evlator.gong.base.R;

@SuppressWarnings("unused")
public class FadeFrameLayout extends android.widget.FrameLayout {

	public static final int DEFAULT_ANIMATION_DURATION = 250;

	private int aDuration;
	private boolean aShown, aAnimate, aWindowAttached;
	/**
	 * Start time of the running fade in uptime milliseconds; -1 means the first animated frame has
	 * not yet set it.
	 */
	private long aOffsetTime;

	public FadeFrameLayout(Context context) {

		this(context, null);
	}

	public FadeFrameLayout(Context context, AttributeSet attr) {

		this(context, attr, 0);
	}

	public FadeFrameLayout(Context context, AttributeSet attr, int defStyle) {

		super(context, attr, defStyle);
		aDuration = DEFAULT_ANIMATION_DURATION;
		aOffsetTime = -1L;
		final TypedArray styledAttributes =
			context.getTheme().obtainStyledAttributes(attr, R.styleable.FadeFrameLayout, defStyle, 0);
		for (int i = 0, count = styledAttributes.getIndexCount(); i < count; i++) {
			final int index = styledAttributes.getIndex(i);
			if (index == R.styleable.FadeFrameLayout_shown) {
				aShown = styledAttributes.getBoolean(index, false);
			} else if (index == R.styleable.FadeFrameLayout_android_duration) {
				// Clamped to at least 1 so the elapsed/duration division in computeScroll never
				// divides by zero.
				aDuration = Math.max(1, styledAttributes.getInteger(index, DEFAULT_ANIMATION_DURATION));
			}
		}
		styledAttributes.recycle();
	}

	@Override
	protected void onFinishInflate() {

		super.onFinishInflate();
		if (!aShown) {
			makeHidden();
		}
	}

	@Override
	public void computeScroll() {

		super.computeScroll();
		if (!aAnimate) {
			return;
		}
		final long timeNow = SystemClock.uptimeMillis();
		// The clock starts on the first animated frame rather than when show or hide was called.
		if (aOffsetTime == -1L) {
			aOffsetTime = timeNow;
		}
		// For example, 125 ms into a 250 ms fade gives 0.5; overshoot clamps to 1, which ends the
		// fade.
		float factor = Math.max(0.0f, Math.min(1.0f, (float)(timeNow - aOffsetTime) / (float)aDuration));
		if (factor == 1.0f) {
			if (!aShown) {
				makeHidden();
			}
			aAnimate = false;
		}
		setAlphaHoneyComb(aShown ? factor : 1.0f - factor);
		if (aAnimate) {
			ViewCompat.postInvalidateOnAnimation(FadeFrameLayout.this);
		}
	}

	private void setAlphaHoneyComb(float alpha) {

		setAlpha(alpha);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {

		super.dispatchDraw(canvas);
		if (aAnimate) {
			ViewCompat.postInvalidateOnAnimation(FadeFrameLayout.this);
		}
	}

	public void show() {

		show(false);
	}

	public void show(boolean immediate) {

		if (aShown) {
			if (immediate && aAnimate) {
				aAnimate = false;
				aOffsetTime = -1L;
			}
			return;
		}
		aShown = true;
		makeShown();
		if (!aWindowAttached || immediate) {
			aAnimate = false;
			aOffsetTime = -1L;
		} else if (aAnimate) {
			// With no start time yet, no frame has drawn the pending fade, so it is simply
			// dropped.
			if (aOffsetTime != -1L) {
				// reverse the running animation from its current position
				final long now = SystemClock.uptimeMillis();
				final long offset = now - aOffsetTime;
				// Moves the start so elapsed becomes duration minus offset; 100 ms into a 250 ms
				// fade-out (alpha 0.6) becomes 150 ms into the fade-in, factor 0.6, so alpha
				// continues from 0.6.
				aOffsetTime += offset - (aDuration - offset);
			} else {
				aAnimate = false;
			}
		} else {
			aAnimate = true;
			aOffsetTime = -1L;
			ViewCompat.postInvalidateOnAnimation(FadeFrameLayout.this);
		}
	}

	public void hide() {

		hide(false);
	}

	public void hide(boolean immediate) {

		if (!aShown) {
			if (immediate && aAnimate) {
				aAnimate = false;
				aOffsetTime = -1L;
                makeHidden();
			}
			return;
		}
		aShown = false;
		if (!aWindowAttached) {
			aAnimate = false;
			aOffsetTime = -1L;
            makeHidden();
		} else if (immediate) {
			if (aAnimate) {
				aAnimate = false;
				aOffsetTime = -1L;
			}
            makeHidden();
		} else if (aAnimate) {
			if (aOffsetTime != -1L) {
				// reverse the running animation from its current position
				final long now = SystemClock.uptimeMillis();
				final long offset = now - aOffsetTime;
				aOffsetTime += offset - (aDuration - offset);
			} else {
                makeHidden();
				aAnimate = false;
			}
		} else {
			aAnimate = true;
			aOffsetTime = -1L;
			ViewCompat.postInvalidateOnAnimation(FadeFrameLayout.this);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		// Touches reach children only while shown, so they are swallowed during a fade-out too.
		return aShown && super.dispatchTouchEvent(event);
	}

	/**
	 * True only after a fade-out has finished, unlike isHidden.
	 */
	public boolean isCompletelyHidden() {

		return !aShown && !aAnimate;
	}

	public boolean isHidden() {

		return !aShown;
	}

	@Override
	protected void onAttachedToWindow() {

		super.onAttachedToWindow();
		aWindowAttached = true;
	}

	@Override
	protected void onDetachedFromWindow() {

		aWindowAttached = false;
		// A fade can't advance without frames, so it is cancelled at its end state.
		if (aAnimate) {
			aAnimate = false;
			aOffsetTime = -1L;
			if (!aShown) {
                makeHidden();
			}
		}
		super.onDetachedFromWindow();
	}

	private void makeHidden() {
	}

	private void makeShown() {
	}

}
