/*
 * Provides a FrameLayout that slides its children off one edge by scrolling its own content, and
 * can be dragged, flung or toggled by code. The scroll offset encodes the state: 0 is open, and
 * the full width or height, signed by the clamp edge, is closed. Touch handling goes from
 * onInterceptTouchEvent, which waits for a drag past the touch slop, to onTouchEvent, which moves
 * the content and on release picks open or closed. openDrawer and closeDrawer start a Scroller
 * animation that computeScroll plays frame by frame and then snaps to a full end position.
 * Open-state changes reach a listener, which can be a public method on the context named in XML.
 */
package de.evlator.gong.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

import androidx.core.view.ViewCompat;

import de.evlator.gong.base.R;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Uses the scroll offset of the view as the drawer position instead of moving the children, so
 * layout stays unchanged while the content slides.
 */
public class DrawerView extends FrameLayout {

    /**
     * Default animation length in milliseconds for a full open or close, also used to derive the
     * fling velocity cap.
     */
    private static final int SCROLL_DURATION = 500;

    /**
     * Edge the drawer hides towards. LEFT closes at scrollX = width, RIGHT at -width, TOP at
     * scrollY = height and BOTTOM at -height.
     */
    private Clamp aClamp;
    /**
     * When false, touches only get swallowed while an animation runs over a child, and the drawer
     * moves only through the public open, close and toggle calls.
     */
    private boolean aDragable;
    /**
     * Last reported state, changed only through updateDrawerOpenState so the listener sees each
     * change once.
     */
    private boolean aIsDrawerOpen;

    private Scroller aScroller;
    /**
     * Set either from the XML method name in the constructor or by the setter, which replaces it.
     */
    private OnDrawerStateChangedListener aListener;

    // Fylling and Touch
    private int aTouchSlop;
    /**
     * Speed along the clamp axis from which a release counts as a fling rather than a positional
     * drop.
     */
    private int aMinimumFlingVelocity;
    private int aMaximumFlingVelocity;

    // state
    private VelocityTracker aVelocityTracker;
    /**
     * True after a down inside a child while we wait to see whether the move passes the touch
     * slop.
     */
    private boolean aTouchIntest;
    /**
     * True once this view owns the gesture, and from then on onTouchEvent moves the content.
     */
    private boolean aDragging;
    /**
     * Holds raw screen coordinates while checking the slop, then view-local coordinates of the
     * last event once dragging begins.
     */
    private PointF aTouchPos = new PointF();

    public DrawerView(Context theContext) {
        this(theContext, null);
    }

    public DrawerView(Context theContext, AttributeSet theAttributes) {
        this(theContext, theAttributes, 0);
    }

    public DrawerView(Context theContext, AttributeSet theAttributes, int theDefaultStyle) {
        super(theContext, theAttributes, theDefaultStyle);

        // Reads clamp, dragability, initial visibility and the listener method name from the
        // DrawerView styleable, with defaults LEFT, not dragable and shown.
        final TypedArray aTypedArray = theContext.getTheme().obtainStyledAttributes(theAttributes, R.styleable.DrawerView, theDefaultStyle, 0);
        // The integer attribute is used as an ordinal, so its values must follow the Clamp
        // declaration order LEFT, TOP, RIGHT, BOTTOM.
        aClamp = Clamp.values()[aTypedArray.getInt(R.styleable.DrawerView_clamp, Clamp.LEFT.ordinal())];
        aDragable = aTypedArray.getBoolean(R.styleable.DrawerView_dragable, false);

        aIsDrawerOpen = !aTypedArray.getBoolean(R.styleable.DrawerView_initialHidden, false);

        // Read before recycle, because the TypedArray must not be used afterwards.
        final String aMethodName = aTypedArray.getString(R.styleable.DrawerView_onDrawerStateChanged);

        aTypedArray.recycle();


        final ViewConfiguration aConfig = ViewConfiguration.get(theContext);
        aScroller = new Scroller(theContext);

        // fylling support
        aTouchSlop = aConfig.getScaledTouchSlop();
        // For the cap below, density 2 gives min(500 * 2, system max), so usually 1000.
        aMinimumFlingVelocity = aConfig.getScaledMinimumFlingVelocity();
        // limit the maximum fling velocity to something normal (with device independence)
        aMaximumFlingVelocity = Math.min((int) (SCROLL_DURATION * getResources().getDisplayMetrics().density), aConfig.getScaledMaximumFlingVelocity());

        // if we need to close the drawer, do this right here
        if (!aIsDrawerOpen) {
            // Size is unknown at construction, so a one-pixel offset only marks the closed
            // direction, and snapDrawerPosition in onLayout widens it to the full width or height.
            switch (aClamp) {
                case LEFT:
                    scrollTo(1, 0);
                    break;
                case RIGHT:
                    scrollTo(-1, 0);
                    break;
                case TOP:
                    scrollTo(0, 1);
                    break;
                case BOTTOM:
                    scrollTo(0, -1);
                    break;
            }

        }

        if (aMethodName != null) {
            // Resolves the named method lazily on the first state change and caches it in aMethod.
            // getMethod finds only public methods taking (DrawerView, boolean).
            aListener = new OnDrawerStateChangedListener() {
                Method aMethod;

                @Override
                public void onDrawerStateChanged(DrawerView theDrawerView, boolean theIsOpen) {
                    if (aMethod == null) {
                        try {
                            aMethod = getContext().getClass().getMethod(aMethodName, DrawerView.class, boolean.class);
                        } catch (NoSuchMethodException theE) {
                            // Adds the resource entry name of this view's id to the error message
                            // when an id is set, and leaves it out otherwise.
                            final int aId = getId();
                            String id = (aId == View.NO_ID) ? "" : (" with id '" + getContext().getResources().getResourceEntryName(aId) + "'");
                            throw new IllegalStateException("Could not find a method " +
                                    aMethodName + "(View) in the activity "
                                    + getContext().getClass() + " for onChanged handler"
                                    + " on view " + DrawerView.this.getClass() + id, theE);
                        }
                    }

                    try {
                        // Failures of reflection are rethrown unchecked, so a bad handler surfaces
                        // as an IllegalStateException on the state change.
                        aMethod.invoke(getContext(), theDrawerView, theIsOpen);
                    } catch (IllegalAccessException theE) {
                        throw new IllegalStateException("Could not execute non public method of the activity", theE);
                    } catch (InvocationTargetException theE) {
                        throw new IllegalStateException("Could not execute  method of the activity", theE);
                    }
                }
            };
        }

        // Set after the listener so that setAnimationDuration can later change it per instance.
        aAnimationDuration = SCROLL_DURATION;
    }

    /**
     * A layout pass can change the size, so an offset left from the old size or the one-pixel
     * closed marker is pushed to the current full extent here.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // when layouting we want to make sure that the drawer is either
        // completely open or completely closed.
        snapDrawerPosition();
    }

    /**
     * Check if given coordinates are within the bounds of our children, they we want to steal
     * the gesture for us
     *
     * @param theX the x position of the first touch event
     * @param theY the y position of the first touch event
     * @return true if we want to handle this event
     */
    private boolean hitsChildren(final int theX, final int theY) {
        // Tests against the children's layout bounds, which do not include the scroll offset, so
        // callers pass the event position shifted by getScrollX and getScrollY. Children that are
        // GONE are ignored.
        final int aCount = getChildCount();
        for (int i = 0; i < aCount; i++) {
            View aChild = getChildAt(i);
            if (aChild.getVisibility() != GONE && aChild.getLeft() <= theX && aChild.getRight() > theX && aChild.getTop() <= theY && aChild.getBottom() > theY)
                return true;
        }

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (aDragable) {
            // some "normal", fylling friendly touch event fylling
            switch (event.getActionMasked()) {
                // Only touches that land on a child start tracking, so taps on empty parts of the
                // frame pass through untouched.
                case MotionEvent.ACTION_DOWN:
                    if (hitsChildren((int) event.getX() - getScrollX(), (int) event.getY() - getScrollY())) {
                        // we are at least interested :) also initialize velocity tracker that we will be needing
                        if (aVelocityTracker == null)
                            aVelocityTracker = VelocityTracker.obtain();
                        aVelocityTracker.addMovement(event);

                        // A down during an animation stops it and takes the gesture at once,
                        // letting the user catch a moving drawer without first passing the slop.
                        if (!aScroller.isFinished()) {
                            aScroller.forceFinished(true);
                            aTouchPos.set(event.getX(), event.getY());
                            aDragging = true;
                            return true;
                        }

                        // lock onto the event and determine if the user is draggin us or not
                        aTouchPos.set(event.getRawX(), event.getRawY());
                        aTouchIntest = true;
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves after a down outside the children are ignored, because aTouchIntest
                    // stays false for them.
                    if (aTouchIntest) {
                        // keep velocity tracing
                        aVelocityTracker.addMovement(event);

                        // Only distance along the clamp axis counts, so a vertical scroll inside a
                        // LEFT or RIGHT drawer stays with the child.
                        switch (aClamp) {
                            case LEFT:
                            case RIGHT:
                                if (GraphicUtils.distanceRawX(aTouchPos, event) > aTouchSlop) {
                                    // Switches aTouchPos from raw to local coordinates, because
                                    // onTouchEvent computes its deltas from getX and getY.
                                    aTouchPos.set(event.getX(), event.getY());
                                    aDragging = true;
                                    return true;
                                }

                                break;
                            case TOP:
                            case BOTTOM:
                                if (GraphicUtils.distanceRawY(aTouchPos, event) > aTouchSlop) {
                                    aTouchPos.set(event.getX(), event.getY());
                                    aDragging = true;
                                    return true;
                                }

                                break;
                        }

                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Resets the gesture state so that the next down starts clean, whether or not
                    // a drag happened.
                    if (aVelocityTracker != null) {
                        aVelocityTracker.recycle();
                        aVelocityTracker = null;
                    }
                    aTouchIntest = false;
                    aDragging = false;
                    break;
            }
        } else if (!aScroller.isFinished() && hitsChildren((int) event.getX() - getScrollX(), (int) event.getY() - getScrollY())) {
            // Without dragging, touches on children are swallowed while an animation runs, so
            // content in motion gets no clicks.
            return true;
        }

        // default handling
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (aDragable) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Covers a down delivered straight to this view, for example when no child
                    // took it, and stops a running animation just like the intercept path.
                    if (hitsChildren((int) event.getX() - getScrollX(), (int) event.getY() - getScrollY()) && !aScroller.isFinished()) {
                        aScroller.forceFinished(true);
                        aTouchPos.set(event.getX(), event.getY());
                        aDragging = true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (aDragging) {
                        aVelocityTracker.addMovement(event);

                        // New offset is the current scroll plus the finger movement since the last
                        // event. For a LEFT drawer at scrollX 100 with the finger going from x 200
                        // to 150, this gives 100 + 50 = 150, so moving left hides more.
                        int aScrollDx = (int) (getScrollX() + aTouchPos.x - event.getX());
                        int aScrollDy = (int) (getScrollY() + aTouchPos.y - event.getY());

                        // Clamps to the closed-to-open range of the edge and zeroes the other
                        // axis, so the drawer never passes either end or moves sideways.
                        switch (aClamp) {
                            case LEFT:
                                aScrollDx = Math.min(getWidth(), Math.max(0, aScrollDx));
                                aScrollDy = 0;

                                break;
                            case RIGHT:
                                aScrollDx = Math.max(-getWidth(), Math.min(0, aScrollDx));
                                aScrollDy = 0;

                                break;
                            case TOP:
                                aScrollDx = 0;
                                aScrollDy = Math.min(getHeight(), Math.max(0, aScrollDy));

                                break;
                            case BOTTOM:
                                aScrollDx = 0;
                                aScrollDy = Math.max(-getHeight(), Math.min(0, aScrollDy));

                                break;
                        }

                        scrollTo(aScrollDx, aScrollDy);
                        ViewCompat.postInvalidateOnAnimation(this);

                        // Stores the position after each step, so every move applies only its own
                        // increment.
                        aTouchPos.set(event.getX(), event.getY());
                    }

                    break;
                case MotionEvent.ACTION_UP:
                    if (aDragging) {
                        // The tracker was fed in both intercept and touch handling, so its
                        // velocity covers the whole gesture.
                        aVelocityTracker.computeCurrentVelocity(aMaximumFlingVelocity);

                        // yups, some assumptions here are swapped, as the velocity is the movement of our fingers/views, which is somehow inversed
                        final int aVelX = (int) -aVelocityTracker.getXVelocity();
                        final int aVelY = (int) -aVelocityTracker.getYVelocity();

                        // Current offset is used for the slow-release case, where the drawer
                        // closes once it is more than halfway out.
                        final int aCurX = getScrollX();
                        final int aCurY = getScrollY();

                        switch (aClamp) {
                            case LEFT:
                                if (Math.abs(aVelX) >= aMinimumFlingVelocity) {
                                    // Scroller.fling only computes where the fling would end
                                    // within [0, width], and the fling is then cancelled. If that
                                    // end lies beyond the current offset, the finger moved towards
                                    // closed.
                                    aScroller.fling(getScrollX(), 0, aVelX, 0, 0, getWidth(), 0, 0); // we will check the direction later on after the fling
                                    final int aFinalX = aScroller.getFinalX();
                                    aScroller.forceFinished(true);

                                    if (aFinalX > getScrollX())
                                        closeDrawer();
                                    else
                                        openDrawer();
                                } else {
                                    // For width 300, an offset of 160 is past 150 and closes,
                                    // while 150 or less opens.
                                    if (aCurX > getWidth() / 2)
                                        closeDrawer();
                                    else
                                        openDrawer();
                                }
                                break;
                            case RIGHT:
                                // Mirrors LEFT with the range [-width, 0], so the closing
                                // direction is towards smaller offsets.
                                if (Math.abs(aVelX) >= aMinimumFlingVelocity) {
                                    aScroller.fling(getScrollX(), 0, aVelX, 0, -getWidth(), 0, 0, 0); // we will check the direction later on after the fling
                                    final int aFinalX = aScroller.getFinalX();
                                    aScroller.forceFinished(true);

                                    if (aFinalX < getScrollX())
                                        closeDrawer();
                                    else
                                        openDrawer();
                                } else {
                                    if (aCurX < -getWidth() / 2)
                                        closeDrawer();
                                    else
                                        openDrawer();
                                }
                                break;
                            case TOP:
                                // TOP and BOTTOM repeat the same logic on the Y axis with the
                                // height.
                                if (Math.abs(aVelY) >= aMinimumFlingVelocity) {
                                    aScroller.fling(0, getScrollY(), 0, aVelY, 0, 0, 0, getHeight()); // we will check the direction later on after the fling
                                    final int aFinalY = aScroller.getFinalY();
                                    aScroller.forceFinished(true);

                                    if (aFinalY > getScrollY())
                                        closeDrawer();
                                    else
                                        openDrawer();
                                } else {
                                    if (aCurY > getHeight() / 2)
                                        closeDrawer();
                                    else
                                        openDrawer();
                                }
                                break;
                            case BOTTOM:
                                if (Math.abs(aVelY) >= aMinimumFlingVelocity) {
                                    aScroller.fling(0, getScrollY(), 0, aVelY, 0, 0, -getHeight(), 0); // we will check the direction later on after the fling
                                    final int aFinalY = aScroller.getFinalY();
                                    aScroller.forceFinished(true);

                                    if (aFinalY < getScrollY())
                                        closeDrawer();
                                    else
                                        openDrawer();
                                } else {
                                    if (aCurY < -getHeight() / 2)
                                        closeDrawer();
                                    else
                                        openDrawer();
                                }
                                break;
                        }

                    }
                    // fall through to the cleanup
                case MotionEvent.ACTION_CANCEL:
                    // Schedules a frame so that computeScroll can play the animation started by
                    // openDrawer or closeDrawer.
                    if (aDragging) {
                        ViewCompat.postInvalidateOnAnimation(this);
                    }

                    if (aVelocityTracker != null) {
                        aVelocityTracker.recycle();
                        aVelocityTracker = null;
                    }
                    aTouchIntest = false;
                    aDragging = false;
                    break;
            }
        } else if (!aScroller.isFinished() && hitsChildren((int) event.getX() - getScrollX(), (int) event.getY() - getScrollY())) {
            // Logs the event each time a touch is swallowed during an animation while dragging is
            // off.
            Log.d(this, event.toString());
            return true;
        } else {
            return super.onTouchEvent(event);
        }

        // True keeps further events of the gesture coming while a drag is active. After UP or
        // CANCEL the cleanup has already set it to false.
        return aDragging;
    }

    /**
     * Ensures that we are either completely open or completely closed, nothing in between
     */
    private void snapDrawerPosition() {
        // Snapping now would fight the running animation or the finger, so it waits until both are
        // done.
        if (!aScroller.isFinished() || aDragging)
            return;

        final int aCur;

        // aHeight holds the length of the clamp axis. Without a size there is nothing to snap to,
        // so the one-pixel marker stays until layout.
        int aHeight = getHeight();
        if (aHeight == 0) {
            return;
        }
        switch (aClamp) {
            case LEFT:
            case RIGHT:
                aHeight = getWidth();
                if (aHeight == 0) {
                    return;
                }
                aCur = getScrollX();
                // Any partial offset goes to the full extent with the same sign, so 1 becomes
                // width and -40 becomes -width. Zero stays open.
                if ((aCur < 0 && aCur != -aHeight) || (aCur > 0 && aCur != aHeight)) {
                    if (aCur < 0) {
                        scrollTo(-aHeight, 0);
                    } else if (aCur > 0) {
                        scrollTo(aHeight, 0);
                    }
                }
                break;
            case TOP:
            case BOTTOM:
            default:
                aCur = getScrollY();
                if ((aCur < 0 && aCur != -aHeight) || (aCur > 0 && aCur != aHeight)) {
                    if (aCur < 0) {
                        scrollTo(0, -aHeight);
                    } else if (aCur > 0) {
                        scrollTo(0, aHeight);
                    }
                }
                break;
        }

        // Open means an offset of exactly zero on the clamp axis.
        updateDrawerOpenState(aCur == 0);
    }

    @Override
    public void computeScroll() {
        // Called each frame after an invalidate. It applies the animated position and requests
        // another frame until the Scroller ends, then snaps and reports the final state.
        if (aScroller.computeScrollOffset()) {
            scrollTo(aScroller.getCurrX(), aScroller.getCurrY());
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            snapDrawerPosition();
        }
    }

    public void toggleDrawer() {
        // During an animation the decision uses its target rather than the current position, so a
        // toggle while opening closes it and the reverse.
        if (!aScroller.isFinished()) {
            if (aScroller.getFinalX() == 0 && aScroller.getFinalY() == 0)
                closeDrawer();
            else
                openDrawer();
        } else {
            if (getScrollX() == 0 && getScrollY() == 0)
                closeDrawer();
            else
                openDrawer();
        }
    }

    /**
     * Without a size no animation distance exists, so the offset is set directly and reported
     * later by snapDrawerPosition.
     */
    public void openDrawer() {
        // try to shortcut by immediately aligning the frame
        if (getWidth() == 0 || getHeight() == 0)
            scrollTo(0, 0);
        else
            startScroll(0, 0);
    }

    public void closeDrawer() {
        // try to shortcut by immediately aligning the frame
        if (getWidth() == 0 || getHeight() == 0) {
            // Same one-pixel direction marker as in the constructor, widened to the full extent on
            // the next layout.
            switch (aClamp) {
                case LEFT:
                    scrollTo(1, 0);
                    break;
                case RIGHT:
                    scrollTo(-1, 0);
                    break;
                case TOP:
                    scrollTo(0, 1);
                    break;
                case BOTTOM:
                    scrollTo(0, -1);
                    break;
            }
        } else {
            switch (aClamp) {
                case LEFT:
                    startScroll(getWidth(), 0);
                    break;
                case RIGHT:
                    startScroll(-getWidth(), 0);
                    break;
                case TOP:
                    startScroll(0, getHeight());
                    break;
                case BOTTOM:
                    startScroll(0, -getHeight());
                    break;
            }
        }
    }

    /**
     * Full-travel duration in milliseconds. Shorter moves get a share of it in proportion to their
     * distance.
     */
    private int aAnimationDuration;

    /**
     * Affects only animations started later. A running one keeps its duration.
     */
    public void setAnimationDuration(final int theDuration) {
        aAnimationDuration = theDuration;
    }

    private void startScroll(int x, int y) {
        // A call with the same target as the running animation is ignored, so repeated open calls
        // do not restart it.
        if (!aScroller.isFinished()) {
            if (aScroller.getFinalX() == x && aScroller.getFinalY() == y)
                return;

            aScroller.forceFinished(true);
        }

        final int aCurX = getScrollX();
        final int aCurY = getScrollY();

        int aScrollDx = x - aCurX;
        int aScrollDy = y - aCurY;

        // Already at the target, so no animation runs and no state is reported.
        if (aScrollDx == 0 && aScrollDy == 0)
            return;

        int aDuration;
        // Scales the duration by the distance along the moving axis. With 500 ms and width 300,
        // going from 150 to 0 takes 500 * 150 / 300 = 250 ms. The divisor is non-zero because
        // openDrawer and closeDrawer only animate with a size.
        if (aCurX == x) {
            aDuration = aAnimationDuration * Math.abs(y - aCurY) / getHeight();
        } else {
            aDuration = aAnimationDuration * Math.abs(x - aCurX) / getWidth();
        }

        aScroller.startScroll(aCurX, aCurY, aScrollDx, aScrollDy, aDuration);
        ViewCompat.postInvalidateOnAnimation(this);

        // Reports the target state when the animation starts, not when it ends. The snap at the
        // end then finds the state unchanged.
        updateDrawerOpenState(x == 0 && y == 0);
    }

    public void setOnDrawerStateChangedListener(OnDrawerStateChangedListener theListener) {
        aListener = theListener;
    }

    /**
     * Notifies only on an actual change, so repeated snaps at the same position stay silent.
     */
    private void updateDrawerOpenState(final boolean theOpen) {
        if (aIsDrawerOpen != theOpen) {
            aIsDrawerOpen = theOpen;
            if (aListener != null)
                aListener.onDrawerStateChanged(this, theOpen);
        }
    }

    public boolean isDrawerOpen() {
        return aIsDrawerOpen;
    }

    /**
     * Declaration order matters, since the clamp XML attribute is mapped to these constants by
     * ordinal.
     */
    public enum Clamp {
        LEFT,
        TOP,
        RIGHT,
        BOTTOM;
    }

    /**
     * Called with the new state each time the open flag flips, from drags, animations and layout
     * snapping.
     */
    public interface OnDrawerStateChangedListener {
        void onDrawerStateChanged(DrawerView theDrawerView, boolean theIsOpen);
    }
}
