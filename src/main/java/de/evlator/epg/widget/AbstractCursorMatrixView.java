/*
 * Shows the elements of a matrix cursor as child views and turns touch drags and flings into
 * viewport moves on that cursor. The cursor owns the viewport. computeScroll advances a fling,
 * moves the cursor, copies its position into the scroll offset and calls adjust to rebuild the
 * children. adjust keeps one child per visible item id plus a stack of spare views, with subclass
 * hooks before, during and after the pass. The cursor is attached only while the view is in a
 * window, and a running fling holds a stall through GlobalStallUpdateService.
 */
package de.evlator.epg.widget;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.collection.LongSparseArray;
import androidx.core.view.ViewCompat;

import de.evlator.epg.model.matrix.IMatrixCursor;
import de.evlator.ui.GlobalStallUpdateService;
import de.evlator.ui.IScroller;
import de.evlator.ui.ScrollerCompat;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.util.Array;
import de.evlator.util.LongSet;

/**
 * <i>Disclaimer:</i> Views of this class must follow the same cycle. A new
 * {@link MotionEvent} is only allowed after a view got a {@link MotionEvent#ACTION_UP} or
 * {@link MotionEvent#ACTION_CANCEL}
 */
public abstract class AbstractCursorMatrixView<V, T extends IMatrixCursor<V>> extends ViewGroup implements
        IMatrixCursor.CursorListener {

    /**
     * True while adjust runs; it blocks re-entry and turns requestLayout into a no-op for the
     * addView and removeView calls of the pass.
     */
    private boolean aBlockLayoutRequests;

    private T aCursor;

    /**
     * Blocks drag detection for the rest of the gesture; cleared on UP or CANCEL.
     */
    private boolean aTouchIgnoreCurrent;

    /**
     * Finger position at DOWN, then the last position already applied to the viewport during a
     * drag.
     */
    private PointF aTouchPoint = new PointF();

    protected boolean aTouchDrag;

    /**
     * Drags start only when the content exceeds the view in at least one direction.
     */
    private boolean aTouchDragEnabled;

    private int aTouchDragSlop;

    private LongSparseArray<View> aItemViews = new LongSparseArray<>();

    /**
     * Spare views; during a pass some may still be children until the removal loop at the end of
     * adjust.
     */
    private Array<View> aRecycleViews = new Array<>();

    private boolean aAttachedToWindow;

    /**
     * Ids met during one adjust pass, cleared when the pass ends.
     */
    private LongSet aTouchedItems = new LongSet();

    private IScroller aScroller = ScrollerCompat.createScroller(getContext(), true);

    private VelocityTracker aVelocityTracker;

    private int aVelocityMax;

    public AbstractCursorMatrixView(final Context aContext) {
        this(aContext, null);
    }

    public AbstractCursorMatrixView(final Context aContext, final AttributeSet aAttrs) {
        this(aContext, aAttrs, 0);
    }

    public AbstractCursorMatrixView(final Context aContext, final AttributeSet aAttrs, final int aDefStyle) {
        this(aContext, aAttrs, aDefStyle, 0);
    }

    public AbstractCursorMatrixView(final Context aContext, final AttributeSet aAttrs, final int aDefStyle, final int aDefStyleRes) {
        super(aContext, aAttrs, aDefStyle);

        // Touch
        final ViewConfiguration aViewConfiguration = ViewConfiguration.get(aContext);
        aTouchDragSlop = aViewConfiguration.getScaledTouchSlop();
        aVelocityMax = aViewConfiguration.getScaledMaximumFlingVelocity();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        adjust();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Lets setMatrixCursor attach a cursor set later only while the view is in a window.
        aAttachedToWindow = true;
        if (aCursor != null) aCursor.attach(getContext());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        aAttachedToWindow = false;
        // A running fling is stopped so its stall is released when the view leaves the window.
        if (!aScroller.isFinished()) {
            aScroller.forceFinished(true);
            onFlingStop();
        }
        aTouchDrag = false;
        if (aCursor != null) aCursor.detach();
    }

    protected void onFlingStart() {
        GlobalStallUpdateService.setStall(this, true);
    }

    protected void onFlingStop() {
        GlobalStallUpdateService.setStall(this, false);
    }

    public T getMatrixCursor() {
        return aCursor;
    }

    /**
     * The listener and attachment move to the new cursor. The old one is detached, and the new one
     * is attached only if the view is in a window. Passing the current cursor does nothing.
     */
    public void setMatrixCursor(final T aCursor) {
        if (this.aCursor != aCursor) {
            if (this.aCursor != null) {
                this.aCursor.removeCursorListener(this);
                this.aCursor.detach();
            }
            this.aCursor = aCursor;
            if (this.aCursor != null) {
                this.aCursor.addCursorListener(this);
                if (aAttachedToWindow) aCursor.attach(getContext());
            }
        }
    }

    @Override
    public void onCursorRefresh() {
        ViewCompat.postInvalidateOnAnimation(this);
        adjust();
    }

    @Override
    public void onCursorReset() {
        // A reset stops any fling at once, and onFlingStop releases the stall flag set for it.
        if (!aScroller.isFinished()) {
            aScroller.forceFinished(true);
            onFlingStop();
        }
        ViewCompat.postInvalidateOnAnimation(this);
    }

    @Override
    public void computeScroll() {
        final T aCursor = this.aCursor;
        if (aCursor != null) {
            if (aScroller.computeScrollOffset()) {
                final int aDistanceX = aScroller.getCurrDeltaX();
                final int aDistanceY = aScroller.getCurrDeltaY();
                if (aDistanceX != 0 || aDistanceY != 0) {
                    if (!aCursor.moveViewPortBy(aDistanceX, aDistanceY)) {
                        aScroller.forceFinished(true);
                        onFlingStop();
                    } else if (!aScroller.isFinished()) ViewCompat.postInvalidateOnAnimation(this);
                    else
                        onFlingStop();
                } else if (!aScroller.isFinished()) ViewCompat.postInvalidateOnAnimation(this);
                else
                    onFlingStop();
            }

            // Runs on every call with a cursor, fling or not, so the scroll offset always follows
            // the cursor's viewport.
            final int aX = aCursor.getPrimaryViewPortPosition();
            final int aY = aCursor.getSecondaryViewPortPosition();
            if (getScrollX() != aX || getScrollY() != aY) scrollTo(aX, aY);
        } else if (!aScroller.isFinished()) {
            aScroller.forceFinished(true);
            onFlingStop();
        }

        super.computeScroll();
        adjust();
    }

    @Override
    public void onViewPortChanged() {
        // Only the cursor this view listens to calls this, so aCursor is set here.
        aTouchDragEnabled = aCursor.getPrimaryContentSize() > getWidth() || aCursor.getSecondaryContentSize() > getHeight();
        ViewCompat.postInvalidateOnAnimation(this);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent aEvent) {
        // Intercepted events feed the tracker too, since after interception later events go to
        // onTouchEvent.
        if (aVelocityTracker == null) aVelocityTracker = VelocityTracker.obtain();
        aVelocityTracker.addMovement(aEvent);

        switch (aEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (aVelocityTracker != null) {
                    aVelocityTracker.recycle();
                    aVelocityTracker = null;
                }
                aTouchDrag = false;
                aTouchIgnoreCurrent = false;
                break;

            case MotionEvent.ACTION_DOWN:
                aTouchPoint.set(aEvent.getX(), aEvent.getY());
                // A DOWN during a fling stops the fling and takes the gesture from the children,
                // so the item under the finger gets no touch.
                if (!aScroller.isFinished()) {
                    aScroller.forceFinished(true);
                    onFlingStop();
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Past the touch slop the gesture becomes a drag. The view takes it, keeps
                // ancestors from intercepting, and resets the reference point so the slop distance
                // is not applied as a jump.
                if (!aTouchIgnoreCurrent && aTouchDragEnabled && GraphicUtils.distance(aTouchPoint, aEvent) >= aTouchDragSlop) {
                    aTouchDrag = true;
                    requestDisallowInterceptTouchEvent(true);
                    aTouchPoint.set(aEvent.getX(), aEvent.getY());
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(aEvent);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent aEvent) {
        if (aVelocityTracker == null) aVelocityTracker = VelocityTracker.obtain();
        aVelocityTracker.addMovement(aEvent);

        switch (aEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                aTouchPoint.set(aEvent.getX(), aEvent.getY());
                break;

            case MotionEvent.ACTION_MOVE:
                // If no drag was detected during interception, the same slop test runs here.
                if (!aTouchDrag) {
                    if (!aTouchIgnoreCurrent && aTouchDragEnabled && GraphicUtils.distance(aTouchPoint, aEvent) >= aTouchDragSlop) {
                        aTouchDrag = true;
                        aTouchPoint.set(aEvent.getX(), aEvent.getY());
                        requestDisallowInterceptTouchEvent(true);
                    }
                    break;
                }

                final T aCursor = this.aCursor;
                // Deltas run opposite to the finger, and fractions carry over. Point x 100 and
                // event x 90.7 give (int) 9.3 = 9, so the viewport moves 9 and the point becomes
                // 91, leaving 0.3 for the next move.
                final int aDistanceX = (int) (aTouchPoint.x - aEvent.getX());
                final int aDistanceY = (int) (aTouchPoint.y - aEvent.getY());
                if (aDistanceX != 0 || aDistanceY != 0) {
                    aTouchPoint.x -= aDistanceX;
                    aTouchPoint.y -= aDistanceY;
                    if (aCursor != null && aCursor.moveViewPortBy(aDistanceX, aDistanceY)) ViewCompat.postInvalidateOnAnimation(this);
                }
                break;

            default:
                break;

            case MotionEvent.ACTION_UP:
                if (aTouchDrag) {
                    // Pixels per second, capped at the system maximum fling velocity.
                    aVelocityTracker.computeCurrentVelocity(1000, aVelocityMax);
                    final int aVelocityX = (int) aVelocityTracker.getXVelocity();
                    final int aVelocityY = (int) aVelocityTracker.getYVelocity();
                    if (Math.abs(aVelocityX) > 0 || Math.abs(aVelocityY) > 0) {
                        final T aFlingCursor = this.aCursor;
                        if (aFlingCursor != null) {
                            // Velocity is negated to match drag direction. Positions range from 0
                            // to content size minus viewport size, clamped at 0; content 3000 with
                            // viewport 1000 allows 0 to 2000.
                            aScroller.fling(
                                    aFlingCursor.getPrimaryViewPortPosition(),
                                    aFlingCursor.getSecondaryViewPortPosition(),
                                    -aVelocityX,
                                    -aVelocityY,
                                    0, Math.max(0, aFlingCursor.getPrimaryContentSize() - aFlingCursor.getPrimaryViewPortSize()),
                                    0, Math.max(0, aFlingCursor.getSecondaryContentSize() - aFlingCursor.getSecondaryViewPortSize()));
                            onFlingStart();
                            ViewCompat.postInvalidateOnAnimation(this);
                        }
                    }
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                // Cleanup shared by UP and CANCEL; a fling started above keeps running through
                // computeScroll.
                if (aVelocityTracker != null) {
                    aVelocityTracker.recycle();
                    aVelocityTracker = null;
                }
                aTouchDrag = false;
                aTouchIgnoreCurrent = false;
                break;
        }
        return true;
    }

    /**
     * Stops a drag and blocks new ones until the gesture ends with UP or CANCEL.
     */
    protected void requestIgnoreCurrentTouch() {
        aTouchDrag = false;
        aTouchIgnoreCurrent = true;
    }

    /**
     * Called first in each pass with the live caches; without a cursor all shown views are already
     * in the spare stack.
     */
    protected abstract void preAdjust(LongSparseArray<View> aItemViews, Array<View> aRecycleViews);

    /**
     * Receives the view cached for the element's id, else the top spare, else null. Returns that
     * view rebound, or another view.
     */
    protected abstract View getView(View aView, IMatrixCursor.IMatrixElement<V> aElement);

    /**
     * Called after unused views have left the tree, with the final id-to-view map.
     */
    protected abstract void postAdjust(LongSparseArray<View> aItemViews);

    /**
     * Reconciles children with the cursor's iterator. Views whose ids no longer appear become
     * spares, and spares are detached but kept for reuse.
     */
    private void adjust() {
        if (aBlockLayoutRequests) return;
        aBlockLayoutRequests = true;
        try {
            final LongSparseArray<View> aItemViews = this.aItemViews;
            final Array<View> aRecycleViews = this.aRecycleViews;

            if (aCursor == null) {
                for (int aIndex = aItemViews.size() - 1; aIndex >= 0; --aIndex)
                    aRecycleViews.push(aItemViews.valueAt(aIndex));
                aItemViews.clear();
            }

            preAdjust(aItemViews, aRecycleViews);

            if (aCursor != null) {
                final LongSet aTouchedItems = this.aTouchedItems;

                final IMatrixCursor.IMatrixIterator<V> anIterator = aCursor.iterator();
                while (anIterator != null && anIterator.hasNext()) {
                    final IMatrixCursor.IMatrixElement<V> anElement = anIterator.next();
                    final long anId = anElement.getItemId();
                    int aIndex;
                    // The spare is only peeked, so it stays on the stack unless getView accepts
                    // it.
                    View aRecycleView = (aIndex = aItemViews.indexOfKey(anId)) < 0 ? (aRecycleViews.isEmpty()
                            ? null
                            : aRecycleViews.peek()) : aItemViews.valueAt(aIndex);

                    View aView = getView(aRecycleView, anElement);

                    // view does not fit, remove recycling from cache
                    if (aRecycleView != aView) {
                        // A rejected cached view becomes a spare; a rejected spare was never taken
                        // off the stack.
                        if (aRecycleView != null && aIndex >= 0) aRecycleViews.push(aRecycleView);
                        addView(aView, -1, generateDefaultLayoutParams());
                        if (aIndex >= 0) aItemViews.setValueAt(aIndex, aView);
                        // not previously cached, add to cache
                        else
                            aItemViews.put(anId, aView);
                    } else if (aIndex < 0) {
                        // view fits, but is new to cache
                        if (aView.getParent() == null) addView(aView, -1, aView.getLayoutParams());
                        // not previously cached, add to cache
                        aItemViews.put(anId, aView);
                        // A spare pushed earlier in this pass may still be a child, hence the
                        // parent check above. The accepted view was the peeked top, so pop removes
                        // exactly it.
                        aRecycleViews.pop();
                    }

                    aTouchedItems.add(anId);
                }

                // hide views previously cached which are not used anymore
                for (int aIndex = aItemViews.size() - 1; aIndex >= 0; --aIndex) {
                    // Cached ids the iterator did not return in this pass give their views to the
                    // spare stack.
                    if (!aTouchedItems.has(aItemViews.keyAt(aIndex))) {
                        aRecycleViews.push(aItemViews.valueAt(aIndex));
                        aItemViews.removeAt(aIndex);
                    }
                }
                aTouchedItems.clear();
            }

            // Spares leave the view tree but stay in the stack for later passes.
            for (int aIndex = aRecycleViews.size() - 1; aIndex >= 0; --aIndex) {
                final View aView = aRecycleViews.get(aIndex);
                if (aView.getParent() != null) removeView(aView);
            }

            postAdjust(aItemViews);

            // Without a cursor the spares are dropped after detaching, so no views are held.
            if (aCursor == null) aRecycleViews.clear();
        } finally {
            // Reset in finally so an exception in a subclass hook cannot leave layout requests
            // blocked.
            aBlockLayoutRequests = false;
        }
    }

    @Override
    public void requestLayout() {
        if (!aBlockLayoutRequests) super.requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

}
