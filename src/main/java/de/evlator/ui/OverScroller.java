/*
 * Extends the platform OverScroller so that callers can read how far the scroll moved since the
 * last step, not just the absolute position. Each startScroll or fling override records the start
 * point as the baseline before the animation runs. Each successful computeScrollOffset then stores
 * the difference between the new current position and that baseline as the delta, and moves the
 * baseline forward. A scroll must therefore be started through these overrides before stepping, or
 * the first delta is measured from a stale position.
 */
package de.evlator.ui;

import android.content.Context;
import android.view.animation.Interpolator;

public class OverScroller extends android.widget.OverScroller implements IScroller {

    /**
     * Position seen at the previous successful computeScrollOffset, or the start point right after
     * a scroll or fling begins.
     */
    private int lastX;

    private int lastY;

    /**
     * Movement between the last two positions; it keeps its old value when computeScrollOffset
     * returns false.
     */
    private int currDeltaX;

    private int currDeltaY;

    public OverScroller(Context context, Interpolator interpolator, float flingFriction, float deceleration, boolean flywheel) {
        super(context, interpolator, flingFriction, deceleration, flywheel);
    }

    public OverScroller(Context context, Interpolator interpolator, float bounceCoefficientX, float bounceCoefficientY) {
        super(context, interpolator, bounceCoefficientX, bounceCoefficientY);
    }

    public OverScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public OverScroller(Context context) {
        super(context);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy);
        // Resetting the baseline here makes the first delta relative to startX, not to where an
        // earlier animation ended.
        this.lastX = startX;
        this.lastY = startY;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, duration);
        this.lastX = startX;
        this.lastY = startY;
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
        super.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
        this.lastX = startX;
        this.lastY = startY;
    }

    @Override
    public void fling(
            int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY) {
        super.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
        this.lastX = startX;
        this.lastY = startY;
    }

    @Override
    public boolean computeScrollOffset() {
        // Example: startScroll(100, 0, 50, 0) sets lastX to 100; if the next step reports currX
        // 130, currDeltaX becomes 30 and lastX 130, and a following step at 150 gives 20.
        if (super.computeScrollOffset()) {
            int x = getCurrX();
            this.currDeltaX = x - this.lastX;
            this.lastX = x;
            int y = getCurrY();
            this.currDeltaY = y - this.lastY;
            this.lastY = y;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getCurrDeltaX() {
        return this.currDeltaX;
    }

    @Override
    public int getCurrDeltaY() {
        return this.currDeltaY;
    }

    @Override
    public boolean isOverScroller() {
        return true;
    }
}
