/*
 * A view that draws the sticky footer's background: a filled body whose top edge carries a raised
 * tab on the right with a rounded top-left corner, surrounded by a blurred shadow. The outline is
 * rebuilt from dimension resources on each size change, and onDraw paints the shadow before the
 * fill.
 */
package de.evlator.hoerzu.ui

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.view.View

import androidx.core.content.res.ResourcesCompat

import de.lorvanix.hoerzu.R

class StickyBackground @JvmOverloads constructor(
    context : Context,
    attr : AttributeSet? = null,
    defStyleAttr : Int = 0
) : View(context, attr, defStyleAttr)
{
    private val path = Path()
    private val paint : Paint
    private val paintShadow : Paint
    private val colorBackground : Int

    init {
        // Below API 28 the view renders in software, because hardware rendering there does not
        // apply BlurMaskFilter.
        if(Build.VERSION.SDK_INT < 28) setLayerType(LAYER_TYPE_SOFTWARE, null)
        colorBackground = ResourcesCompat.getColor(resources, R.color.ad_container_background_color, null)

        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.apply {
            style = Paint.Style.FILL
            color = colorBackground
        }

        // A copy of the fill paint with its own fixed color and an OUTER blur, so only the halo
        // outside the shape is drawn.
        paintShadow = Paint(paint).apply {
            color = -0xcccccd
            maskFilter = BlurMaskFilter(resources.getDimensionPixelOffset(R.dimen.sticky_footer_shadow_radius).toFloat(), BlurMaskFilter.Blur.OUTER)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        val bpPaddingTop = resources.getDimensionPixelOffset(R.dimen.sticky_footer_bg_picker_top_padding).toFloat()
        val bpHeight = resources.getDimensionPixelOffset(R.dimen.sticky_footer_bg_picker_height).toFloat()
        val bpWidth = resources.getDimensionPixelOffset(R.dimen.sticky_footer_bg_picker_width).toFloat()
        val bpRadius = resources.getDimensionPixelOffset(R.dimen.sticky_footer_bg_picker_corner_radius).toFloat()
        // A square of side 2 × bpRadius at the tab's top-left corner, bounding the rounded arc.
        val rArc = RectF().apply { set(w.toFloat() - bpWidth, bpPaddingTop, w.toFloat() - bpWidth + 2 * bpRadius, bpPaddingTop + 2 * bpRadius) }
        path.reset()
        // From the body's top-left, the outline runs down, across the bottom and up the right
        // edge. It then runs left along the tab top, arcs from the top of the corner to its left,
        // and goes down the tab and back left. With w=1000, bpWidth 200, padding 10 and height 40,
        // the tab spans x 800–1000 and y 10–50.
        path.apply {
            moveTo(0f, bpHeight + bpPaddingTop)
            lineTo(0f, h.toFloat())
            lineTo(w.toFloat(), h.toFloat())
            lineTo(w.toFloat(), bpPaddingTop)
            lineTo(w.toFloat() - bpWidth + bpRadius, bpPaddingTop)
            addArc(rArc, -90f, -90f)
            lineTo(w.toFloat() - bpWidth, bpPaddingTop + bpRadius)
            lineTo(w.toFloat() - bpWidth, bpPaddingTop + bpHeight)
            lineTo(0f, bpPaddingTop + bpHeight)
            close()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Shadow first, so the fill covers any blur that falls inside the outline.
        canvas.drawPath(path, paintShadow)
        canvas.drawPath(path, paint)
    }

    companion object{
        private const val TAG = "StickyBackground"
    }
}
