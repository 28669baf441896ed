/*
 * Shows every adapter item as a row stacked in one vertical LinearLayout, which is the only direct
 * child; it does not scroll, and the only reuse is handing back the child already at the same
 * position. Setting an adapter or a data change marks the rows dirty and requests layout. The next
 * onMeasure rebuilds the rows, measures the container inside the padding and sizes this view
 * around it. onLayout then places the container within the padding. Selection is not supported.
 */
package de.evlator.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

public class VerticalListView extends AdapterView<Adapter> {

	private Adapter mAdapter;
	private DataSetObserver mObserver;
	private LinearLayout mContainer;
	/**
	 * Set by setAdapter and by the data observer, and cleared only in onRefresh, so rows are
	 * rebuilt once after a change instead of on every measure pass.
	 */
	private boolean dirty;

	public VerticalListView(Context context) {
		this(context, null);
	}

	public VerticalListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VerticalListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContainer = new LinearLayout(getContext());
		mContainer.setOrientation(LinearLayout.VERTICAL);
		if (attrs != null) {
			// With XML attributes the container takes its layout params from the same attributes
			// as this view; otherwise it wraps its content.
			addViewInLayout(mContainer, -1, new android.view.ViewGroup.LayoutParams(getContext(), attrs));
		} else {
			addViewInLayout(mContainer, -1, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public synchronized void setAdapter(Adapter adapter) {
		if (mAdapter != adapter) {
			if (mAdapter != null) {
				mAdapter.unregisterDataSetObserver(mObserver);
			}
			mAdapter = adapter;
			// One observer is created lazily and reused for every later adapter; the old adapter
			// is unregistered first so it no longer triggers refreshes.
			if ((mAdapter != null) && (mObserver == null)) {
				mObserver = new DataSetObserver() {

					@Override
					public void onChanged() {
						dirty = true;
						requestLayout();
					}

				};
			}
			if (mAdapter != null) {
				mAdapter.registerDataSetObserver(mObserver);
			}
			// Also set when the adapter becomes null, so the next refresh removes all rows.
			dirty = true;
			requestLayout();
		}
	}

	private void onRefresh() {
		if (!dirty) {
			return;
		}
		dirty = false;
		final Adapter adapter = mAdapter;
		if (adapter == null) {
			mContainer.removeAllViews();
			return;
		}
		// FlowAdapter rows come from getFlowView instead of getView; both receive the child now at
		// position i to reuse.
		final boolean isFlowAdapter = adapter instanceof FlowAdapter;
		int count = adapter.getCount();
		// Children beyond the new count are removed after the loop, so a shrinking adapter does
		// not leave its old trailing rows in the container.
		for (int i = 0; i < count; i++) {
			View childView = (mContainer.getChildCount() > i) ? mContainer.getChildAt(i) : null;
			View view = isFlowAdapter ? ((FlowAdapter)adapter).getFlowView(i, childView, this) : adapter.getView(i, childView, this);
			// A returned view identical to the current child stays in place; any other view
			// replaces it at i. Example: children A,B,C, count 2, adapter returns X then B: X
			// replaces A, B stays, C is removed below.
			if (view != childView) {
				if (childView != null) {
					mContainer.removeViewAt(i);
				}
				mContainer.addView(view, i);
			}
		}
		if (mContainer.getChildCount() > count) {
			mContainer.removeViews(count, mContainer.getChildCount() - count);
		}
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Rows are rebuilt here so the container is measured with its current children.
		onRefresh();
		int wmode = MeasureSpec.getMode(widthMeasureSpec);
		int hmode = MeasureSpec.getMode(heightMeasureSpec);
		// Padding is taken off only when the spec carries a size; for EXACTLY 300 with 10 padding
		// on each side the container gets EXACTLY 280, and this view measures 280 + 20 = 300.
		if (wmode != MeasureSpec.UNSPECIFIED) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(), MeasureSpec.getMode(widthMeasureSpec));
		}
		if (hmode != MeasureSpec.UNSPECIFIED) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom(), MeasureSpec.getMode(heightMeasureSpec));
		}
		mContainer.measure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(mContainer.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), mContainer.getMeasuredHeight() + getPaddingTop() + getPaddingBottom());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Coordinates are relative to this view, so the right edge is the width r - l minus the
		// right padding.
		mContainer.layout(getPaddingLeft(), getPaddingTop(), r - l - getPaddingRight(), b - t - getPaddingBottom());
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

}
