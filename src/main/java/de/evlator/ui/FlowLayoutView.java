/*
 * Shows an adapter's items as children of one inner FlowLayout, so they wrap into rows, and maps
 * clicks, long clicks and pressed state back to item positions. Adapter changes and setAdapter set
 * the dirty flag; the next onMeasure, setSelection or getSelectedView then calls onRefresh, which
 * rebuilds the container's children before they are measured or inspected. Touch coordinates
 * recorded in onInterceptTouchEvent are later resolved by pointToPosition into a child index for
 * the item listeners. The data-set observer is registered only while the view is attached to a
 * window.
 */
package de.evlator.ui;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;

import androidx.core.view.ViewCompat;

/**
 * {@link AdapterView} to use one {@link FlowLayout} to layout elements in one parallel line.
 * While layouting all child elements, it asks the {@link Adapter} to get related {@link View}s
 * and add them as children before passing all layout requests to {@link FlowLayout}.
 *
 * @see FlowLayout
 */
public class FlowLayoutView<T extends Adapter> extends AdapterView<T> {

    /**
     * This class's observer is registered to the current {@link Adapter} ({@link #mAdapter}) to
     * get notified when the contents of the {@link Adapter} have changed.
     */
    private class DataSetObserver extends android.database.DataSetObserver {
        @Override
        public void onChanged() {
            // Only marks the children stale; the rebuild itself is deferred to onRefresh during
            // the next measure pass, which requestLayout schedules.
            dirty = true;
            requestLayout();
        }
    }

    private T mAdapter;

    private DataSetObserver mObserver;

    private FlowLayout mContainer;

    /**
     * Last recorded coordinates of the tracked pointer, relative to this view; it keeps its value
     * after the pointer lifts, so the click handlers can still read it.
     */
    private PointF mTouchPoint = new PointF();

    private int mTouchPointId;

    private boolean mTouchPointAvailable;

    private boolean dirty = true;

    private int selection = INVALID_POSITION;

    public FlowLayoutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The container gets the same attrs, so gravity, spacing and numColumns set on this view
        // apply to the flow layout; its padding is zeroed because this view puts its own padding
        // around the container.
        mContainer = new FlowLayout(getContext(), attrs);
        mContainer.setPadding(0, 0, 0, 0);
        // addViewInLayout attaches the container without requesting a new layout pass.
        addViewInLayout(mContainer, -1, new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

        // Both flags are needed so that taps reach performClick and performLongClick, which turn
        // them into item events.
        setClickable(true);
        setLongClickable(true);
    }

    public FlowLayoutView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayoutView(Context context) {
        this(context, null);
    }

    @Override
    public int getCount() {
        return (mAdapter != null) ? mAdapter.getCount() : 0;
    }

    @Override
    public T getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(final T adapter) {
        // exit for no changes
        if (mAdapter != adapter) {
            // unregister observer from current adapter
            if ((mAdapter != null) && (mObserver != null)) {
                mAdapter.unregisterDataSetObserver(mObserver);
                mObserver = null;
            }

            // remember new adapter...
            mAdapter = adapter;

            // ...and register a new dataset observer
            if ((mAdapter != null) && ViewCompat.isAttachedToWindow(this)) {
                // While detached, no observer is registered here; onAttachedToWindow registers it
                // later.
                mAdapter.registerDataSetObserver(mObserver = new DataSetObserver());
            }

            // mark dirty and request layout
            dirty = true;
            requestLayout();
        }
    }

    @Override
    public View getSelectedView() {
        // Refreshing first makes the searched children match the adapter, so the result is the
        // first child flagged as selected.
        onRefresh();
        final int count = mContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            final View view = mContainer.getChildAt(i);
            if (view.isSelected()) {
                return view;
            }
        }
        return null;
    }

    @Override
    public void setSelection(final int position) {
        // onRefresh applies the stored position only while rebuilding; the loop below also covers
        // the case where the children were already current.
        selection = position;
        onRefresh();
        final int childCount = mContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            mContainer.getChildAt(i).setSelected(i == position);
        }
    }

    private void onRefresh() {
        if (!dirty) {
            return;
        }
        dirty = false;

        final T adapter = mAdapter;

        // Adapters of this type supply their views through getFlowView instead of getView.
        final boolean fast = adapter instanceof FlowAdapter;

        if (adapter != null) {
            final int count = adapter.getCount();
            final int childCount = mContainer.getChildCount();
            View child;
            int i;
            for (i = 0; i < count; i++) {
                // The child already at the same index is offered for reuse; if the adapter returns
                // another view, that view replaces it at index i. For example, with 5 children and
                // 3 items, indexes 0 to 2 are reused or replaced and children 3 and 4 are removed
                // below.
                child = (i < childCount) ? mContainer.getChildAt(i) : null;
                View convertView = fast ? ((FlowAdapter) adapter).getFlowView(i, child, this) : adapter.getView(i, child, this);
                if (convertView != child) {
                    if (child != null) {
                        mContainer.removeViewAt(i);
                    }
                    mContainer.addView(convertView, i);
                }
                convertView.setSelected(i == selection);
            }
            // remove remaining children
            if (i < childCount) {
                mContainer.removeViewsInLayout(i, childCount - i);
            }
        } else {
            if (mContainer.getChildCount() > 0) {
                mContainer.removeAllViews();
            }
        }
        // Both layouts are forced, because the child list may have changed without any child
        // requesting layout.
        mContainer.forceLayout();
        mContainer.requestLayout();
        mContainer.invalidate();
        forceLayout();
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        onRefresh();

        // get desired measurement
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // Padding is taken off the available size before the container is measured and added
            // back afterwards. For example, AT_MOST 400 with 16 pixels of padding on each side
            // gives the container AT_MOST 368; if it measures 300 wide, this view reports 332.
            // UNSPECIFIED specs are passed on unchanged.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(), MeasureSpec.getMode(widthMeasureSpec));
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom(), MeasureSpec.getMode(heightMeasureSpec));
        }

        // measure container
        mContainer.measure(widthMeasureSpec, heightMeasureSpec);

        // now update measurement of inner layout combined with padding
        setMeasuredDimension(mContainer.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), mContainer.getMeasuredHeight() + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The container fills the area inside this view's padding, so its coordinates are offset
        // by the padding.
        mContainer.layout(getPaddingLeft(), getPaddingTop(), (r - l) - getPaddingRight(), (b - t) - getPaddingBottom());
    }

    public int pointToPosition(float x, float y) {
        // Coordinates are shifted into the container's space, since child bounds are relative to
        // it.
        x -= mContainer.getLeft();
        y -= mContainer.getTop();
        // Each child's hit area grows by half the spacing on every side, so gaps between items
        // still map to an item. With a horizontal spacing of 5, hl is 2 and hr is 3: a child
        // spanning 10 to 30 accepts x from 8 up to, but not including, 33.
        final int hl = mContainer.mHorizontalSpacing / 2;
        final int hr = mContainer.mHorizontalSpacing - hl;
        final int vt = mContainer.mVerticalSpacing / 2;
        final int vb = mContainer.mVerticalSpacing - vt;
        final int count = mContainer.getChildCount();
        View view;
        for (int position = 0; position < count; position++) {
            view = mContainer.getChildAt(position);
            if ((view.getLeft() - hl <= x) && (view.getTop() - vt <= y) && (view.getRight() + hr > x) && (view.getBottom() + vb > y)) {
                return position;
            }
        }
        return INVALID_POSITION;
    }

    public int pointToPosition(int x, int y) {
        return pointToPosition((float) x, (float) y);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        // take the first finger as the valid event pointer
        if (!mTouchPointAvailable && (event.getActionMasked() == MotionEvent.ACTION_DOWN)) {
            mTouchPointAvailable = true;
            mTouchPointId = event.getPointerId(event.getActionIndex());
        }
        if (mTouchPointAvailable && (mTouchPointId == event.getPointerId(event.getActionIndex()))) {
            final int action = event.getActionMasked();
            if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL) || (action == MotionEvent.ACTION_POINTER_UP)) {
                // Availability is cleared before any update, so the stored point keeps the last
                // position seen before the lift.
                mTouchPointAvailable = false;
            }
            if (mTouchPointAvailable) {
                mTouchPoint.set(event.getX(), event.getY());
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    public boolean hasTouchPoint() {
        return mTouchPointAvailable;
    }

    public PointF getTouchPoint() {
        // A copy is returned so that callers cannot change the stored point.
        return mTouchPointAvailable ? new PointF(mTouchPoint.x, mTouchPoint.y) : null;
    }

    @Override
    public boolean performLongClick() {
        final OnItemLongClickListener listener = getOnItemLongClickListener();
        if (listener != null) {
            final int position = pointToPosition(mTouchPoint.x, mTouchPoint.y);
            final View view;
            // If no item is hit or the listener does not consume the event, the ordinary long
            // click handling of the superclass runs.
            if ((position != INVALID_POSITION) && listener.onItemLongClick(this, view = mContainer.getChildAt(position), position, getItemIdAtPosition(position))) {
                return true;
            }
        }
        return super.performLongClick();
    }

    @Override
    public void setPressed(boolean pressed) {
        if (pressed) {
            // Only the child under the touch point is pressed; releasing clears the pressed state
            // on all children.
            final int position = pointToPosition(mTouchPoint.x, mTouchPoint.y);
            if (position != INVALID_POSITION) {
                mContainer.getChildAt(position).setPressed(true);
            }
        } else {
            final int count = mContainer.getChildCount();
            View child;
            for (int i = 0; i < count; i++) {
                child = mContainer.getChildAt(i);
                child.setPressed(false);
            }
        }
        super.setPressed(pressed);
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        // we don't want the parent's default implementation of dispatchSetPressed
        // to be called. If we want to pass pressed state to the child views, we will
        // do it manually.
    }

    @Override
    public boolean performClick() {
        if (getOnItemClickListener() != null) {
            final int position = pointToPosition(mTouchPoint.x, mTouchPoint.y);
            if (position != INVALID_POSITION) {
                final View view = mContainer.getChildAt(position);
                getOnItemClickListener().onItemClick(this, view, position, getItemIdAtPosition(position));
            }
            // With an item listener set, the click counts as handled even when no item was hit, so
            // the superclass click handling is skipped.
            return true;
        }
        return super.performClick();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // unregister observer from current adapter (if existent) while view detaches
        if ((mAdapter != null) && (mObserver != null)) {
            mAdapter.unregisterDataSetObserver(mObserver);
            mObserver = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // register observer to adapter (if existent) while view attaches, see setAdapter()
        if ((mAdapter != null) && (mObserver == null)) {
            // Changes made while detached were not observed, so the children are marked stale for
            // the next refresh.
            mAdapter.registerDataSetObserver(mObserver = new DataSetObserver());
            dirty = true;
        }
    }
}
