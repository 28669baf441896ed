/*
 * A hidden, zero-size holder that keeps views attached to a parent while they are out of use.
 * hook() attaches views without a layout pass and shifts each one so it sits left of the origin.
 * The container also re-lays out its children to the left of the origin, clips all drawing to an
 * empty rectangle, refuses touches and blocks focus. As a result, the parked views keep their size
 * but can never be seen, touched or focused. unhook() detaches them again so that another parent
 * can take them.
 */
package de.evlator.ads

import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.core.view.ViewCompat

import java.util.ArrayList

internal class AdsSharedFlotsamContainer(context: Context) : ViewGroup(context)
{
    init
    {
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }

    fun unhook(views: ArrayList<View>)
    {
        for (v in views)
        {
            val index = indexOfChild(v)
            if (index >= 0)
            {
                detachViewFromParent(index)
            }
        }
    }

    fun hook(views: ArrayList<View>)
    {
        for (v in views)
        {
            // The offset of -right moves the right edge to x=0. For example, a view at left 0,
            // right 320 ends up at left -320, right 0.
            attachViewToParent(v, -1, v.layoutParams)
            ViewCompat.offsetLeftAndRight(v, -v.right)
        }
    }

    override fun dispatchDraw(canvas: Canvas)
    {
        canvas.save()
        // The clip rectangle is empty, so children still go through their draw dispatch but put
        // nothing on screen.
        canvas.clipRect(0, 0, 0, 0)
        super.dispatchDraw(canvas)
        canvas.restore()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)
    {
        setMeasuredDimension(0, 0)
        for (i in childCount - 1 downTo 0)
        {
            val best = getChildAt(i)
            if (best.visibility != GONE)
            {
                // Each child is measured EXACTLY at its current width and height, so it keeps its
                // size while this container reports 0x0.
                measureChild(best, MeasureSpec.makeMeasureSpec(best.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(best.height, MeasureSpec.EXACTLY))
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int)
    {
        for (i in childCount - 1 downTo 0)
        {
            val best = getChildAt(i)
            // Children whose measured size is zero are not laid out and keep their previous
            // bounds.
            if (best.visibility != GONE && best.measuredWidth > 0 && best.measuredHeight > 0)
            {
                best.layout(-best.measuredWidth, 0, 0, best.measuredHeight)
            }
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean
    {
        return false
    }
}
