/*
 * Wraps an embedded ViewPager, turns off its own swiping, and pages it from gestures detected on
 * this layout instead. A horizontal fling pages forward or back. A single tap pages forward unless
 * it lands on one of the views listed in aCheckViewIds. While a touch that started over the
 * embedded pager is in progress, swiping on the enclosing parent ViewPager is switched off, and it
 * is restored to its earlier state when the touch ends or is cancelled.
 */
package de.evlator.hoerzu.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import de.lorvanix.hoerzu.R;
import de.evlator.ui.ViewPager;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Log;

import java.util.ArrayList;

public class ViewPagerOverlayFrameLayout extends FrameLayout {

	private ViewPager<?> aParentViewPager, aEmbeddedViewPager;
	/**
	 * Views where a tap must not advance the pager; IDs not found in the layout are skipped in
	 * onFinishInflate.
	 */
	private int[] aCheckViewIds = {
			R.id.item_image_slide_left, R.id.item_image_slide_right, R.id.item_gallery_container
	};
	private ArrayList<View> aCheckView;

	private GestureDetector aGestureDetector;
	private Rect aRect;
	/**
	 * aTracking is true while the current touch began inside the embedded pager;
	 * aTrackingTmpParent holds the parent's swipe setting to restore afterwards.
	 */
	private boolean aTracking, aTrackingTmpParent;

	public ViewPagerOverlayFrameLayout(Context pContext) {
		this(pContext, null);
	}

	public ViewPagerOverlayFrameLayout(Context pContext, AttributeSet pAttrs) {
		this(pContext, pAttrs, 0);
	}

	public ViewPagerOverlayFrameLayout(Context pContext, AttributeSet pAttrs, int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);
		initialize(pContext, pAttrs, pDefStyle, 0);
	}

	public ViewPagerOverlayFrameLayout(Context pContext, AttributeSet pAttrs, int pDefStyleAttr, int pDefStyleRes) {
		super(pContext, pAttrs, pDefStyleAttr, pDefStyleRes);
		initialize(pContext, pAttrs, pDefStyleAttr, pDefStyleRes);
	}

	private void initialize(Context pContext, AttributeSet pAttrs, int pDefStyle, int pDefStyleRes) {
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		aEmbeddedViewPager = ViewUtil.findViewByClass(this, ViewPager.class);
		if (aEmbeddedViewPager != null) {
			aEmbeddedViewPager.setSwipeEnabled(false);
			// Gesture handling exists only when an embedded pager is found; otherwise
			// aGestureDetector stays null and dispatchTouchEvent passes events through unchanged.
			aGestureDetector = new GestureDetector(getContext(), new GestureListener(getContext()));
			aRect = new Rect();
		}
		if (aCheckViewIds != null) {
			if (aCheckView == null) {
				aCheckView = new ArrayList<View>();
			}
			for (int tId : aCheckViewIds) {
				View tView = findViewById(tId);
				if (tView != null) {
					aCheckView.add(tView);
				}
			}
		}
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		private final float SWIPE_THRESHOLD;
		private final float SWIPE_VELOCITY_THRESHOLD;

		public GestureListener(Context pContext) {
			// 100 dp converted to pixels, for example 200 px at density 2, used for both distance
			// and velocity.
			SWIPE_THRESHOLD = 100 * pContext.getResources().getDisplayMetrics().density;
			SWIPE_VELOCITY_THRESHOLD = SWIPE_THRESHOLD;
		}

		@Override
		public boolean onDown(MotionEvent pEvent) {
			// Accepting the down event lets the detector go on to report flings and taps for this
			// touch.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent pEvent1, MotionEvent pEvent2, float pVelocityX, float pVelocityY) {
			try {
				float tDiffY = pEvent2.getY() - pEvent1.getY();
				float tDiffX = pEvent2.getX() - pEvent1.getX();
				// Only mainly horizontal flings that pass both thresholds page; a left-to-right
				// fling with positive tDiffX goes to the previous page.
				if (Math.abs(tDiffX) > Math.abs(tDiffY)) {
					if (Math.abs(tDiffX) > SWIPE_THRESHOLD && Math.abs(pVelocityX) > SWIPE_VELOCITY_THRESHOLD) {
						if (tDiffX > 0) {
							aEmbeddedViewPager.doPagingPrevious();
						} else {
							aEmbeddedViewPager.doPagingNext();
						}
						return false;
					}
				}
			} catch (Exception e) {
				Log.e(this, e);
			}
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent pEvent) {
			try {
				Rect rect = new Rect();
				Point point = new Point();
				aEmbeddedViewPager.getGlobalVisibleRect(rect);
				point.set((int)pEvent.getX(), (int)pEvent.getY());
				// Shift the tap down by the pager's on-screen top so it can be compared with the
				// check views' screen rectangles.
				point.offset(0, rect.top);
				if (aCheckView != null && aCheckView.size() > 0) {
					for (View view : aCheckView) {
						if (view.getGlobalVisibleRect(rect)) {
							if (rect.contains(point.x, point.y)) {
								return false;
							}
						}
					}
				}
				aEmbeddedViewPager.doPagingNext();
			} catch (Throwable t) {}
			return false;
		}

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		aParentViewPager = ViewUtil.findParentViewByClass(this, ViewPager.class);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		aParentViewPager = null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent pEvent) {
		if (aGestureDetector != null) {
			if (pEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
				if (aEmbeddedViewPager.getGlobalVisibleRect(aRect)) {
					// Raw screen coordinates are compared with the pager's screen rectangle to
					// decide whether this touch is tracked.
					aTracking = aRect.contains((int)pEvent.getRawX(), (int)pEvent.getRawY());
					if (aTracking && aParentViewPager != null) {
						aTrackingTmpParent = aParentViewPager.isSwipeEnabled();
						aParentViewPager.setSwipeEnabled(false);
					}
				}
			}
			if (aTracking) {
				// The detector is fed before the children handle the event, so it sees the gesture
				// even if a child consumes it.
				aGestureDetector.onTouchEvent(pEvent);
			}
		}
		boolean tResult = super.dispatchTouchEvent(pEvent);
		if (aTracking && aGestureDetector != null) {
			// Restore the parent's swipe setting only after the children have seen the final event
			// of the touch.
			if (pEvent.getActionMasked() == MotionEvent.ACTION_UP || pEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
				if (aParentViewPager != null) {
					aParentViewPager.setSwipeEnabled(aTrackingTmpParent);
				}
				aTracking = false;
			}
		}
		return tResult;
	}

}
