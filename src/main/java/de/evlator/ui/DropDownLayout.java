/*
 * Stacks its visible children top to bottom and lets the user drag and fling that stack vertically
 * through the view's scroll offset. onMeasure sizes the children with an open height and sums
 * their heights plus spacing, onLayout places them at those positions, and
 * computeVerticalScrollRange turns the last child's bottom into the scrollable extent. The touch
 * methods share aScrolling and aLastPosY: onInterceptTouchEvent takes the gesture from the
 * children once the finger has moved past the touch slop, onTouchEvent moves the content and
 * starts a fling on release, and computeScroll advances that fling frame by frame while keeping
 * the offset in range.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import de.evlator.ui.util.GraphicUtils;

/**
 * Vertically scrolling layout that stacks its visible children from top to bottom,
 * separated by the vertical spacing.
 *
 */
public class DropDownLayout extends ViewGroup {


    /**
     * Gap in pixels between two consecutive visible children, read from android:verticalSpacing;
     * it stays 0 when the view is built without attributes.
     */
    private int aVerticalSpacing = 0;
    /**
     * Drives the fling started when the finger lifts; computeScroll reads its position on each
     * frame.
     */
    private android.widget.Scroller aScroller;
    /**
     * Created on the first touch event of a gesture and recycled on up or cancel, so each gesture
     * measures only its own velocity.
     */
    private VelocityTracker aVelocityTracker;
    /**
     * Y of the last processed touch, the reference both for the slop check and for each scroll
     * step.
     */
    private float aLastPosY;

    private int aTouchSlop;
    /**
     * True while a drag is in progress; either touch method sets it once the slop is passed or a
     * running fling is stopped, and up or cancel clears it.
     */
    private boolean aScrolling;

    public DropDownLayout(final Context aContext) {
        this(aContext,null);

    }

    public DropDownLayout(final Context aContext, final AttributeSet aAttribs) {
        this(aContext, aAttribs, 0);
    }

    public DropDownLayout(final Context aContext, final AttributeSet aAttribs, final int aDefStyle) {
        super(aContext, aAttribs, aDefStyle);
        if (aAttribs != null) {
            final int[] tStyle = new int[]{
                    android.R.attr.verticalSpacing
            };

            final TypedArray tAttributes = getContext().obtainStyledAttributes(aAttribs, tStyle, aDefStyle, 0);
            aVerticalSpacing = tAttributes.getDimensionPixelSize(0, 0);
            tAttributes.recycle();
        }

        // Padding is not clipped, so scrolled children stay drawn across the padding area.
        setClipToPadding(false);
        aScroller = new android.widget.Scroller(getContext());
        aTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        setScrollContainer(true);
    }

    @Override
    protected void onMeasure(final int aWidthMeasureSpec, final int aHeightMeasureSpec) {

        final int tWidthMode = MeasureSpec.getMode(aWidthMeasureSpec);
        // With no width constraint no child is measured and the default size is reported.
        if (tWidthMode == MeasureSpec.UNSPECIFIED) {
            setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), aWidthMeasureSpec),
                    getDefaultSize(getSuggestedMinimumHeight(), aHeightMeasureSpec));
            return;
        }
        final int tWidthSize = MeasureSpec.getSize(aWidthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        final int tMaxWidth = Math.max(0, tWidthSize);
        // Children keep the parent's width mode with the padding removed; the size is clamped to 0
        // so large padding cannot make it negative.
        int tChildWidthSpec = MeasureSpec.makeMeasureSpec(tMaxWidth, tWidthMode);

        int tHeight = getPaddingTop() + getPaddingBottom();

        int tWidth = 0;

        final int tChildCount = getChildCount();

        // For a wrap-content width each child is first measured to find the widest one, and the
        // second pass below gives every child exactly that width, so children are measured twice
        // in this mode.
        if (tWidthMode == MeasureSpec.AT_MOST) {
            int tWrapWidth = 0;
            for (int i = 0; i < tChildCount; i++) {
                final View tChild = getChildAt(i);
                if (tChild.getVisibility() != GONE) {
                    tChild.measure(tChildWidthSpec,
                            getChildMeasureSpec(0, 0, tChild.getLayoutParams().height));
                    tWrapWidth = Math.max(tWrapWidth, tChild.getMeasuredWidth());
                }
            }
            tWidth = tWrapWidth;
            // measure the children again with the widest child's width
            tChildWidthSpec = MeasureSpec.makeMeasureSpec(tWrapWidth, MeasureSpec.EXACTLY);
        } else {
            tWidth = MeasureSpec.getSize(tChildWidthSpec);
        }

        int tCount = 0;

        for (int i = 0; i < tChildCount; i++) {
            final View tChild = getChildAt(i);
            if (tChild.getVisibility() != GONE) {
                // The height spec is derived from a size of 0 with no limit, so only a fixed
                // layout height constrains a child; the others report their natural height.
                tChild.measure(tChildWidthSpec,
                        getChildMeasureSpec(0, 0, tChild.getLayoutParams().height));
                tHeight+=tChild.getMeasuredHeight();
                tCount++;
            }
        }

        // Spacing goes only between visible children. Example: padding 10 and 10, children of 100,
        // 50 and 30 and spacing 8 give 20 + 180 + 16 = 216.
        if (tCount > 0) tHeight+= (tCount-1) * aVerticalSpacing;

        // Limit the height to the given spec
        if (MeasureSpec.getMode(aHeightMeasureSpec) == MeasureSpec.AT_MOST) {
            // Under AT_MOST 200 the example becomes 200, and the rest is reached by scrolling; an
            // UNSPECIFIED height keeps 216.
            tHeight = Math.min(tHeight, MeasureSpec.getSize(aHeightMeasureSpec));
        } else if (MeasureSpec.getMode(aHeightMeasureSpec) == MeasureSpec.EXACTLY) {
            tHeight = MeasureSpec.getSize(aHeightMeasureSpec);
        }

        // The padding removed for the children is added back, so an EXACTLY width ends up as the
        // spec size.
        tWidth += getPaddingLeft() + getPaddingRight();

        if (MeasureSpec.getMode(aWidthMeasureSpec) == MeasureSpec.AT_MOST) {
            tWidth = Math.min(tWidth, MeasureSpec.getSize(aWidthMeasureSpec));
        }

        setMeasuredDimension(tWidth, tHeight);
    }

    @Override
    protected void onLayout(final boolean aChanged, final int aLeft, final int aTop, final int aRight, final int aBottom) {
        // Children are stacked from the top padding at the left padding in the view's own
        // coordinates, independent of aLeft and aTop, and may extend below the bottom edge.
        int tTop = getPaddingTop();
        final int tLeft = getPaddingLeft();

        final int tCount = getChildCount();
        for(int i = 0;i<tCount;++i) {
            final View tChild = getChildAt(i);
            if (tChild.getVisibility() == GONE) {
                continue;
            }

            tChild.layout(tLeft, tTop, tLeft+tChild.getMeasuredWidth(), tTop+tChild.getMeasuredHeight());
            tTop = tChild.getBottom() + aVerticalSpacing;
        }
    }

    @Override
    protected int computeVerticalScrollRange() {
        // Uses the bottom of the last child that is not GONE, as GONE children are not laid out.
        int i = getChildCount() - 1;
        while (i >= 0 && getChildAt(i).getVisibility() == GONE) i--;
        // The result is the content height including both paddings, 216 in the measure example;
        // minus the view height it gives the largest scroll offset, 16 for a height of 200.
        return (i >= 0)?(getChildAt(i).getBottom()+getPaddingBottom()):0;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:

                /*
                 * Check whether the user has moved far enough from the last position.
                 */
                final float tDistance = GraphicUtils.distanceY(ev,aLastPosY);

                // Once past the slop, aLastPosY is reset to the current Y so the first scroll step
                // starts here instead of jumping by the slop distance, and ancestors are asked not
                // to intercept.
                if (!aScrolling && tDistance > aTouchSlop) {
                    aLastPosY = ev.getY();
                    requestDisallowInterceptTouchEvent(true);
                    aScrolling = true;
                }

                break;

            case MotionEvent.ACTION_DOWN:
                // Each gesture starts with a fresh reference point for the slop check.
                aLastPosY = ev.getY();

			/*
             * If being flinged and user touches the screen, initiate drag.
             * aScroller.isFinished should be false when being flinged.
			 */
                if (!aScroller.isFinished()) {
                    aScroller.forceFinished(true);
                    requestDisallowInterceptTouchEvent(true);
                    aScrolling = true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                /* Release the drag */
                if (aScrolling) {
                    requestDisallowInterceptTouchEvent(false);
                    aScrolling = false;
                }
                break;

            default:
                // Other actions, such as a second pointer going down, never start an interception.
                return false;
        }

        // Returning true sends the rest of the gesture to onTouchEvent and cancels it for the
        // child that had it.
        return aScrolling;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if (aVelocityTracker == null) aVelocityTracker = VelocityTracker.obtain();
        aVelocityTracker.addMovement(ev);

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                /*
                * If being flinged and user touches, stop the fling. isFinished
                * will be false if being flinged.
                */
                if (!aScroller.isFinished()) {
                    aScroller.forceFinished(true);
                    requestDisallowInterceptTouchEvent(true);
                    aScrolling = true;
                }
               break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                /* Release the drag as soon as we lift our finger! */
                if (aScrolling) {
                    requestDisallowInterceptTouchEvent(false);
                    aScrolling = false;
                }

                // Velocity in pixels per second. It is negated because moving the finger down must
                // lower the scroll offset; when the content is not taller than the view the
                // velocity passed is 0, and the fling is bounded to 0 through range minus height.
                aVelocityTracker.computeCurrentVelocity(1000);

                // Finally, fling the view vertically

                aScroller.fling(0, getScrollY(), 0,
                        -((computeVerticalScrollRange()-getHeight()>0)?(int) aVelocityTracker.getYVelocity():0),
                        0,0,0,computeVerticalScrollRange()-getHeight());

                invalidate();

                if (aVelocityTracker != null) {
                    aVelocityTracker.recycle();
                    aVelocityTracker = null;
                }
                break;
            // Without a drag this applies the same slop rule as onInterceptTouchEvent, for moves
            // that reach this view directly, such as when no child took the down event.
            case MotionEvent.ACTION_MOVE:
                if (!aScrolling) {
                    final float tDistance = GraphicUtils.distanceY(ev,aLastPosY);
                    if (tDistance > aTouchSlop) {
                        // We've exceeded the slop to trigger a touch-drag
                        aLastPosY = ev.getY();
                        requestDisallowInterceptTouchEvent(true);
                        aScrolling = true;
                    }
                    break;
                } else {
                    // Scroll to follow the motion event
                    scrollTo(0,Math.max(0,Math.min(computeVerticalScrollRange()-getHeight(),Math.round(getScrollY()+(aLastPosY - ev.getY())))));
                    // Storing the new Y makes each step relative to the previous event. The step
                    // above is the old Y minus the new Y, clamped to 0 through range minus height:
                    // offset 10 with Y going from 300 to 280 gives 30, cut to 16 in the measure
                    // example, and content shorter than the view keeps the offset at 0.
                    aLastPosY = ev.getY();
                }
                break;
            default:
                break;
        }
        // Always consuming keeps this view as target for the whole gesture, even when the down
        // event fell on empty space.
        return true;
    }

    @Override
    public void computeScroll() {
        // Runs during drawing; the fling position is clamped to the current range, which can
        // differ from the bounds given when the fling began.
        if (aScroller.computeScrollOffset()) {
            // follow the running fling
            scrollTo(0,
                    Math.max(0,Math.min(computeVerticalScrollRange()-getHeight(),aScroller.getCurrY())));
            // the next frame is asked for even when this one did not move
            postInvalidateOnAnimation();
        } else if (!aScrolling && (getWidth()>0) && (getHeight()>0)) {
            // Without a fling or drag the offset is pulled back into range, for example after
            // children shrink or become GONE; the size check skips views not yet laid out.
            scrollTo(0,
                    Math.max(0,Math.min(computeVerticalScrollRange()-getHeight(),getScrollY())));
        }
    }
}
