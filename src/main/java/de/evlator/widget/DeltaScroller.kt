/*
 * Scroller that, each time computeScrollOffset returns true, stores how far the current position
 * moved since the previous computation. fling and startScroll reset the reference point to their
 * start position, so the first delta is measured from where the motion began.
 */
package de.evlator.widget

import android.content.Context
import android.view.animation.Interpolator
import android.widget.Scroller

/**
 * [Scroller] extension that provides deltas between two consecutive scroll offset computations.
 */
open class DeltaScroller @JvmOverloads constructor(context: Context,
    interpolator: Interpolator? = null,
    flywheel: Boolean = true,
) : Scroller(context, interpolator, flywheel) {
    private var mLastX = 0
    private var mLastY = 0

    var currDeltaX = 0
        private set
    var currDeltaY = 0
        private set

    override fun fling(startX: Int, startY: Int,
        velocityX: Int, velocityY: Int,
        minX: Int, maxX: Int,
        minY: Int, maxY: Int,
    ) {
        super.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY)

        mLastX = startX
        mLastY = startY
    }

    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
        super.startScroll(startX, startY, dx, dy, duration)

        mLastX = startX
        mLastY = startY
    }

    override fun computeScrollOffset(): Boolean {
        return if (super.computeScrollOffset()) {
            // The right operand yields the old mLastX before also moves it to currX; e.g. a last
            // value of 100 and currX 130 give a delta of 30 and a new last value of 130.
            currDeltaX = currX - mLastX.also { mLastX = currX }
            currDeltaY = currY - mLastY.also { mLastY = currY }
            true
        } else {
            // Deltas keep their previous values once the scroll has finished, so they are only
            // meaningful after a true result.
            false
        }
    }
}
