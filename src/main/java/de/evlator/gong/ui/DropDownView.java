/*
 * Vertical list container that builds one child per adapter item from the adapter's drop-down
 * views, stacks them top to bottom with fixed spacing, and scrolls them by drag and fling. An
 * adapter change sets a dirty flag and requests layout. onMeasure then calls doRefresh, which
 * reuses or replaces children so that after a refresh the child index equals the adapter position;
 * the click listener and the selection methods rely on that. Both touch methods share aScrolling
 * and aLastPosY, and computeScroll advances the Scroller and keeps scrollY inside the content
 * range.
 */
package de.evlator.gong.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

import de.evlator.gong.base.R;
import de.evlator.ui.AdapterView;
import de.evlator.ui.util.GraphicUtils;

public class DropDownView<T extends SpinnerAdapter> extends AdapterView<T> {

	/**
	 * Gap in pixels between neighbouring children, read from android:verticalSpacing; added after
	 * every child except the last when measuring.
	 */
	private int aVerticalSpacing = 0;

	/**
	 * Selected adapter position, -1 for none; it may hold a value with no matching child, in which
	 * case no child is marked selected.
	 */
	private int aSelection = -1;

	private boolean aSelectable = true;

	/**
	 * Set once a drag passes the touch slop or a running fling is caught, and shared by both touch
	 * methods so a gesture stays in scroll mode until up or cancel.
	 */
	private boolean aScrolling;

	/**
	 * Y of the last handled event, used both for the slop test and as the base of each drag step.
	 */
	private float aLastPosY;

	private T aAdapter;
	
	private DataSetObserver aObserver;

	/**
	 * Set when the adapter or its data changes; doRefresh rebuilds children only while it is set
	 * and clears it first.
	 */
	private boolean aDirty;

	private VelocityTracker aVelocityTracker;

	private Scroller aScroller;

	private int aTouchSlop;

	/**
	 * The child index serves as the position, which is valid because doRefresh places the view for
	 * adapter item i at child index i.
	 */
	private final OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int i = indexOfChild(v);
			performItemClick(v, i, getItemIdAtPosition(i));
		}

	};

	public DropDownView(Context context) {
		this(context, null);
	}

	public DropDownView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DropDownView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DropDownView, defStyle, 0);
		aVerticalSpacing = a.getDimensionPixelSize(R.styleable.DropDownView_android_verticalSpacing, 0);
		aSelectable = a.getBoolean(R.styleable.DropDownView_selectable, true);
		a.recycle();

		// Padding is not a clip edge, so children scrolled into the padding stay visible.
		setClipToPadding(false);

		aScroller = new Scroller(getContext());
		aTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

		setScrollContainer(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an unspecified width, children are neither refreshed nor measured, and the view
        // falls back to its minimum size.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // skip child measuring for unspecified width
            setMeasuredDimension(
                    getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                    getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
            return;
        }
        
        // Children are built here, so a pending adapter change takes effect at the next measure.
        this.doRefresh();

        int lSelectedWidth = 0;
        int lMeasureSpecW = MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft()
                - getPaddingRight()), MeasureSpec.getMode(widthMeasureSpec));
        int lMeasureSpecH = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int lMeasuredWidth = getPaddingTop() + getPaddingBottom();
        final int lCount = getChildCount();
        // first pass measure
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
        	// Under AT_MOST the widest child sets the width, and the second pass remeasures every
        	// child EXACTLY at that width so all rows match; otherwise the given width minus
        	// horizontal padding is used.
        	int lWidth = 0;
            for (int i = 0; i < lCount; ++i) {
                View lChild = getChildAt(i);
            	lChild.measure(lMeasureSpecW, lMeasureSpecH);
            	lWidth = Math.max(lWidth, lChild.getMeasuredWidth());
            }
            lSelectedWidth = lWidth;
            lMeasureSpecW = MeasureSpec.makeMeasureSpec(lWidth, MeasureSpec.EXACTLY);
        } else {
        	lSelectedWidth = MeasureSpec.getSize(lMeasureSpecW);
        }
        // second pass measure
        for (int i = 0; i < lCount; ++i) {
            View lChild = getChildAt(i);
            lChild.measure(lMeasureSpecW, lMeasureSpecH);
            // Sums the content height, for example three 40 px children with 8 px spacing and no
            // padding give 40 + 8 + 40 + 8 + 40 = 136.
            lMeasuredWidth += lChild.getMeasuredHeight() + ((i + 1 < lCount) ? aVerticalSpacing : 0);
        }

        // An AT_MOST height caps the content height and an EXACTLY height replaces it; content
        // beyond that is reached by scrolling.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
        	lMeasuredWidth = Math.min(lMeasuredWidth, MeasureSpec.getSize(heightMeasureSpec));
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
        	lMeasuredWidth = MeasureSpec.getSize(heightMeasureSpec);
        }

        // Account for padding
        int lMeasuredHeight = lSelectedWidth + getPaddingLeft() + getPaddingRight();

        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            lMeasuredHeight = Math.min(lMeasuredHeight, MeasureSpec.getSize(widthMeasureSpec));
        }

        // Width comes first: the chosen child width plus horizontal padding, capped by an AT_MOST
        // width. The summed content height comes second.
        setMeasuredDimension(lMeasuredHeight, lMeasuredWidth);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Every child gets the view width minus right padding as its right edge, so it spans from
		// left padding to right padding whatever its measured width.
		final int lWidthAvailable = r - (l + getPaddingRight());
		int childLeft = getPaddingLeft();
		int childTop = getPaddingTop();

        for (int i = 0, c = getChildCount(); i < c; i++) {
            final View child = getChildAt(i);
            child.layout(childLeft, childTop, lWidthAvailable, childTop + child.getMeasuredHeight());
            childTop += child.getMeasuredHeight() + aVerticalSpacing;
        }
	}

	@Override
	public T getAdapter() {
		return aAdapter;
	}

	@Override
	public void setAdapter(T adapter) {
		// Setting the same adapter again does nothing, not even a refresh.
		if (aAdapter != adapter) {
			if (aAdapter != null)
				aAdapter.unregisterDataSetObserver(aObserver);

			aAdapter = adapter;

			if (aAdapter != null) {
				// A single observer is created lazily and reused for every later adapter; it is
				// unregistered from the old adapter before the switch.
				if (aObserver == null) {
					aObserver = new DataSetObserver() {
						@Override
						public void onChanged() {
							aDirty = true;
							requestLayout();
						}
					};
				}
				aAdapter.registerDataSetObserver(aObserver);
			}

			// Forces a rebuild at the next measure; with a null adapter that rebuild removes all
			// children.
			aDirty = true;
			requestLayout();
		}
	}

	@Override
	public View getSelectedView() {
		if ((aSelection >= 0) && (aSelection < getChildCount())) {
			return getChildAt(aSelection);
		} else {
			return null;
		}
	}

	@Override
	public int getSelectedItemPosition() {
		return aSelection;
	}

	@Override
	public long getSelectedItemId() {
		if ((aSelection >= 0) && (aSelection < getCount())) {
			T lAdapter = getAdapter();
			if ((lAdapter != null) && (aSelection < lAdapter.getCount())) {
				return lAdapter.getItemId(aSelection);
			}
		}
		// Long.MIN_VALUE signals no selection or a position outside the adapter's items.
		return Long.MIN_VALUE;
	}

	@Override
	public int getCount() {
		T lAdapter = getAdapter();
		if (lAdapter != null) {
			return lAdapter.getCount();
		} else {
			return 0;
		}
	}

	@Override
	public void setSelection(int pPosition) {
		// Ignored when the view is not selectable; the old child is deselected before the new
		// position is stored.
		if (aSelectable && (aSelection != pPosition)) {
			if ((aSelection >= 0) && (aSelection < getChildCount())) {
				getChildAt(aSelection).setSelected(false);
			}
			aSelection = pPosition;
			if ((pPosition >= 0) && (pPosition < getChildCount())) {
				getChildAt(pPosition).setSelected(true);
			}
		}
	}

	private void doRefresh() {
		if (aDirty) {
			aDirty = false;

			int i, c;
			T lAdapter = getAdapter();
			if (lAdapter != null) {
				c = lAdapter.getCount();
				// Only ListAdapter offers isEnabled, so enabling and dimming apply only to such
				// adapters.
				boolean enabledAdapter = lAdapter instanceof ListAdapter;

				int lChildCount = getChildCount();
				int lType;
				View lView, lChild;
				for (i = 0; i < c; i++) {
					lView = null;
					lType = lAdapter.getItemViewType(i);
					if (i < lChildCount) {
						lChild = getChildAt(i);
						// On a type mismatch the old child is not offered for reuse. The new view
						// is inserted at i and pushes the old child to i + 1, so lChildCount grows
						// to keep that child within the trailing removal.
						if (((LayoutParams) lChild.getLayoutParams()).type != lType) {
							// a new view gets inserted before the old one
							lChildCount++;
						} else {
							lView = lChild;
						}
					}
					lChild = lAdapter.getDropDownView(i, lView, this);
					// A view other than the one offered replaces the child at i and gets the click
					// listener and its item type in fresh layout params.
					if (lChild != lView) {
						if (lView != null) {
							removeViewsInLayout(i, 1);
						}
						lChild.setOnClickListener(mOnClickListener);
						addViewInLayout(lChild, i, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, lType));
					}
					// Selection is set on every row, so a reused view never keeps the flag of its
					// former position.
					lChild.setSelected(i == aSelection);

					if (enabledAdapter) {
						if (((ListAdapter) lAdapter).isEnabled(i)) {
							lChild.setEnabled(true);
							lChild.setAlpha(1.0f);
						} else {
							lChild.setEnabled(false);
							lChild.setAlpha(0.25f);
						}
					}
				}
				// Example: old children of types A and B with one adapter item of type B; A
				// mismatches, the count rises to 3, the new B goes in at 0, and children 1 and 2
				// are removed here.
				if (i < lChildCount) {
					removeViewsInLayout(i, lChildCount - i);
				}
				requestLayout();
				invalidate();
			}
			else if (getChildCount() > 0){
				removeAllViewsInLayout();
				requestLayout();
			}
		}
	}

	@Override
	protected int computeVerticalScrollRange() {
		// Content bottom in scroll coordinates is the last child's bottom plus bottom padding, or
		// 0 without children.
		int lChildCount = getChildCount();
		if (lChildCount > 0) {
			View lChild = getChildAt(lChildCount - 1);
			return getPaddingBottom() + lChild.getBottom();
		} else {
			return 0;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent pEvent) {
		switch (pEvent.getAction() & MotionEvent.ACTION_MASK) {
		// A touch during a running fling stops it and claims the gesture at once, so children do
		// not get that touch.
		case MotionEvent.ACTION_DOWN:
			aLastPosY = pEvent.getY();
			if (!aScroller.isFinished()) {
				aScroller.forceFinished(true);
				requestDisallowInterceptTouchEvent(true);
				aScrolling = true;
			}
			return aScrolling;

		case MotionEvent.ACTION_MOVE:
			// Past the slop the drag is taken from the children; aLastPosY is reset so scrolling
			// starts from here instead of jumping by the slop.
			if (!aScrolling && (GraphicUtils.distanceY(pEvent, aLastPosY) > aTouchSlop)) {
				aLastPosY = pEvent.getY();
				requestDisallowInterceptTouchEvent(true);
				aScrolling = true;
			}
			return aScrolling;
			
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (aScrolling) {
				requestDisallowInterceptTouchEvent(false);
				aScrolling = false;
			}
			return false;
		}

		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent pEvent) {
		if (aVelocityTracker == null)
			aVelocityTracker = VelocityTracker.obtain();
		aVelocityTracker.addMovement(pEvent);

		switch (pEvent.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			aLastPosY = pEvent.getY();
			if (!aScroller.isFinished()) {
				aScroller.forceFinished(true);
				requestDisallowInterceptTouchEvent(true);
				aScrolling = true;
			}
			return true;

		case MotionEvent.ACTION_MOVE:
			if (!aScrolling) {
				if (GraphicUtils.distanceY(pEvent, aLastPosY) > aTouchSlop) {
					aLastPosY = pEvent.getY();
					requestDisallowInterceptTouchEvent(true);
					aScrolling = true;
				}
			} else {
				// Example: scrollY 100, last Y 300 and finger at 280 give 100 + 300 - 280 = 120,
				// clamped to between 0 and scroll range minus height.
				scrollTo(0, Math.max(0,
						Math.min(computeVerticalScrollRange() - getHeight(), Math.round(getScrollY() + aLastPosY - pEvent.getY()))));
				aLastPosY = pEvent.getY();
			}
			return true;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (aScrolling) {
				requestDisallowInterceptTouchEvent(false);
				aScrolling = false;
			}

			// Velocity is in pixels per second; when the content fits, it stays 0, so the fling
			// does not move.
			aVelocityTracker.computeCurrentVelocity(1000); // 1 second
			int lVelocity = 0;
			int lScrollRange = computeVerticalScrollRange() - getHeight();
			if (lScrollRange > 0) {
				lVelocity = (int) aVelocityTracker.getYVelocity();
			}
			// Negated so that a finger moving up, with negative Y velocity, raises scrollY; the
			// bounds match those of dragging.
			aScroller.fling(0, getScrollY(), 0, -lVelocity, 0, 0, 0, computeVerticalScrollRange() - getHeight());

			invalidate();

			if (aVelocityTracker != null) {
				aVelocityTracker.recycle();
				aVelocityTracker = null;
			}

			return true;
		}

		return true;
	}

	@Override
	public void computeScroll() {
		if (aScroller.computeScrollOffset()) {
			scrollTo(0, Math.max(0, Math.min(computeVerticalScrollRange() - getHeight(), aScroller.getCurrY())));
			// the next frame is asked for even when this one did not move
			postInvalidateOnAnimation();
		} else if (!aScrolling && (getWidth() > 0) && (getHeight() > 0)) {
            // Pulls the offset back into range after the content shrinks or the view grows;
            // skipped during a drag and before the view has a size.
            scrollTo(0, Math.max(0, Math.min(computeVerticalScrollRange() - getHeight(), getScrollY())));
		}
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {

		/**
		 * Item view type of the row this child shows, compared in doRefresh to decide reuse.
		 */
		int type;

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(int w, int h) {
			super(w, h);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		public LayoutParams(int w, int h, int itemViewType) {
			super(w, h);
			type = itemViewType;
		}

	}

}
