/*
 * Shows every adapter item as a child of one vertical LinearLayout inside a ScrollView, and
 * scrollY = index times item height is the position of item index. setViewAdapter only marks the
 * view dirty. onMeasure then rebuilds the children with refresh, pads the container so the end
 * items can reach the current row, and sizes the view to the visible rows; onLayout applies any
 * pending scroll. A touch release and a fling both end in settle, which rounds the scroll position
 * to an item and goes through setCurrentItem to notify listeners and scroll there.
 */
package com.galtevo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertically scrolling column of adapter views held in one LinearLayout, the vertical sibling of
 * HorizontalWheelView. The current item is the one in the middle row of the visible items (the top
 * row when two are visible); dragging or flinging turns the wheel and it settles on the nearest
 * item, which becomes the current one. Clicking an item only notifies the clicking listeners.
 */
public class WheelView extends ScrollView implements IWheelView {

    /**
     * -1 means nothing is selected. It becomes 0 when an adapter with items is set.
     */
    private int aCurrentItem = -1;
    /**
     * Rows the view shows; 0 leaves the container unpadded and the height to the parent.
     */
    private int aVisibleItems;
    private IOnScrollChangeListener aOnScrollChangeListener;
    private LinearLayout aContainer;
    private WheelViewAdapter aAdapter;
    private Scroller aFlingScroller;

    private final List<OnWheelChangedListener> aChangingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelClickedListener> aClickingListeners = new ArrayList<OnWheelClickedListener>();

    /**
     * Set when the scroll position must be applied by the next onLayout, because no item height or
     * layout exists yet.
     */
    private boolean aForcePosition;
    /**
     * Set by setViewAdapter and cleared by onMeasure, which then rebuilds the children.
     */
    private boolean aDirty;
    /**
     * Set by fling during super.onTouchEvent, so the release in onTouchEvent does not settle a
     * second time.
     */
    private boolean aFlung;
    /**
     * Cleared while refresh() rebuilds the children, so that each add or remove does not request
     * another layout.
     */
    private boolean aAllowRequestLayout = true;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private OnClickListener aOnItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // A child's index in the container is its adapter position.
            int index = aContainer.indexOfChild(view);
            // Listeners are called on a copy, so one may remove itself during the callback.
            for (OnWheelClickedListener listener : new ArrayList<OnWheelClickedListener>(aClickingListeners)) {
                listener.onItemClicked(WheelView.this, index);
            }
        }
    };

    private void initialize(Context context) {
        aFlingScroller = new Scroller(context);
        setVerticalScrollBarEnabled(false);

        aContainer = new LinearLayout(context);
        aContainer.setOrientation(LinearLayout.VERTICAL);
        addView(aContainer);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are rebuilt lazily just before measuring, once setViewAdapter has marked the
        // view dirty.
        if (aDirty) {
            aDirty = false;
            refresh();
        }
        // This first pass measures the children, so getItemHeight below has a value.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int itemHeight = getItemHeight();
        if (aVisibleItems > 0 && itemHeight > 0) {
            // Empty rows above and below let the first and the last item reach the current row.
            final int above = (aVisibleItems - 1) / 2;
            final int below = aVisibleItems - 1 - above;
            // setPadding would otherwise request another layout from inside the measure pass.
            aAllowRequestLayout = false;
            aContainer.setPadding(0, above * itemHeight, 0, below * itemHeight);
            aAllowRequestLayout = true;

            // Unless the parent fixes the height, the view asks for exactly the visible rows plus
            // its own padding, e.g. 5 times 40 = 200 px, but no more than an AT_MOST limit.
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
                int height = aVisibleItems * itemHeight + getPaddingTop() + getPaddingBottom();
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                    height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
                }
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
            // Measures again with the new padding and height.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Syncs the container's children with the adapter, keeping a child when the adapter returns
     * the same view for its position.
     */
    private void refresh() {
        aAllowRequestLayout = false;

        WheelViewAdapter adapter = aAdapter;
        // origin follows the current child count while the loop appends children.
        int origin = aContainer.getChildCount();
        int target = adapter != null ? adapter.getItemsCount() : 0;
        for (int i = 0; i < target; i++) {
            final View view = i < origin ? aContainer.getChildAt(i) : null;
            final View item = adapter.getItem(i, view, aContainer);
            // The adapter returned a different view: it replaces the old child at i, or is
            // appended at i when no child was there, which grows the child count.
            if (view != item) {
                if (view != null)
                    aContainer.removeViewAt(i);
                else
                    origin++;

                aContainer.addView(item, i);
                // Only newly added views get the click listener; a kept view already has it.
                item.setOnClickListener(aOnItemClickListener);
            }
            // Every rebuild resets the selected state, so only the current item stays selected.
            item.setSelected(i == aCurrentItem);
        }
        // Drops children beyond the adapter's count.
        if (origin > target) {
            // Example: 8 children and 5 items remove children 5 to 7.
            aContainer.removeViews(target, origin - target);
        }

        aAllowRequestLayout = true;
    }

    @Override
    public void requestLayout() {
        if (aAllowRequestLayout) {
            super.requestLayout();
        }
    }

    /**
     * All items have the height of the first one; 0 before the first measure.
     */
    private int getItemHeight() {
        return aContainer.getChildCount() > 0 ? aContainer.getChildAt(0).getMeasuredHeight() : 0;
    }

    @Override
    public void setVisibleItems(int count) {
        // Only a change requests a new layout, in which onMeasure recomputes padding and height.
        if (aVisibleItems != count) {
            aVisibleItems = count;
            requestLayout();
        }
    }

    @Override
    public void setCyclic(boolean cyclic) {

    }

    @Override
    public void addChangingListener(OnWheelChangedListener listener) {
        aChangingListeners.add(listener);
    }

    @Override
    public void removeChangingListener(OnWheelChangedListener listener) {
        aChangingListeners.remove(listener);
    }

    @Override
    public void addClickingListener(OnWheelClickedListener listener) {
        aClickingListeners.add(listener);
    }

    @Override
    public void removeClickingListener(OnWheelClickedListener listener) {
        aClickingListeners.remove(listener);
    }

    @Override
    public void setViewAdapter(WheelViewAdapter adapter) {
        // Setting the same adapter instance again does nothing, so the children are not rebuilt.
        if (aAdapter != adapter) {
            aAdapter = adapter;
            // Selection resets to the first item, or to -1 when the adapter is null or empty.
            aCurrentItem = adapter != null && adapter.getItemsCount() > 0 ? 0 : -1;
            aDirty = true;
            aForcePosition = true;
            // The rebuild waits for the next onMeasure.
            requestLayout();
        }
    }

    @Override
    public WheelViewAdapter getViewAdapter() {
        return aAdapter;
    }

    @Override
    public int getItemCount() {
        return aAdapter != null ? aAdapter.getItemsCount() : 0;
    }

    @Override
    public int getCurrentItem() {
        return aCurrentItem;
    }

    @Override
    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    @Override
    public void setOnScrollChangeListener(IOnScrollChangeListener listener) {
        aOnScrollChangeListener = listener;
    }

    /**
     * Makes the item at index the current one and turns the wheel to it, smoothly when animated.
     * Negative or out-of-range indexes and a null adapter are ignored.
     */
    public void setCurrentItem(int index, boolean animated) {
        if (index < 0 || aAdapter == null || index >= aAdapter.getItemsCount()) {
            return;
        }

        // Listeners and the selected state change only when the index differs.
        if (aCurrentItem != index) {
            final int old = aCurrentItem;
            // The old index may be -1, or may have no child yet while the children await their
            // rebuild.
            if (old != -1 && old < aContainer.getChildCount()) {
                aContainer.getChildAt(old).setSelected(false);
            }
            aCurrentItem = index;
            if (index < aContainer.getChildCount()) {
                aContainer.getChildAt(index).setSelected(true);
            }
            // The arguments are the old and new index; the old one may be -1.
            for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(aChangingListeners)) {
                listener.onChanged(this, old, index);
            }
        }
        // Scrolls even when the index is unchanged, which is how settle snaps the wheel back onto
        // the current item.
        scrollToItem(index, animated);
    }

    private void scrollToItem(int index, boolean animated) {
        final int itemHeight = getItemHeight();
        // Before the first layout the position is applied by onLayout.
        if (itemHeight <= 0 || aDirty || !isLaidOut()) {
            aForcePosition = true;
        } else if (animated) {
            // Example: item 3 with 40 px rows is shown at scrollY 120.
            smoothScrollTo(0, index * itemHeight);
        } else {
            scrollTo(0, index * itemHeight);
        }
    }

    /**
     * Settles the wheel on the item nearest to the scroll position y.
     */
    private void settle(int y) {
        final int itemHeight = getItemHeight();
        final int count = getItemCount();
        // Nothing happens before measuring or with no items.
        if (itemHeight > 0 && count > 0) {
            // Rounds to the nearest row and clamps to the items. With 40 px rows, y 130 gives 3, y
            // 140 gives 4, and any y past the last item gives count - 1.
            final int index = Math.max(0, Math.min(count - 1, Math.round((float) y / itemHeight)));
            setCurrentItem(index, true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        // On a fast release, super's handling calls fling, so aFlung is already set when the
        // checks below run.
        final boolean handled = super.onTouchEvent(ev);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A drag that did not end in a fling settles where it was let go.
            if (!aFlung) {
                settle(getScrollY());
            }
            aFlung = false;
        }
        return handled;
    }

    @Override
    public void fling(int velocityY) {
        // The wheel settles on the item where the fling would have stopped.
        aFlung = true;
        // Largest scroll position: container height minus the view's inner height, e.g. 1000 - 200
        // = 800, and 0 when the items fit.
        final int range = Math.max(0, aContainer.getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
        // The Scroller only computes where a fling from the current position would stop, between 0
        // and range.
        aFlingScroller.fling(0, getScrollY(), 0, velocityY, 0, 0, 0, range);
        final int finalY = aFlingScroller.getFinalY();
        // Stopped at once, because settle does the scrolling with smoothScrollTo in place of the
        // usual fling.
        aFlingScroller.forceFinished(true);
        settle(finalY);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (aOnScrollChangeListener != null) {
            // Reports the scroll offset with the range 0 to the largest scroll position, computed
            // as in fling.
            final int clientHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            aOnScrollChangeListener.onScrollChanged(this, l, t, 0, aContainer.getHeight() - clientHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The first layout, and one after the adapter changed, turns the wheel to the current item.
        if (aForcePosition) {
            aForcePosition = false;
            if (aCurrentItem >= 0) {
                // Uses the item height measured in onMeasure, so the current item lands in the
                // current row.
                scrollTo(0, aCurrentItem * getItemHeight());
            }
        }
    }
}
