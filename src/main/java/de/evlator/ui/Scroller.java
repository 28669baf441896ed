/*
 * Extends the platform Scroller to report how far the scroll moved between consecutive
 * computeScrollOffset calls. fling and startScroll set the last position to the start point. Each
 * successful computeScrollOffset stores the step and advances the last position, and getCurrDeltaX
 * and getCurrDeltaY read those deltas. It never over-scrolls, so both over-scroll queries return
 * false.
 */
package de.evlator.ui;

import android.content.Context;
import android.view.animation.Interpolator;

public class Scroller extends android.widget.Scroller implements IScroller {

    private int aLastX;
    private int aLastY;

    private int aCurrDeltaX;
    private int aCurrDeltaY;

    public Scroller(Context pContext) {
        super(pContext);
    }

    public Scroller(Context pContext, Interpolator pInterpolator) {
        super(pContext, pInterpolator);
    }

    public Scroller(Context pContext, Interpolator pInterpolator, boolean pFlywheel) {
        super(pContext, pInterpolator, pFlywheel);
    }

    @Override
    public void fling(int pStartX, int pStartY, int pVelocityX, int pVelocityY, int pMinX, int pMaxX, int pMinY, int pMaxY) {
        super.fling(pStartX, pStartY, pVelocityX, pVelocityY, pMinX, pMaxX, pMinY, pMaxY);
        aLastX = pStartX;
        aLastY = pStartY;
    }

    @Override
    public void fling(int pStartX, int pStartY, int pVelocityX, int pVelocityY, int pMinX, int pMaxX, int pMinY, int pMaxY, int pOverX, int pOverY) {
        // The over-scroll distances are dropped, and the call goes to the plain fling above, which
        // also sets the last position.
        fling(pStartX, pStartY, pVelocityX, pVelocityY, pMinX, pMaxX, pMinY, pMaxY);
    }

    @Override
    public void startScroll(int pStartX, int pStartY, int pDx, int pDy, int pDuration) {
        super.startScroll(pStartX, pStartY, pDx, pDy, pDuration);
        aLastX = pStartX;
        aLastY = pStartY;
    }

    @Override
    public boolean computeScrollOffset() {
        if (super.computeScrollOffset()) {
            final int currX = getCurrX();
            // Example: a last X of 100 and a current X of 130 give a delta of 30, and 130 becomes
            // the base for the next step. Once the animation has finished, the previous deltas
            // stay unchanged.
            aCurrDeltaX = currX - aLastX;
            aLastX = currX;

            final int currY = getCurrY();
            aCurrDeltaY = currY - aLastY;
            aLastY = currY;

            return true;
        }

        return false;
    }

    @Override
    public int getCurrDeltaX() {
        return aCurrDeltaX;
    }

    @Override
    public int getCurrDeltaY() {
        return aCurrDeltaY;
    }

    @Override
    public boolean isOverScrolled() {
        return false;
    }

    @Override
    public boolean isOverScroller() {
        return false;
    }


}
