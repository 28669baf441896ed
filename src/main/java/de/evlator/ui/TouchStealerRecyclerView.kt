/*
 * A RecyclerView that claims horizontal drags from its parent once they pass the touch slop. On
 * each down event, dispatchTouchEvent stores the pointer's X in map. It then passes the event to
 * RecyclerView. After that, it checks whether a move has travelled far enough sideways to set bit
 * 0 of flags and stop the parent from intercepting. While that bit is set, onInterceptTouchEvent
 * returns true, so the RecyclerView takes the gesture from its children. Up, cancel and hover-move
 * events clear the bit and the map, and release the parent again.
 */
package de.evlator.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration

import androidx.recyclerview.widget.RecyclerView

import de.evlator.util.FloatMap

class TouchStealerRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RecyclerView(context, attrs, defStyleAttr) {
    companion object {
        private const val TAG = "TouchStealerRecyclerView"
        /**
         * Holds the same value as the (1 shl 0) mask that the code tests on flags.
         */
        private const val FLAG_EATING = 1
    }

    private var flags = 0
    /**
     * Maps each pointer id to the X it is measured from.
     */
    private val map = FloatMap()
    private var velocityTracker: VelocityTracker? = null
    /**
     * System touch slop in pixels, read in init; it is the horizontal travel needed before the
     * drag is claimed.
     */
    private var touchSlop = -1

    init {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }


    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val action = ev.actionMasked
        val actionIndex = ev.actionIndex
        val pointerId = ev.getPointerId(actionIndex)
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain()
        }
        if (velocityTracker != null) {
            velocityTracker!!.addMovement(ev)
        }
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                // A new gesture starts unclaimed, even if the last one never got an up or cancel.
                flags = flags and (1 shl 0).inv()
                map.put(pointerId, ev.getX(actionIndex))
            }
            MotionEvent.ACTION_POINTER_DOWN -> map.put(pointerId, ev.getX(actionIndex))
        }
        try {
            super.dispatchTouchEvent(ev)
        } finally {
            var startX = 0f
            when (action) {
                MotionEvent.ACTION_MOVE -> {
                    startX = map.get(pointerId)
                    val dx = ev.getX(actionIndex) - startX
                    // once the horizontal drag passes the touch slop, keep the parent from intercepting
                    if (flags and (1 shl 0) == 0 && Math.abs(dx) >= touchSlop) {
                        parent.requestDisallowInterceptTouchEvent(true)
                        flags = flags or (1 shl 0)
                        // startX + dx is the pointer's current X, so the reference point moves to
                        // where the claim happened.
                        map.put(pointerId, startX + dx)
                    }
                }
                MotionEvent.ACTION_POINTER_UP -> map.remove(pointerId)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_HOVER_MOVE -> {
                    flags = flags and (1 shl 0).inv()
                    map.clear()
                    // Lets the parent intercept touch events again in the next gesture.
                    parent.requestDisallowInterceptTouchEvent(false)
                    if (velocityTracker != null) {
                        velocityTracker!!.recycle()
                    }
                    velocityTracker = null
                }
            }
        }
        // Returns true whatever super reports, so this view receives every later event of the
        // gesture.
        return true
    }


    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        // Once the bit is set, intercepting here makes child views get a cancel while the
        // RecyclerView handles the rest.
        return super.onInterceptTouchEvent(e) || flags and (1 shl 0) != 0
    }


    override fun onTouchEvent(e: MotionEvent): Boolean {
        return super.onTouchEvent(e)
    }
}
