/*
 * A ViewGroup with one child that scrolls its content by touch drag, fling and calls from code. It
 * also keeps other instances, its "buddies", at the same scroll position. Buddies come from three
 * layout attributes, looked up against the root view on first need, or from addScrollBuddy. Every
 * scroll path (buddyScrollBy, buddyScrollTo, and a fling through the scroller) reads one position
 * and range from the whole group and applies it to this view and each buddy. Touch handling steps
 * through aTouchLevel: press, then drag once past the touch slop, then fling or click on release,
 * while computeScroll drives scroller animations frame by frame and pulls an overscrolled group
 * back into range.
 */
package de.evlator.gong.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import de.evlator.gong.base.R;
import de.evlator.ui.IScroller;
import de.evlator.ui.ScrollerCompat;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.ui.util.IViewOrientationVisibility;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Log;

/**
 * ViewGroup, deren Inhalt zusammen mit weiteren ScrollBuddyLayouts synchron gescrollt und
 * gefliegt werden kann.
 */
public class ScrollBuddyLayout extends ViewGroup implements IViewOrientationVisibility {
    /**
     * One-element attribute array, so index 0 of the styled attributes read in the constructor is
     * fillViewport.
     */
    private static final int[] styleable_2 = new int[]{android.R.attr.fillViewport};
    /**
     * The scrollbuddies.
     */
    private final int[] aScrollBuddyIds = new int[3];
    /**
     * FillViewport
     */
    private boolean mFillViewport;
    /**
     * DontLimitChildren
     */
    private boolean aDontLimitChildren;

    /**
     * TouchScrollDrop ...
     */
    private boolean aTouchScrollDrop;

    /**
     * The scroller instance.
     */
    private IScroller aScrollerObj;

    /**
     * The last accepted velocity tracker.
     */
    VelocityTracker aVelocityTracker = VelocityTracker.obtain();

    /**
     * The orientation mode.
     */
    private int aOrientationVisibility = View.VISIBLE;

    /**
     * When this view is hidden though it is visible.
     */
    private boolean aOrientationVisibilityHidden;

    /**
     * The touch point.
     */
    private PointF aTouchPoint = new PointF();

    /**
     * The touch level.
     *
     * @see #onTouchEvent(MotionEvent)
     */
    private int aTouchLevel;

    /**
     * Deactivate all touch events.
     */
    private boolean aNoTouch;

    /**
     * Handler for clearing pressed state of a view.
     */
    private ClearPressed aClearPressed = new ClearPressed();

    /**
     * The current touch slop.
     */
    protected int aTouchSlop;

    /**
     * The default touch slop.
     */
    private int aNormalTouchSlop;

    /**
     * The paging touch slop.
     */
    private int aPagingTouchSlop;

    /**
     * The minimum scroll velocity.
     */
    protected final int aVelocityMin;

    /**
     * The scroll buddies.
     */
    private ScrollBuddyLayout[] aScrollBuddyViews;

    /**
     * Konstruktor.
     *
     * @param context the view context.
     */
    public ScrollBuddyLayout(final Context context) {
        this(context, null);
    }

    /**
     * Konstruktor.
     *
     * @param context the view context.
     * @param attrs   the attribute set.
     */
    public ScrollBuddyLayout(final Context context, final AttributeSet attrs) {
        // Falls back to the platform scrollViewStyle as default style, so fillViewport can also
        // come from the theme's scroll view style.
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    /**
     * Konstruktor.
     *
     * @param context  the view context.
     * @param attrs    the attribute set.
     * @param defStyle the style def.
     */
    public ScrollBuddyLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Marks the view as a scroll container, so the window may shrink it rather than pan when
        // the soft keyboard opens.
        setScrollContainer(true);

        // Reads only fillViewport; a missing attribute yields false.
        TypedArray a = context.obtainStyledAttributes(attrs, styleable_2, defStyle, 0);
        setFillViewport(a.getBoolean(0, false));

        a.recycle();

        if (attrs != null) {
            a = context.obtainStyledAttributes(attrs, R.styleable.ScrollBuddyView);

            // A missing buddy attribute yields -1, which doScrollBuddyLookup skips.
            aScrollBuddyIds[0] = a.getResourceId(R.styleable.ScrollBuddyView_scrollbuddy0, -1);
            aScrollBuddyIds[1] = a.getResourceId(R.styleable.ScrollBuddyView_scrollbuddy1, -1);
            aScrollBuddyIds[2] = a.getResourceId(R.styleable.ScrollBuddyView_scrollbuddy2, -1);

            a.recycle();
        }

        // Both slop values are kept so setUsePagingTouchSlop can switch between them; the normal
        // slop is active by default.
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        aNormalTouchSlop = configuration.getScaledTouchSlop();
        aPagingTouchSlop = configuration.getScaledPagingTouchSlop();
        aTouchSlop = aNormalTouchSlop;
        aVelocityMin = configuration.getScaledMinimumFlingVelocity();

        ViewUtil.parseAttributes(this, attrs, defStyle);
    }

    /**
     * Lets a subclass lift the one-child limit checked by every addView overload; it must be set
     * before a second child is added, or that call throws.
     */
    protected void setDontLimitChildren(final boolean aDontLimitChildren) {
        this.aDontLimitChildren = aDontLimitChildren;
    }

    /**
     * Returns the scroller object.
     *
     * @return the scroller object.
     */
    private IScroller getScroller() {
        // The scroller is created on first use. It is rebuilt when overscroll has since been
        // turned off but the cached one is an overscroller. The flag passed to createScroller is
        // whether the overscroll size is positive. The reverse change, turning overscroll on
        // later, keeps the existing scroller.
        if ((aScrollerObj != null) && (getOverscrollSize() == 0) && (aScrollerObj.isOverScroller())) {
            aScrollerObj = ScrollerCompat.createScroller(getContext(), false);
        }
        if (aScrollerObj == null) {
            aScrollerObj = ScrollerCompat.createScroller(getContext(), getOverscrollSize() > 0);
        }
        return aScrollerObj;
    }

    /**
     * Returns the overscroll size.
     *
     * @return the overscroll size.
     */
    private int getOverscrollSize() {
        return getOverscrollSize_Gingerbread();
    }

    /**
     * Returns the overscroll size for android gingerbread.
     *
     * @return the overscroll size.
     */
    private int getOverscrollSize_Gingerbread() {
        // Overscroll distance is 100 density-independent pixels, e.g. 200 px at density 2.0, and 0
        // when the mode is OVER_SCROLL_NEVER; callers also pass 0 on an axis whose scroll range is
        // zero.
        if (getOverScrollMode() == ViewCompat.OVER_SCROLL_NEVER) {
            return 0;
        }
        return (int) (getResources().getDisplayMetrics().density * 100);
    }

    /**
     * Returns the no-touch-mode.
     *
     * @return the no-touch-mode.
     */
    public boolean isNoTouchEnabled() {
        return aNoTouch;
    }

    /**
     * Defines the no-touch-mode.
     *
     * @param mode the new mode.
     */
    public void setNoTouchEnabled(final boolean mode) {
        // When true, both touch callbacks return false at once, so no press, drag, click or fling
        // starts; a gesture already under way keeps its aTouchLevel.
        aNoTouch = mode;
    }

    /**
     * Defines whether the paging touch slop is used instead of the normal touch slop.
     *
     * @param pagingMode true if you're changing the view in a paging way.
     */
    protected void setUsePagingTouchSlop(final boolean pagingMode) {
        // Switches the slop used both for drag detection and for click tolerance in onTouch; it
        // applies from the next move or release event.
        aTouchSlop = pagingMode ? aPagingTouchSlop : aNormalTouchSlop;
    }

    /**
     * All five addView overloads make the same check: with one child already present they throw
     * IllegalStateException unless setDontLimitChildren(true) was called. The scroll ranges are
     * taken from getChildAt(0) only.
     */
    @Override
    public void addView(final View child) {
        if ((!aDontLimitChildren) && (getChildCount() > 0)) {
            throw new IllegalStateException(this.getClass().getSimpleName() + " can host only one direct child");
        }
        super.addView(child);
    }

    @Override
    public void addView(final View child, final int index) {
        if ((!aDontLimitChildren) && (getChildCount() > 0)) {
            throw new IllegalStateException(this.getClass().getSimpleName() + " can host only one direct child");
        }
        super.addView(child, index);
    }

    @Override
    public void addView(final View child, final ViewGroup.LayoutParams params) {
        if ((!aDontLimitChildren) && (getChildCount() > 0)) {
            throw new IllegalStateException(this.getClass().getSimpleName() + " can host only one direct child");
        }
        super.addView(child, params);
    }

    @Override
    public void addView(final View child, final int width, final int height) {
        if ((!aDontLimitChildren) && (getChildCount() > 0)) {
            throw new IllegalStateException(this.getClass().getSimpleName() + " can host only one direct child");
        }
        super.addView(child, width, height);
    }

    @Override
    public void addView(final View child, final int index, final ViewGroup.LayoutParams params) {
        if ((!aDontLimitChildren) && (getChildCount() > 0)) {
            throw new IllegalStateException(this.getClass().getSimpleName() + " can host only one direct child");
        }
        super.addView(child, index, params);
    }

    /**
     * Empty hook for subclasses; onTouch calls it on cancel, on release, when a drag starts, and
     * when the long-press delay runs out through ClearPressed.
     */
    protected void clearPressed() {
        // clear pressed state etc.
    }

    /**
     * Hook for a tap in view-local coordinates; onTouch calls it on release when the finger stayed
     * within the slop of the press point, and ignores the return value.
     */
    protected boolean onClickAt(final PointF point) {
        return false;
    }

    /**
     * Hook called on ACTION_DOWN with view-local coordinates, after any running scroll of the
     * group has been stopped.
     */
    protected void onPressedAt(final PointF point) {
        // show pressed state etc.
    }

    /**
     * Defines whether this ScrollView will fill the viewport or not (i.e., if it will stretch its
     * content to fill the viewport it is in) if the contents is smaller than the viewport.
     *
     * @param fillViewport True to fill the viewport, false not to.
     */
    public void setFillViewport(final boolean fillViewport) {
        // Only a real change calls requestLayout, so repeated calls with the same value do
        // nothing.
        if (fillViewport != mFillViewport) {
            mFillViewport = fillViewport;
            requestLayout();
        }
    }

    /**
     * Lookup the buddies.
     */
    private void doScrollBuddyLookup() {
        // Runs only while the array is null. An id whose view was not yet in the hierarchy at that
        // first call leaves its slot empty for good, unless addScrollBuddy fills it. The array
        // length follows the id count.
        if (aScrollBuddyViews == null) {
            aScrollBuddyViews = new ScrollBuddyLayout[aScrollBuddyIds.length];

            final View rootView = getRootView();
            for (int i = 0; i < aScrollBuddyIds.length; i++) {
                if (aScrollBuddyIds[i] == -1) {
                    continue;
                }
                // Searched from the root view, so buddies may sit anywhere in the same view
                // hierarchy, not only among siblings.
                final View view = rootView.findViewById(aScrollBuddyIds[i]);
                if (view == null) {
                    continue;
                }
                if (view instanceof ScrollBuddyLayout) {
                    aScrollBuddyViews[i] = (ScrollBuddyLayout) view;
                } else {
                    // A view of the wrong type is logged and its id cleared to -1; its slot stays
                    // null.
                    Log.e(this, "scrollbuddy" + i + " is not instanceof " + this.getClass().getSimpleName());
                    aScrollBuddyIds[i] = -1;
                }
            }
        }
    }

    /**
     * Horizontal scroll distance: child width minus this view's width, never below 0. Example:
     * view 400 px and child 1000 px give 600. A child narrower than the view, or no child at all,
     * gives 0.
     */
    protected int getScrollMaxX() {
        // max x-scroll distance
        int z = -(Math.max(getWidth(), getMeasuredWidth()));
        if (getChildCount() > 0) {
            final View view = getChildAt(0);
            if (view.getWidth() > 0) {
                z += view.getWidth();
            } else {
                // A child not laid out yet has width 0, so its measured width is used instead. If
                // it was never measured, it is measured with spec 0 (UNSPECIFIED, size 0) so that
                // it reports its natural width.
                if (view.getMeasuredWidth() <= 0) {
                    view.measure(0, 0);
                }
                z += view.getMeasuredWidth();
            }
        }
        return Math.max(0, z);
    }

    /**
     * Vertical form of getScrollMaxX using heights; e.g. view 800 px and child 2000 px give 1200.
     */
    protected int getScrollMaxY() {
        // max y-scroll distance
        int z = -(Math.max(getHeight(), getMeasuredHeight()));
        if (getChildCount() > 0) {
            final View view = getChildAt(0);
            if (view.getHeight() > 0) {
                z += view.getHeight();
            } else {
                if (view.getMeasuredHeight() <= 0) {
                    view.measure(0, 0);
                }
                z += view.getMeasuredHeight();
            }
        }
        return Math.max(0, z);
    }

    /**
     * Group position: the largest scrollX while every value seen is non-negative, but once any
     * value is negative (overscrolled before the start) the smallest wins. Example: own 10 with
     * buddies 30 and 25 gives 30; own 10 with a buddy at -20 gives -20, and later buddies cannot
     * raise it.
     */
    protected int getBuddyScrollX() {
        // keep all buddies together
        // -> use the greatest scrollX amount
        doScrollBuddyLookup();
        int x = getScrollX();
        for (int i = 0; i < aScrollBuddyViews.length; i++) {
            if (aScrollBuddyViews[i] == null) {
                continue;
            }
            final int tempX = aScrollBuddyViews[i].getScrollX();
            if ((tempX >= 0) && (x >= 0)) {
                x = Math.max(x, tempX);
            } else {
                x = Math.min(x, tempX);
            }
        }
        return x;
    }

    /**
     * Same rule on scrollY, so one view overscrolled above the top pulls the whole group's
     * position negative.
     */
    protected int getBuddyScrollY() {
        // same to y
        doScrollBuddyLookup();
        int y = getScrollY();
        for (int i = 0; i < aScrollBuddyViews.length; i++) {
            if (aScrollBuddyViews[i] == null) {
                continue;
            }
            final int tempY = aScrollBuddyViews[i].getScrollY();
            if ((tempY >= 0) && (y >= 0)) {
                y = Math.max(y, tempY);
            } else {
                y = Math.min(y, tempY);
            }
        }
        return y;
    }

    /**
     * The group range is the widest single range, so a buddy with longer content lets every view
     * in the group scroll that far.
     */
    protected int getBuddyScrollMaxX() {
        // same to maxX
        doScrollBuddyLookup();
        int x = getScrollMaxX();
        for (int i = 0; i < aScrollBuddyViews.length; i++) {
            if (aScrollBuddyViews[i] == null) {
                continue;
            }
            x = Math.max(x, aScrollBuddyViews[i].getScrollMaxX());
        }
        return x;
    }

    /**
     * Vertical form: the largest getScrollMaxY among this view and its buddies.
     */
    protected int getBuddyScrollMaxY() {
        // same to maxY
        doScrollBuddyLookup();
        int y = getScrollMaxY();
        for (int i = 0; i < aScrollBuddyViews.length; i++) {
            if (aScrollBuddyViews[i] == null) {
                continue;
            }
            y = Math.max(y, aScrollBuddyViews[i].getScrollMaxY());
        }
        return y;
    }

    /**
     * Moves the whole group by x, y pixels. Start position and ranges are computed once and passed
     * to every view, so all end on the same position even if they had drifted apart. Example:
     * group position 100, delta 20 and range 600 give 120 for each view.
     */
    public void buddyScrollBy(final int x, final int y) {
        // scroll by to all buddies
        doScrollBuddyLookup();
        final int scrollX = getBuddyScrollX();
        final int scrollY = getBuddyScrollY();
        final int scrollMaxX = getBuddyScrollMaxX();
        final int scrollMaxY = getBuddyScrollMaxY();
        final int overscrollSize = getOverscrollSize();
        // View.overScrollBy clamps start plus delta to -overscroll..range+overscroll and passes
        // the result to onOverScrolled, which does the actual scrollTo; overscroll is allowed only
        // on an axis with a positive range.
        overScrollBy(x, y, scrollX, scrollY, scrollMaxX, scrollMaxY,
                scrollMaxX > 0 ? overscrollSize : 0,
                scrollMaxY > 0 ? overscrollSize : 0, true);
        for (int i = 0; i < aScrollBuddyViews.length; i++) {
            final ScrollBuddyLayout view = aScrollBuddyViews[i];
            if (view == null) {
                continue;
            }
            view.overScrollBy(x, y, scrollX, scrollY, scrollMaxX, scrollMaxY,
                    scrollMaxX > 0 ? overscrollSize : 0,
                    scrollMaxY > 0 ? overscrollSize : 0, true);
        }
    }

    /**
     * Passes straight to View.scrollTo without clamping, so positions outside the range are
     * possible; computeScroll clamps this view's own position again once the group is idle.
     */
    @Override
    public void scrollTo(final int x, final int y) {
        super.scrollTo(x, y);
    }

    /**
     * Sets an absolute position on this view and every buddy, with no clamping or animation; each
     * view is redrawn only if its position actually changed.
     */
    public void buddyScrollTo(final int x, final int y) {
        // jump to a position
        doScrollBuddyLookup();
        final int prevScrollX = getScrollX();
        final int prevScrollY = getScrollY();
        scrollTo(x, y);
        if ((prevScrollX != getScrollX()) || (prevScrollY != getScrollY())) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
        for (int i = 0; i < aScrollBuddyViews.length; i++) {
            final ScrollBuddyLayout view = aScrollBuddyViews[i];
            if (view == null) {
                continue;
            }
            final int prevViewScrollX = view.getScrollX();
            final int prevViewScrollY = view.getScrollY();
            view.scrollTo(x, y);
            if ((prevViewScrollX != view.getScrollX()) || (prevViewScrollY != view.getScrollY())) {
                ViewCompat.postInvalidateOnAnimation(view);
            }
        }
    }

    /**
     * Animated move: this view's scroller starts at the group position and runs by the difference
     * to the target, e.g. from 100 to 400 gives startScroll(100, …, 300, …). computeScroll then
     * feeds the scroller's deltas into buddyScrollBy, so the buddies follow. Nothing happens when
     * the group is already at the target.
     */
    public void buddyJumpScrollTo(final int x, final int y) {
        // fly/scroll to a position
        final int scrollX = getBuddyScrollX();
        final int scrollY = getBuddyScrollY();
        if ((scrollX != x) || (scrollY != y)) {
            getScroller().startScroll(scrollX, scrollY, x - scrollX, y - scrollY);
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Once onTouch reports dragging, returning true takes the rest of the gesture away from the
     * child, which then receives ACTION_CANCEL; before that, events still reach the child while
     * this view tracks them.
     */
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        if (aNoTouch) {
            return false;
        }
        if (onTouch(event)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Claims every event unless touch is disabled, so the view keeps getting the gesture before a
     * drag starts; super.onTouchEvent sees only events that did not leave the view dragging.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (aNoTouch) {
            return false;
        }
        if (!onTouch(event)) {
            super.onTouchEvent(event);
        }
        return true;
    }

    /**
     * State machine shared by both touch callbacks, with aTouchLevel 0 idle, 1 pressed and 2
     * dragging; it returns true while dragging. The velocity tracker is recycled at the end of
     * each gesture and obtained again here at the next event.
     */
    private boolean onTouch(final MotionEvent event) {
        if (aVelocityTracker == null) {
            aVelocityTracker = VelocityTracker.obtain();
        }
        aVelocityTracker.addMovement(event);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            // Ends the gesture without fling or click: drops the tracker, clears pressed feedback
            // and returns to idle.
            case MotionEvent.ACTION_CANCEL:
                // child takes the touch event
                if (aVelocityTracker != null) {
                    aVelocityTracker.recycle();
                    aVelocityTracker = null;
                }
                removeCallbacks(aClearPressed);
                clearPressed();
                aTouchLevel = 0;
                break;

            // Stopping the group's running fling first lets a touch halt moving content. The press
            // point is kept in raw screen coordinates, which the move and release steps compare
            // against.
            case MotionEvent.ACTION_DOWN: {
                // pressed
                stopScroll();
                aTouchPoint.set(event.getRawX(), event.getRawY());
                aTouchLevel = 1;
                onPressedAt(new PointF(event.getX(), event.getY()));
                // Pressed feedback ends by itself after the long-press timeout if the finger stays
                // down without dragging or lifting.
                postDelayed(aClearPressed, ViewConfiguration.getLongPressTimeout());
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // A drag starts only from the pressed state and only along axes the group can
                // scroll. With both axes scrollable the straight-line distance is used; with one
                // axis, only the distance along it; with no range the gesture never becomes a
                // drag. Example with slop 16 and only a vertical range: 20 px sideways and 10 px
                // down stays a press.
                if ((!aTouchScrollDrop) && (aTouchLevel == 1)) {
                    // drag?
                    final int maxX = getBuddyScrollMaxX();
                    final int maxY = getBuddyScrollMaxY();
                    if ((maxX > 0) && (maxY > 0)) {
                        if (GraphicUtils.distanceRaw(aTouchPoint, event) >= aTouchSlop) {
                            aTouchLevel = 2;
                            removeCallbacks(aClearPressed);
                            clearPressed();
                            // Stops ancestors from intercepting the rest of this gesture.
                            requestDisallowInterceptTouchEvent(true);
                        }
                    } else if (maxX > 0) {
                        if (GraphicUtils.distanceRawX(aTouchPoint, event) >= aTouchSlop) {
                            aTouchLevel = 2;
                            removeCallbacks(aClearPressed);
                            clearPressed();
                            requestDisallowInterceptTouchEvent(true);
                        }
                    } else if (maxY > 0) {
                        if (GraphicUtils.distanceRawY(aTouchPoint, event) >= aTouchSlop) {
                            aTouchLevel = 2;
                            removeCallbacks(aClearPressed);
                            clearPressed();
                            requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    // Moving the anchor to the current point makes the first scroll step zero,
                    // instead of jumping by the slop distance.
                    if (aTouchLevel == 2) {
                        aTouchPoint.set(event.getRawX(), event.getRawY());
                    }
                }
                aTouchScrollDrop = false;

                // The delta is negated so content follows the finger: moving 15 px right scrolls
                // by -15. The anchor moves with each event, so each move scrolls only by the
                // change since the last one.
                if (aTouchLevel == 2) {
                    // scroll
                    buddyScrollBy(-((int) (event.getRawX() - aTouchPoint.x)), -((int) (event.getRawY() - aTouchPoint.y)));
                    aTouchPoint.set(event.getRawX(), event.getRawY());
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (aTouchLevel == 2) {
                    // fling
                    final ViewConfiguration configuration = ViewConfiguration.get(getContext());
                    // Velocity units are 500 × density, e.g. 1000 at density 2.0, which is pixels
                    // per second; results are capped at the platform's maximum fling velocity.
                    aVelocityTracker.computeCurrentVelocity((int) (500 * getResources().getDisplayMetrics().density), configuration.getScaledMaximumFlingVelocity());
                    final float velocityX = aVelocityTracker.getXVelocity();
                    final float velocityY = aVelocityTracker.getYVelocity();
                    // do not fling when the sum of both velocities is too small
                    float x, y;
                    // The threshold tests the absolute value of vx + vy, not each axis on its own.
                    // Example with a minimum of 50: vx 300 and vy -290 sum to 10, so both
                    // velocities become 0.
                    if (Math.abs(velocityX + velocityY) >= configuration.getScaledMinimumFlingVelocity()) {
                        x = velocityX;
                        y = velocityY;
                    } else {
                        x = y = 0;
                    }

                    final int maxX = getBuddyScrollMaxX();
                    final int maxY = getBuddyScrollMaxY();
                    final int overscrollSize = getOverscrollSize();
                    // The fling starts from the group position, with velocities negated like drag
                    // deltas and bounded to 0..range, plus overscroll on axes that scroll;
                    // computeScroll then moves the whole group.
                    getScroller().fling(getBuddyScrollX(), getBuddyScrollY(), Math.round(-x), Math.round(-y), 0, maxX, 0, maxY,
                            maxX > 0 ? overscrollSize : 0,
                            maxY > 0 ? overscrollSize : 0);
                    ViewCompat.postInvalidateOnAnimation(this);
                } else if (aTouchLevel == 1) {
                    // click
                    if (GraphicUtils.spacing(aTouchPoint.x, aTouchPoint.y, event.getRawX(), event.getRawY()) <= aTouchSlop) {
                        // A release counts as a click only within the slop of the press point,
                        // measured in raw coordinates.
                        onClickAt(new PointF(event.getX(), event.getY()));
                    }
                }
                // This cleanup runs for every release, whether a drag happened or not.
                if (aVelocityTracker != null) {
                    aVelocityTracker.recycle();
                    aVelocityTracker = null;
                }
                removeCallbacks(aClearPressed);
                clearPressed();
                aTouchLevel = 0;
                break;
            }

        }

        return (aTouchLevel >= 2);
    }

    /**
     * Scrollbar range is the group range plus this view's width, so scrollbars match the longest
     * member of the group.
     */
    @Override
    protected int computeHorizontalScrollRange() {
        return getBuddyScrollMaxX() + getWidth();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return getBuddyScrollMaxY() + getHeight();
    }

    /**
     * Applies the target from overScrollBy directly, and asks for a redraw only when the position
     * actually changed.
     */
    @Override
    protected void onOverScrolled(final int scrollX, final int scrollY, final boolean clampedX, final boolean clampedY) {
        final int x = getScrollX();
        final int y = getScrollY();
        scrollTo(scrollX, scrollY);
        if ((x != getScrollX()) || (y != getScrollY())) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Stops this view's scroller and every buddy's scroller where they are, so a touch on any
     * member halts the whole group's fling.
     */
    protected void stopScroll() {
        if (aScrollerObj != null) {
            aScrollerObj.forceFinished(true);
        }
        doScrollBuddyLookup();
        for (int i = 0; i < aScrollBuddyViews.length; i++) {
            final ScrollBuddyLayout view = aScrollBuddyViews[i];
            if (view == null) {
                continue;
            }
            if (view.aScrollerObj != null) {
                view.aScrollerObj.forceFinished(true);
            }
        }
    }

    /**
     * True while this view is touched or its scroller runs; otherwise true while any buddy is
     * touched or its scroller runs. It returns false only when the whole group is idle.
     */
    protected boolean isScrolling() {
        if (aTouchLevel == 0) {
            if ((aScrollerObj == null) || (aScrollerObj.isFinished())) {
                doScrollBuddyLookup();
                for (int i = 0; i < aScrollBuddyViews.length; i++) {
                    final ScrollBuddyLayout view = aScrollBuddyViews[i];
                    if (view == null) {
                        continue;
                    }
                    if ((view.aTouchLevel == 0) && ((view.aScrollerObj == null) || (view.aScrollerObj.isFinished()))) {
                        continue;
                    }
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * True only after the slop was crossed in the current gesture, until release or cancel.
     */
    protected boolean isDragging() {
        return (aTouchLevel == 2);
    }

    /**
     * A fling means a running animation with nobody touching. The result is false as soon as this
     * view is touched and true if its scroller runs. Otherwise buddies are checked in slot order:
     * a touched buddy gives false and a running buddy scroller gives true, whichever comes first.
     */
    protected boolean isFlinging() {
        if (aTouchLevel != 0) {
            return false;
        }
        if ((aScrollerObj == null) || (aScrollerObj.isFinished())) {
            doScrollBuddyLookup();
            for (int i = 0; i < aScrollBuddyViews.length; i++) {
                final ScrollBuddyLayout view = aScrollBuddyViews[i];
                if (view == null) {
                    continue;
                }
                if (view.aTouchLevel != 0) {
                    return false;
                }
                if ((view.aScrollerObj == null) || (view.aScrollerObj.isFinished())) {
                    continue;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * While untouched and a scroller animation runs, returns where it will end; otherwise the
     * current scrollY.
     */
    protected int getFinalScrollY() {
        if ((aTouchLevel == 0) && (aScrollerObj != null) && (!aScrollerObj.isFinished())) {
            return aScrollerObj.getFinalY();
        }
        return getScrollY();
    }

    /**
     * Called for each frame. While the scroller animates, its deltas move the group and the next
     * frame is requested. Otherwise, if the group is busy, no scroller exists, or the scroller is
     * not overscrolled, the view only clamps its own position, and only when it has a size and the
     * group is idle.
     */
    @Override
    public void computeScroll() {
        // drag and fling
        if ((aScrollerObj != null) && (aScrollerObj.computeScrollOffset())) {
            buddyScrollBy(aScrollerObj.getCurrDeltaX(), aScrollerObj.getCurrDeltaY());
            ViewCompat.postInvalidateOnAnimation(this);
        } else if ((isScrolling()) || (aScrollerObj == null) || (!aScrollerObj.isOverScrolled())) {
            // Only this view's position is clamped here, e.g. scrollX 650 with range 600 becomes
            // 600, and -30 becomes 0.
            if ((getWidth() > 0) && (getHeight() > 0)) {
                if (!isScrolling()) {
                    final int x = Math.max(0, Math.min(getScrollMaxX(), getScrollX()));
                    final int y = Math.max(0, Math.min(getScrollMaxY(), getScrollY()));
                    scrollTo(x, y);
                }
            }
        } else {
            // Remaining case: the group is idle and the finished scroller is overscrolled. A short
            // animation from the group position back into range pulls all views back; e.g.
            // position -40 with range 600 gives startScroll(-40, …, 40, …) toward 0.
            final int sx = getBuddyScrollX();
            final int ex = Math.max(0, Math.min(getBuddyScrollMaxX(), sx));
            final int sy = getBuddyScrollY();
            final int ey = Math.max(0, Math.min(getBuddyScrollMaxY(), sy));
            aScrollerObj.startScroll(sx, sy, ex - sx, ey - sy);
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // do nothing
    }

    /**
     * Forces the view hidden even in its matching orientation; a change re-applies visibility for
     * the current orientation.
     */
    public void setOrientationVisibilityHidden(final boolean hidden) {
        if (aOrientationVisibilityHidden != hidden) {
            aOrientationVisibilityHidden = hidden;
            refreshOrientationVisibility(getResources().getConfiguration().orientation);
        }
    }

    /**
     * Re-applies orientation-based visibility after a configuration change such as rotation.
     */
    @Override
    protected void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshOrientationVisibility(newConfig.orientation);
    }

    @Override
    public int getOrientationVisibility() {
        return aOrientationVisibility;
    }

    /**
     * Accepts View.VISIBLE, meaning shown in every orientation, and the two Configuration
     * orientation constants, meaning shown only in that orientation and while not hidden.
     * Visibility is applied at once; any other value is ignored and leaves the state unchanged.
     */
    @Override
    public void setOrientationVisibility(final int value) {
        if (aOrientationVisibility == value) {
            return;
        }
        switch (value) {
            case View.VISIBLE:
                setVisibility(View.VISIBLE);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
            case Configuration.ORIENTATION_PORTRAIT:
                if ((getResources().getConfiguration().orientation == value) && (!aOrientationVisibilityHidden)) {
                    setVisibility(View.VISIBLE);
                } else {
                    setVisibility(View.GONE);
                }
                break;
            default:
                return;
        }
        aOrientationVisibility = value;
    }

    /**
     * In VISIBLE mode, orientation changes and the hidden flag leave visibility alone. Otherwise
     * the view is shown only when the given orientation matches the mode and it is not hidden; in
     * every other case it is GONE.
     */
    private void refreshOrientationVisibility(final int orientation) {
        if (aOrientationVisibility == View.VISIBLE) {
            // ignore
            return;
        }
        if ((aOrientationVisibility == orientation) && (!aOrientationVisibilityHidden)) {
            setVisibility(View.VISIBLE);
            return;
        }
        setVisibility(View.GONE);
    }

    /**
     * Registers a buddy at runtime and ignores self, views of another type, and duplicates. Only
     * this view's list changes; the buddy's own list is not updated, so scrolling started on the
     * buddy does not move this view.
     */
    public void addScrollBuddy(final View buddy) {
        if ((buddy == this) || (!(buddy instanceof ScrollBuddyLayout))) {
            return;
        }
        doScrollBuddyLookup();
        // is buddy already registered?
        for (final ScrollBuddyLayout test : aScrollBuddyViews) {
            if (test == buddy) {
                return;
            }
        }
        // A free slot is reused before the array grows. If that slot is index 0, the group first
        // jumps to the new buddy's group position, before the buddy is stored, so the existing
        // views line up with it.
        for (int i = 0; i < aScrollBuddyViews.length; i++) {
            if (aScrollBuddyViews[i] == null) {
                if (i == 0) {
                    // first -> move initial position
                    final ScrollBuddyLayout layout = (ScrollBuddyLayout) buddy;
                    buddyScrollTo(layout.getBuddyScrollX(), layout.getBuddyScrollY());
                }
                aScrollBuddyViews[i] = (ScrollBuddyLayout) buddy;
                return;
            }
        }
        // make place
        final ScrollBuddyLayout[] views = new ScrollBuddyLayout[aScrollBuddyViews.length + 1];
        // Every slot is taken, so the array grows by one; the list can then hold more buddies than
        // the three attribute slots.
        System.arraycopy(aScrollBuddyViews, 0, views, 0, aScrollBuddyViews.length);
        views[aScrollBuddyViews.length] = (ScrollBuddyLayout) buddy;
        aScrollBuddyViews = views;
    }

    /**
     * Clears the buddy's slot without shrinking the array, leaving it free for the next
     * addScrollBuddy. Calls made before any lookup, or for views not in the list, do nothing.
     */
    public void removeScrollBuddy(final View buddy) {
        if ((buddy == this) || (!(buddy instanceof ScrollBuddyLayout))) {
            return;
        }
        if (aScrollBuddyViews == null) {
            return;
        }
        for (int i = 0; i < aScrollBuddyViews.length; i++) {
            if (aScrollBuddyViews[i] == buddy) {
                aScrollBuddyViews[i] = null;
                return;
            }
        }
    }

    /**
     * Posted on press with the long-press delay and removed on release, cancel and drag start, so
     * it fires only while the finger rests in place.
     */
    private class ClearPressed implements Runnable {
        @Override
        public void run() {
            clearPressed();
        }
    }

}
