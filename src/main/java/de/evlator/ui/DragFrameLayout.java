package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import de.evlator.gong.base.R;

/**
 * FrameLayout whose drag target child can be dragged vertically, but only when the drag starts within its touch area.<br/>
 * The elements position in a vertical layout must be ensured via top margins and only just ruling out
 * vertical movements outside a certain range.
 *
 */
public class DragFrameLayout extends android.widget.FrameLayout {

    /**
     * NONE is used for notifications that only report a change of the drag permission, not a
     * helper state change.
     */
    public enum DRAG_STATE {IDLE, DRAGGING, SETTLING, NONE}

	/**
	 * Interfaces for listener that get notified whenever a drag action is allowed due to user action or
	 * when dragging starts or stops.
	 *
	 */
    public interface IOnDragStateChangeListener {

		/**
		 * Called when drag state of view changes.
		 * @param aView The view that is dragged with our margins
		 * @param aDragEnabled Flag whether dragging is currently allowed
		 * @param aNewState New drag state of view
		 */
		public void onDragStateChanged(final View aView, final boolean aDragEnabled, final DRAG_STATE aNewState);

	}

	//the DragHelper that does the work
	private ViewDragHelper aViewDragHelper;
	//the id of the drag target
	private int aDragElementId;
	//the dragTarget that is displaced if it gets dragged. The displacement is handled by a simple change
	//of the top margin of the aDragTarget
	private View aDragTarget;
	//the height of that dragtarget that is not covered by the content and thus triggers dragging action.
	private int aTouchHeight;
	//the drag offsets; the top one is the minimum top position of aDragTarget when dragging upwards
	private int aMaxDragOffsetLeft,aMaxDragOffsetTop,aMaxDragOffsetRight,aMaxDragOffsetBottom;
	//flag if dragging is currently allowed
	private boolean aStartDragAllowed;
	//the listener that gets notified when dragging is enabled/disabled or not
	private IOnDragStateChangeListener aOnDragStateChangeListener;
	
	public DragFrameLayout(final Context aContext) {
		this(aContext,null);
	}

	public DragFrameLayout(final Context aContext, final AttributeSet aAttributeSet) {
		this(aContext, aAttributeSet, 0);
	}

	public DragFrameLayout(final Context aContext, final AttributeSet aAttributeSet, final int aDefStyle) {
		super(aContext, aAttributeSet, aDefStyle);
		init(aContext,aAttributeSet,aDefStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public DragFrameLayout(final Context aContext, final AttributeSet aAttributeSet, final int aDefStyle, final int aDefResourceStyle) {
		super(aContext, aAttributeSet, aDefStyle, aDefResourceStyle);
		init(aContext,aAttributeSet,aDefStyle);
	}
	
	private void init(final Context aContext, final AttributeSet aAttributeSet, final int aDefStyle) {
		final Resources tResources = getResources();
		final DisplayMetrics tMetrics = tResources.getDisplayMetrics();
		final float tDensity = tMetrics.density;
		final TypedArray tArray = aContext.obtainStyledAttributes(aAttributeSet, R.styleable.DragFrameLayout, aDefStyle, 0);
		// -1 marks "no drag target"; onFinishInflate skips the lookup and no ViewDragHelper is
		// ever created.
		aDragElementId = tArray.getResourceId(R.styleable.DragFrameLayout_dragElementId, -1);
		// Read as a plain integer and scaled by density below, so the XML value is in dp; -1 or 0
		// means the full height of the drag target is the touch area.
		aTouchHeight = tArray.getInteger(R.styleable.DragFrameLayout_touchRangeHeight, -1);
		aMaxDragOffsetLeft = tArray.getInteger(R.styleable.DragFrameLayout_maxDragLeftOffset, 0);
		aMaxDragOffsetTop = tArray.getInteger(R.styleable.DragFrameLayout_maxDragTopOffset, 0);
		aMaxDragOffsetRight = tArray.getInteger(R.styleable.DragFrameLayout_maxDragRightOffset, 0);
		aMaxDragOffsetBottom = tArray.getInteger(R.styleable.DragFrameLayout_maxDragBottomOffset, 0);
		// Only positive values are scaled, so 0 and -1 keep their special meaning. Example: 40 at
		// density 2.0 gives 80 px; the float result is truncated back to int.
		if (aTouchHeight > 0) aTouchHeight *= tDensity;
		if (aMaxDragOffsetLeft > 0) aMaxDragOffsetLeft *= tDensity;
		if (aMaxDragOffsetTop > 0) aMaxDragOffsetTop *= tDensity;
		if (aMaxDragOffsetRight > 0) aMaxDragOffsetRight *= tDensity;
		if (aMaxDragOffsetBottom > 0) aMaxDragOffsetBottom *= tDensity;
		tArray.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		//a dragTarget is given in layout xml, retrieve dragTarget from the children of this view
		if (aDragElementId != -1) {
			// Only finds the target if it is already inflated; the helper in onAttachedToWindow
			// depends on this being non-null.
			aDragTarget = findViewById(aDragElementId);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (aViewDragHelper != null) {
			// The helper only sees events that reach this layout's own touch handling, i.e. after
			// interception or when no child consumed them.
			aViewDragHelper.processTouchEvent(event);
		}
		return (aViewDragHelper != null && aStartDragAllowed) || super.onTouchEvent(event);
	}
	
	@Override
	public void computeScroll() {
		super.computeScroll();
		// Keeps the settle animation running frame by frame until the helper reports it is done.
		if (aViewDragHelper != null && aViewDragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (aDragTarget != null) {
			// Permission is granted only on ACTION_DOWN, so a gesture that starts outside the
			// touch area cannot become a drag later in the same gesture.
			if (!aStartDragAllowed) {
				//dragging is not allowed, as long as we do not have the right touch area
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    //if we touched y axis of dragTarget handle as candidate for dragging
					if (event.getY() >= aDragTarget.getTop() && event.getY()<(aDragTarget.getTop()+((aTouchHeight<=0)?aDragTarget.getHeight():aTouchHeight))) {
						// The touch band starts at the target's current top, which moves with the
						// top margin as the view is dragged.
						setDragAllowed(true);
					}
				}
			} else {
				//dragging is allowed. Cancelling or lifting the finger ends it
				if (event.getActionMasked() == MotionEvent.ACTION_CANCEL || event.getActionMasked() == MotionEvent.ACTION_UP) {
					// Clearing on UP or CANCEL ensures the next gesture has to hit the touch band
					// again.
					setDragAllowed(false);
				}
			}
		}
		// Without a helper (no target or not yet attached) touches are never intercepted.
		return (aViewDragHelper != null)?(aViewDragHelper.shouldInterceptTouchEvent(event)): false;
	}


	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		//initialize ViewDragHelper for the drag target
		if (aDragTarget != null) {
			// Created only when a target exists; if the target is missing, all helper-dependent
			// code stays inactive.
			aViewDragHelper = ViewDragHelper.create(this, 1f, new ViewDragHelperCallback());
		}
	}

	private void setDragAllowed(final boolean aEnabled) {
		// Listeners are notified only on an actual change, not on every repeated down event.
		if (aStartDragAllowed!=aEnabled) {
			aStartDragAllowed=aEnabled;
			if (aOnDragStateChangeListener != null) aOnDragStateChangeListener.onDragStateChanged(aDragTarget,aEnabled, DRAG_STATE.NONE);
		}
	}

	public void setOnDragStateChangeListener(IOnDragStateChangeListener aListener) {
		aOnDragStateChangeListener=aListener;
	}

	private class ViewDragHelperCallback extends ViewDragHelper.Callback {

		@Override
		public void onViewDragStateChanged(int state) {
			DRAG_STATE tState=DRAG_STATE.NONE;
			switch (state){
				case ViewDragHelper.STATE_IDLE:
					tState=DRAG_STATE.IDLE;
					break;
				case ViewDragHelper.STATE_DRAGGING:
					tState=DRAG_STATE.DRAGGING;
					break;
				case ViewDragHelper.STATE_SETTLING:
					tState=DRAG_STATE.SETTLING;
					break;
			}
			if (aOnDragStateChangeListener != null) aOnDragStateChangeListener.onDragStateChanged(aDragTarget,aStartDragAllowed, tState);
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			// Assumes the target's layout params are MarginLayoutParams; otherwise this cast
			// throws.
			android.view.ViewGroup.MarginLayoutParams tLayoutParams = (android.view.ViewGroup.MarginLayoutParams)changedView.getLayoutParams();
			// The new top is written into topMargin so the position survives the next layout pass;
			// setLayoutParams is skipped when nothing changed to avoid needless relayouts.
			if (tLayoutParams.topMargin!=top) {
				tLayoutParams.topMargin=top;
				changedView.setLayoutParams(tLayoutParams);
			}
		}

		@Override
		public boolean tryCaptureView(android.view.View view, int i) {
		    // Only the configured target can be captured, and only while the current gesture
		    // started in its touch area.
		    return aStartDragAllowed && (aDragTarget != null) && (aDragTarget == view);
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			// Clamped between the top offset and the layout height minus the touch height, so at
			// least the touch band stays visible. Example: height 1000, touch 80, offset 50 gives
			// a range of 50 to 920. With aTouchHeight at -1 or 0 the full target height is used as
			// the touch band.
			return Math.min(Math.max(top,aMaxDragOffsetTop),DragFrameLayout.this.getHeight()-((aTouchHeight<=0)?child.getHeight():aTouchHeight));
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			// Settles at the current position, so there is no snapping or fling after release;
			// computeScroll drives any remaining settle.
			aViewDragHelper.settleCapturedViewAt(releasedChild.getLeft(), releasedChild.getTop());
			invalidate();
			setDragAllowed(false);
		}

		@Override
		public int getViewHorizontalDragRange(View child) {
			// A horizontal range of 0 tells the helper this view never moves sideways.
			return 0;
		}

		@Override
		public int getViewVerticalDragRange(View child) {
			// An unbounded vertical range lets the helper start a vertical capture; the real
			// limits come from clampViewPositionVertical.
			return Integer.MAX_VALUE;
		}

	}
}
