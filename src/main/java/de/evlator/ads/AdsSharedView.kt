/*
 * Hosts the ad views for one placement and moves them in and out through an AdsSharedContext. The
 * view registers with that context while it is attached to a window. If it has no children at draw
 * time, it asks the context to fill it. remove() takes the children off for good, while unhook()
 * only detaches them, so hook() can later reattach them in the same order. On reattach, hook()
 * copies extraData into the containers, may restart ad creation through AdsFactory, and resumes
 * the ad. The view measures itself to fit its largest visible child, or a size supplied by the
 * context when it is empty, and centers every child.
 */
package de.evlator.ads

import android.content.Context
import android.graphics.Canvas
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup

import androidx.core.view.ViewCompat

import java.util.ArrayList

import kotlin.ranges.coerceAtLeast

class AdsSharedView(context: Context, val sharedContext: AdsSharedContext, val placement: PlacementData) : ViewGroup(context)
{
    var position: Int = 0
    var flags: Int = 0
    /**
     * The setter acts only when the new value differs by equals(). It then passes the value to
     * each direct AdsContainer child.
     */
    var extraData: AdsExtraData? = null
        set(extraData)
        {
            if (extraData != field)
            {
                field = extraData

                var i = 0
                val n = childCount
                while (i < n)
                {
                    val child = getChildAt(i)
                    if (child is AdsContainer)
                    {
                        child.extraData = field
                    }
                    i++
                }
            }
        }

    /**
     * These fields hold the content size from the last measure pass that had children. onMeasure
     * falls back to them when the view is empty.
     */
    var lastKnownWidth: Int = 0
    var lastKnownHeight: Int = 0

    override fun dispatchDraw(canvas: Canvas)
    {
        if (childCount == 0)
        {
            // An empty view lets the shared context supply views before children are drawn.
            sharedContext.fill(this)
        }
        super.dispatchDraw(canvas)
    }

    fun add(views: ArrayList<View>)
    {
        if (!views.isEmpty())
        {
            for (v in views)
            {
                // Passing true suppresses a layout request for each view, so the loop triggers
                // only one requestLayout() after it finishes.
                addViewInLayout(v, -1, v.layoutParams, true)
            }
            requestLayout()
        }
    }

    fun remove(): ArrayList<View>?
    {
        var list: ArrayList<View>? = null
        if (childCount > 0)
        {
            list = ArrayList(childCount)
            for (i in 0 until childCount)
            {
                list.add(getChildAt(i))
            }
            removeAllViews()
        }
        return list
    }

    fun unhook(): ArrayList<View>?
    {
        var list: ArrayList<View>? = null
        if (childCount > 0)
        {
            list = ArrayList(childCount)
            // The loop always takes index 0, so the list keeps the original child order. It runs
            // once for each child present at the start.
            var i = childCount - 1
            while (i >= 0)
            {
                list.add(getChildAt(0))
                detachViewFromParent(0)
                i--
            }
            invalidate()
        }
        return list
    }

    fun hook(views: ArrayList<View>)
    {
        var requestLayout = false
        run {
            for (v in views)
            {
                val isAdsContainer = v is AdsContainer
                if (isAdsContainer)
                {
                    v.extraData = this.extraData
                }
                attachViewToParent(v, -1, v.layoutParams)

                // If the child already matches this view's size, a horizontal shift is enough to
                // put its left edge at 0 and no layout pass is needed. For example, a child at
                // left -320 is offset by +320. Any size mismatch requests a layout instead.
                if (v.width == width && (v.height == height))
                {
                    ViewCompat.offsetLeftAndRight(v, -v.left)
                }
                else
                {
                    requestLayout = true
                }
                // Only the exact AdsContainer class qualifies, not a subclass.
                if (isAdsContainer && AdsContainer::class.java == v::class.java)
                {
                    // Ad creation restarts only when four conditions all hold: every child is a
                    // placeholder, providers exist, provider equals the provider count, and more
                    // than 15000 ms have passed since providerChanged. For example, with 3
                    // providers, provider 3 and a change 20 s ago, provider is reset to -1 and
                    // createView runs.
                    if (v.placeholderCount == v.childCount &&
                        AdsFactory.adsProviders.size > 0 &&
                        (v.provider.toInt()) == AdsFactory.adsProviders.size &&
                        v.providerChanged + 15000L < SystemClock.elapsedRealtime()
                    )
                    {
                        v.provider = -1 // force try from begin
                        AdsFactory.createView(
                            context,
                            v.placement!!,
                            v.position,
                            v.flags,
                            sharedContext,
                            this.extraData,
                            this,
                            v
                        )
                    }
                }
            }
        }
        if (requestLayout)
        {
            requestLayout()
        }
        else
        {
            invalidate()
        }
        AdsFactory.onResumeAd(this)
    }

    override fun onAttachedToWindow()
    {
        super.onAttachedToWindow()

        sharedContext.register(this)
    }

    override fun onDetachedFromWindow()
    {
        super.onDetachedFromWindow()

        sharedContext.unregister(this)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)
    {
        // A visible child contributes its measured size, and the largest width and height are kept
        // separately. GONE children are ignored.
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        var width = 0
        var height = 0
        val n = childCount
        if (n > 0)
        {
            for (i in 0 until n)
            {
                val child = getChildAt(i)
                if (child.visibility != GONE)
                {
                    width = width.coerceAtLeast(child.measuredWidth)
                    height = height.coerceAtLeast(child.measuredHeight)
                }
            }
            lastKnownWidth = width
            lastKnownHeight = height
        }
        else
        {
            width = sharedContext.getChildWidth(this.placement)
            height = sharedContext.getChildHeight(this.placement)

            // Both sizes being 0 while ads are enabled makes the view reuse its last size with
            // children.
            if (width == 0 && height == 0 && AdsFactory.isEnabled)
            {
                width = lastKnownWidth
                height = lastKnownHeight
            }
        }
        // resolveSize applies the parent's constraints, for example capping the size to an AT_MOST
        // limit.
        setMeasuredDimension(
            resolveSize(width, widthMeasureSpec),
            resolveSize(height, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int)
    {
        val width = r - l
        val height = b - t
        val n = childCount
        for (i in 0 until n)
        {
            val child = getChildAt(i)
            if (child.visibility != GONE)
            {
                // Children are centered, which is negative when a child is larger than this view.
                // For example, a width of 320 and a child of 300 give x = 10.
                val x = (width - child.measuredWidth) / 2
                val y = (height - child.measuredHeight) / 2
                val r = x + child.measuredWidth
                val b = y + child.measuredHeight
                child.layout(x, y, r, b)
            }
        }
    }

    companion object
    {
        private const val TAG = "AdsSharedView"
    }
}
