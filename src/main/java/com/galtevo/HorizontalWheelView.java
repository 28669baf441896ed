/*
 * Shows a horizontally scrolling row of item views built from a WheelViewAdapter, with at most one
 * item marked selected. Setting an adapter only marks the view dirty; the next measure pass
 * rebuilds the LinearLayout children, reusing any view the adapter hands back unchanged. Clicking
 * a child selects it and asks for its bounds to be brought on screen. After each attach, the
 * following layout scrolls the selected item to the left edge. Every scroll change is passed on to
 * an IOnScrollChangeListener along with the largest horizontal scroll offset.
 */
package com.galtevo;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class HorizontalWheelView extends HorizontalScrollView implements IWheelView {

    /**
     * Index of the selected item, or -1 for none; it is reset to 0 whenever a non-empty adapter is
     * set.
     */
    private int aCurrentItem = -1;
    private IOnScrollChangeListener aOnScrollChangeListener;
    private LinearLayout aContainer;
    private WheelViewAdapter aAdapter;

    /**
     * Reused for each bring-on-screen request so selection does not allocate a Rect.
     */
    private Rect aTmpRect;
    private ViewTreeObserver.OnScrollChangedListener aScrollListener;

    /**
     * Set on attach and cleared by the next onLayout, so repositioning happens once per attach.
     */
    private boolean aForcePosition;
    /**
     * Set by setViewAdapter and consumed in onMeasure, which defers the rebuild to the layout
     * pass.
     */
    private boolean aDirty;
    /**
     * False only while refresh adds and removes children, so those changes do not queue further
     * layout requests.
     */
    private boolean aAllowRequestLayout = true;

    public HorizontalWheelView(Context context) {
        this(context, null);
    }

    public HorizontalWheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalWheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs, defStyle, 0);
    }

    public HorizontalWheelView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context, attrs, defStyleAttr, defStyleRes);
    }

    private OnClickListener aOnItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The child index equals the adapter position because refresh keeps the view for item
            // i at child i.
            setCurrentItem(aContainer.indexOfChild(view), true);
        }
    };

    private void initialize(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        aTmpRect = new Rect();

        View container = aContainer = new LinearLayout(context);
        aContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(aContainer);

        final HorizontalWheelView wheel = this;
        // Child sizes are only known after a layout pass, so the scroll listener is registered on
        // the first one; this listener then removes itself so it runs once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                aScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        final int scrollX = getScrollX();
                        final int scrollY = getScrollY();
                        final int clientWidth = wheel.getWidth() - wheel.getPaddingLeft() - wheel.getPaddingRight();
                        final int scrollWidth = container.getWidth();
                        if (aOnScrollChangeListener != null) {
                            // The fourth argument is the largest scroll offset: with a 300 px
                            // wheel, 10 px padding on each side and an 800 px container, it is 800
                            // - 280 = 520; the vertical maximum is always 0.
                            aOnScrollChangeListener.onScrollChanged(wheel, scrollX, scrollY, scrollWidth - clientWidth, 0);
                        }
                    }
                };
                getViewTreeObserver().addOnScrollChangedListener(aScrollListener);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rebuilding before super.onMeasure lets the new children be measured in this same pass.
        if (aDirty) {
            aDirty = false;
            refresh();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void refresh() {
        aAllowRequestLayout = false;

        WheelViewAdapter adapter = aAdapter;
        // origin follows the live child count as views are inserted, so later indexes still
        // compare against the true count.
        int origin = aContainer.getChildCount();
        int target = adapter != null ? adapter.getItemsCount() : 0;
        for (int i = 0; i < target; i++) {
            final View view = i < origin ? aContainer.getChildAt(i) : null;
            final View item = adapter.getItem(i, view, aContainer);
            // The adapter either returns the passed view for reuse or a new one; only a different
            // view replaces child i.
            if (view != item) {
                if (view != null)
                    aContainer.removeViewAt(i);
                else
                    origin++;

                aContainer.addView(item, i);
                item.setOnClickListener(aOnItemClickListener);
            }
            // Selection is reapplied to every item, since reused or new views may carry a stale
            // state.
            item.setSelected(i == aCurrentItem);
        }
        // Leftover children past the adapter count are dropped, e.g. 5 children and 3 items remove
        // 2 views starting at index 3.
        if (origin > target) {
            aContainer.removeViews(target, origin - target);
        }

        aAllowRequestLayout = true;
    }

    @Override
    public void requestLayout() {
        // Calls made while refresh runs are dropped; onMeasure is already in progress then.
        if (aAllowRequestLayout) {
            super.requestLayout();
        }
    }

    @Override
    public void setVisibleItems(int count) {

    }

    @Override
    public void setCyclic(boolean cyclic) {

    }

    @Override
    public void addChangingListener(OnWheelChangedListener listener) {

    }

    @Override
    public void removeChangingListener(OnWheelChangedListener listener) {

    }

    @Override
    public void addClickingListener(OnWheelClickedListener listener) {

    }

    @Override
    public void removeClickingListener(OnWheelClickedListener listener) {

    }

    @Override
    public void setViewAdapter(WheelViewAdapter adapter) {
        if (aAdapter != adapter) {
            aAdapter = adapter;
            // A new adapter selects its first item, or nothing when it is null or empty.
            aCurrentItem = adapter != null && adapter.getItemsCount() > 0 ? 0 : -1;
            aDirty = true;
            requestLayout();
        }
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {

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

    public void setCurrentItem(int index, boolean smoothScroll) {
        // Out-of-range indexes, a repeat of the current index or a missing adapter leave the state
        // unchanged.
        if (index < 0 || aCurrentItem == index || aAdapter == null || index >= aAdapter.getItemsCount() ) {
            return;
        }

        if (aCurrentItem != -1 && aCurrentItem < aContainer.getChildCount()) {
            aContainer.getChildAt(aCurrentItem).setSelected(false);
        }

        aCurrentItem = index;

        // Before the first rebuild there may be no child yet; the index is still stored, and
        // refresh marks it selected later.
        if (index < aContainer.getChildCount()) {
            View childAt = aContainer.getChildAt(index);
            childAt.setSelected(true);

            aTmpRect.set(childAt.getLeft(), childAt.getTop(), childAt.getRight(), childAt.getBottom());
            // Asks the parent chain to scroll so the item's bounds become visible.
            aContainer.requestRectangleOnScreen(aTmpRect);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (aForcePosition) {
            aForcePosition = false;
            if (aCurrentItem >= 0) {
                // Subtracting the fading edge length places the item just past the faded strip
                // instead of under it.
                int horizontalFadingEdge = getHorizontalFadingEdgeLength();
                int left1 = aContainer.getChildAt(aCurrentItem).getLeft() - horizontalFadingEdge;
                scrollTo(left1, getScrollY());
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        aForcePosition = true;
        // The listener is null until the first global layout, which registers it itself.
        if (aScrollListener != null) {
            getViewTreeObserver().addOnScrollChangedListener(aScrollListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing it on detach stops callbacks to a window that no longer shows the view;
        // onAttachedToWindow adds it back.
        if (aScrollListener != null) {
            getViewTreeObserver().removeOnScrollChangedListener(aScrollListener);
        }
        super.onDetachedFromWindow();
    }
}
