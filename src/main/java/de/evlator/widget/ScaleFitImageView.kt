/*
 * Draws one drawable inside the padded content box of a view, scaled either to fit wholly inside
 * it (when adjustViewBounds is set) or to cover it with the overflow clipped, and then placed by
 * gravity. The setters swap the drawable through updateDrawable, which caches its intrinsic size.
 * configureBounds turns that size, the view size and the gravity into a translate-and-scale
 * matrix. onMeasure uses the same two scale helpers to pick a size from the measure specs.
 * configureBounds reads width and height, so its result is only usable after layout, which is why
 * onLayout calls it again.
 */
package de.evlator.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import de.evlator.widgets.R

/**
 * Lightweight image view that scales its drawable to fit the available space
 * and supports "srcCompat" as drawable source.
 */
open class ScaleFitImageView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    /**
     * Bit flags. FLAG_USE_MATRIX is set from the start, so configureBounds takes the matrix path
     * and onDraw applies mMatrix.
     */
    private var mFlags = FLAG_USE_MATRIX

    /**
     * Resource id of the current drawable, or 0 when it came from setImageDrawable or none is set;
     * it lets setImageResource skip reloading the same id.
     */
    private var mResId = 0
    private var mDrawable: Drawable? = null
    /**
     * Last computed drawable-to-view transform, created lazily and reused; it stays null until the
     * first non-identity transform.
     */
    private var mMatrix: Matrix? = null
    /**
     * Level applied to every newly assigned drawable, so a level set earlier survives a drawable
     * swap.
     */
    private var mLevel = 0
    /**
     * Cached intrinsic size of mDrawable in pixels: 0 before any drawable and -1 after clearing.
     * It can be negative for drawables without an intrinsic size, which onMeasure and onDraw treat
     * as unknown.
     */
    private var mDrawableWidth = 0
    private var mDrawableHeight = 0

    var adjustViewBounds: Boolean
        get() = mFlags and FLAG_ADJUST_VIEW_BOUNDS != 0
        set(adjustViewBounds) {
            // The left side is true exactly when the flag is clear, so equality with the new value
            // means a real change. A relayout follows because the flag switches both onMeasure and
            // configureBounds between fit and cover scaling.
            if ((mFlags and FLAG_ADJUST_VIEW_BOUNDS == 0) == adjustViewBounds) {
                mFlags = if (adjustViewBounds) (mFlags or FLAG_ADJUST_VIEW_BOUNDS) else (mFlags and FLAG_ADJUST_VIEW_BOUNDS.inv())

                if (mDrawable != null) {
                    requestLayout()
                }
            }
        }

    /**
     * Gravity places the scaled image within the content box and is 0 unless set in code or by
     * android:gravity. A change only re-places the drawable, with no relayout, because the image
     * size does not depend on gravity.
     */
    var gravity = 0
        set(value) {
            if (field != value) {
                field = value

                if (mDrawable != null) {
                    configureBounds()
                }
            }
        }

    /**
     * Return the view's drawable, or null if no drawable has been assigned.
     *
     * @return the view's drawable
     */
    val drawable: Drawable?
        get() = mDrawable

    /**
     * Only attributes actually present are visited. android:src and srcCompat write the same id,
     * so when both are given the one read last wins. The drawable is loaded after the loop, so
     * adjustViewBounds and gravity are already set when it is first placed.
     */
    init {
        val a = context.theme.obtainStyledAttributes(
                attrs, R.styleable.ScaleFitImageView, defStyleAttr, 0)

        var id = 0
        for (i in 0 until a.indexCount) {
            val inxAttr = a.getIndex(i)
            if (inxAttr == R.styleable.ScaleFitImageView_android_adjustViewBounds) {
                adjustViewBounds = a.getBoolean(inxAttr, false)
            } else if (inxAttr == R.styleable.ScaleFitImageView_android_src) {
                id = a.getResourceId(inxAttr, 0)
            } else if (inxAttr == R.styleable.ScaleFitImageView_srcCompat) {
                id = a.getResourceId(inxAttr, 0)
            } else if (inxAttr == R.styleable.ScaleFitImageView_android_gravity) {
                gravity = a.getInt(inxAttr, Gravity.CENTER)
            }
        }

        a.recycle()

        // With no source attribute id is 0, which equals the initial mResId, so nothing is loaded.
        setImageResource(id)
    }

    /**
     * Sets a drawable as the content of this ImageView.
     *
     * This does Bitmap reading and decoding on the UI
     * thread, which can cause a latency hiccup.  If that's a concern,
     * consider using [.setImageDrawable] or
     * [.setImageBitmap] and
     * [android.graphics.BitmapFactory] instead.
     *
     * @param resId the resource identifier of the drawable
     *
     * @attr ref R.styleable#ScaleFitImageView_android_src
     */
    fun setImageResource(resId: Int) {
        // The old drawable is released before loading, and that resets the cached size to -1. The
        // saved old size is therefore what the relayout check compares against. An id of 0 just
        // clears the image.
        if (mResId != resId) {
            val oldWidth = mDrawableWidth
            val oldHeight = mDrawableHeight

            // We no longer need our old drawable
            updateDrawable(null)

            mResId = resId

            // Set what drawable we'll be using
            if (mResId != 0) {
                updateDrawable(resId.let {
                    ContextCompat.getDrawable(context, it)
                })
            }

            configureBounds()

            // only relayout if the drawable dimensions have changed
            if ((mDrawableWidth != oldWidth) || (mDrawableHeight != oldHeight)) {
                requestLayout()
            }
        }
    }

    fun setImageDrawable(drawable: Drawable?) {
        if (mDrawable != drawable) {
            // Forgets the resource id, so a later setImageResource with the previous id reloads it
            // instead of being skipped.
            mResId = 0

            val oldWidth = mDrawableWidth
            val oldHeight = mDrawableHeight

            updateDrawable(drawable)

            configureBounds()

            // only relayout if the drawable dimensions have changed
            if ((mDrawableWidth != oldWidth) || (mDrawableHeight != oldHeight)) {
                requestLayout()
            }
        }
    }

    fun setImageBitmap(bm: Bitmap?) {
        // A null or recycled bitmap clears the image.
        if ((bm == null) || bm.isRecycled) {
            setImageDrawable(null)

            return
        }

        val oldBitmap = (mDrawable as? BitmapDrawable)?.bitmap

        // Skips wrapping when the current drawable already shows a bitmap with the same content,
        // which avoids a new drawable and a possible relayout.
        if ((oldBitmap == null) || oldBitmap.isRecycled || !oldBitmap.sameAs(bm)) {
            setImageDrawable(BitmapDrawable(resources, bm))
        }
    }

    fun setImageLevel(level: Int) {
        if (mLevel != level) {
            mLevel = level
            mDrawable?.let {
                it.level = level

                // A level can change what the drawable shows and its intrinsic size, so the
                // dimensions are read again.
                resizeFromDrawable()
            }
        }
    }

    private fun resizeFromDrawable() {
        val d = mDrawable

        if (d != null) {
            // A negative intrinsic size means none is reported, so the previous cached value is
            // kept. Only a real size change needs a relayout; otherwise the bounds are just
            // recomputed.
            val w = if (d.intrinsicWidth < 0) mDrawableWidth else d.intrinsicWidth
            val h = if (d.intrinsicHeight < 0) mDrawableHeight else d.intrinsicHeight

            if ((w != mDrawableWidth) || (h != mDrawableHeight)) {
                mDrawableWidth = w
                mDrawableHeight = h

                configureBounds()
                requestLayout()
            } else {
                configureBounds()
            }
        }
    }

    private fun updateDrawable(drawable: Drawable?) {
        val d = mDrawable

        // The outgoing drawable is detached: its callback is cleared so it can no longer
        // invalidate or schedule on this view, its pending frames are unscheduled, and it is
        // hidden if this view was showing it.
        if (d != null) {
            d.callback = null
            unscheduleDrawable(d)

            if (isAttachedToWindow) {
                d.setVisible(false, false)
            }
        }

        mDrawable = drawable

        if (drawable != null) {
            // The new drawable takes over the callback, layout direction, state, visibility and
            // stored level, so it draws as this view's own. Its intrinsic size cached here is what
            // onMeasure and configureBounds work from.
            drawable.callback = this
            DrawableCompat.setLayoutDirection(drawable, ViewCompat.getLayoutDirection(this))

            if (drawable.isStateful) {
                drawable.state = this.drawableState
            }

            if (isAttachedToWindow) {
                drawable.setVisible((windowVisibility == VISIBLE) && isShown, true)
            }

            drawable.level = mLevel

            mDrawableWidth = drawable.intrinsicWidth
            mDrawableHeight = drawable.intrinsicHeight
        } else {
            // -1 marks no drawable, which onMeasure and onDraw handle like an unknown size.
            mDrawableWidth = -1
            mDrawableHeight = -1
        }
    }

    private fun configureBounds() {
        val drawable = mDrawable ?: return

        val dwidth = mDrawableWidth
        val dheight = mDrawableHeight

        // Both helpers return 0 when the content box has no area, for example while width and
        // height are still 0 before the first layout.
        val scale =
                if (adjustViewBounds) {
                    measureScale(
                            (width - paddingLeft - paddingRight).toFloat(),
                            (height - paddingTop - paddingBottom).toFloat(),
                            dwidth.toFloat(), dheight.toFloat()
                    )
                } else {
                    measureOverscale(
                            (width - paddingLeft - paddingRight).toFloat(),
                            (height - paddingTop - paddingBottom).toFloat(),
                            dwidth.toFloat(), dheight.toFloat()
                    )
                }

        // remap the sourceBounds to the destination
        val dx = (dwidth * scale + 0.5f).toInt()
        // Scaled size rounded to the nearest pixel; for example, 200x100 at scale 1.5 gives
        // 300x150.
        val dy = (dheight * scale + 0.5f).toInt()

        // get ThreadLocal objects
        val tmpSrcR = sTmpRectSrc.get() ?: Rect().also {
            sTmpRectSrc.set(it)
        }
        val tmpDstR = sTmpRectDst.get() ?: Rect().also {
            sTmpRectDst.set(it)
        }

        // calculate final position, store in Rect
        tmpSrcR.set(
                paddingLeft, paddingTop,
                width - paddingRight,
                height - paddingBottom
        )

        // Places a dx-by-dy rectangle inside the content box according to gravity and layout
        // direction, and writes it into tmpDstR.
        GravityCompat.apply(gravity, dx, dy, tmpSrcR, tmpDstR, ViewCompat.getLayoutDirection(this))

        // Without the matrix flag the drawable is stretched directly to the destination rectangle
        // instead of being transformed.
        if (mFlags and FLAG_USE_MATRIX == 0) {
            if (drawable.bounds != tmpDstR) {
                drawable.bounds = tmpDstR

                invalidate()
            }

            return
        }

        // get ThreadLocal matrix object
        val matrix = sTmpMatrix.get() ?: Matrix().also {
            sTmpMatrix.set(it)
        }

        // Translating by left/scale and top/scale before scaling maps drawable point (x, y) to
        // (x*scale + left, y*scale + top). For example, with scale 2 and left 10 the translate is
        // 5, so x=0 lands at (0+5)*2 = 10.
        matrix.setTranslate(tmpDstR.left.toFloat() / scale, tmpDstR.top.toFloat() / scale)
        matrix.postScale(scale, scale)

        // prepare bounds
        var changed = false

        // Only a changed transform counts. An identity result resets a stored matrix instead of
        // nulling it, and a null mMatrix stays null, so onDraw skips the concat.
        if (matrix.isIdentity) {
            if ((mMatrix != null) && !mMatrix!!.isIdentity) {
                changed = true

                mMatrix!!.reset()
            }
        } else if (matrix != mMatrix) {
            changed = true

            if (mMatrix == null) {
                mMatrix = Matrix()
            }

            mMatrix!!.set(matrix)
        }

        // tmpSrcR is reused only after GravityCompat has consumed it. It now holds the drawable's
        // own unscaled bounds, because the matrix does all of the scaling and placing.
        tmpSrcR.set(0, 0, dwidth, dheight)

        if (drawable.bounds != tmpSrcR) {
            changed = true

            drawable.setBounds(0, 0, dwidth, dheight)
        }

        // initiate redraw if bounds have been changed
        if (changed) {
            // invalidateSelf reaches this view through the drawable callback set in
            // updateDrawable.
            drawable.invalidateSelf()
        }
    }

    /**
     * Lets invalidation and animation scheduling from the current drawable be accepted by this
     * view; otherwise the view does not act on them.
     */
    override fun verifyDrawable(dr: Drawable) = (dr === mDrawable) || super.verifyDrawable(dr)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val modeW = MeasureSpec.getMode(widthMeasureSpec)
        var sizeW = MeasureSpec.getSize(widthMeasureSpec)

        val modeH = MeasureSpec.getMode(heightMeasureSpec)
        var sizeH = MeasureSpec.getSize(heightMeasureSpec)

        val paddingX = paddingLeft + paddingRight
        val paddingY = paddingTop + paddingBottom

        // current drawable dimensions
        val dwidth = mDrawableWidth
        val dheight = mDrawableHeight

        // determine minimum width and height
        val maxWidth = (paddingX.coerceAtLeast(suggestedMinimumWidth))
        val maxHeight = (paddingY.coerceAtLeast(suggestedMinimumHeight))

        // With no constraints at all, the view takes the drawable's own size plus padding, but
        // never less than the lower limits.
        if ((modeW == MeasureSpec.UNSPECIFIED) && (modeH == MeasureSpec.UNSPECIFIED)) {
            // initially we apply the drawable's dimensions
            if ((dwidth <= 0) || (dheight <= 0)) {
                // no dimensions from drawable to apply
                setMeasuredDimension(maxWidth, maxHeight)
            } else {
                // dimensions from drawable to apply
                setMeasuredDimension(
                        (dwidth + paddingX).coerceAtLeast(maxWidth),
                        (dheight + paddingY).coerceAtLeast(maxHeight)
                )
            }

            return
        } else if ((modeW == MeasureSpec.EXACTLY) && (modeH == MeasureSpec.EXACTLY)) {
            // force size
            setMeasuredDimension(sizeW, sizeH)

            return
        }

        // With no known drawable size, AT_MOST takes the lower limit capped by the given size,
        // UNSPECIFIED takes the lower limit, and EXACTLY keeps the spec size.
        if ((dwidth <= 0) || (dheight <= 0)) {
            // no dimensions from drawable are known
            when (modeW) {
                MeasureSpec.AT_MOST -> sizeW = maxWidth.coerceAtMost(sizeW)

                MeasureSpec.UNSPECIFIED -> sizeW = maxWidth
            }

            when (modeH) {
                MeasureSpec.AT_MOST -> sizeH = maxHeight.coerceAtMost(sizeH)

                MeasureSpec.UNSPECIFIED -> sizeH = maxHeight
            }

            setMeasuredDimension(sizeW, sizeH)

            return
        }

        // dimensions from drawable are known
        val scale =
                if (modeW == MeasureSpec.UNSPECIFIED) {
                    // available height is limiter
                    measureScale(
                            Float.MAX_VALUE,
                            (sizeH - paddingY).coerceAtLeast(0).toFloat(),
                            dwidth.toFloat(), dheight.toFloat()
                    )
                } else if (modeH == MeasureSpec.UNSPECIFIED) {
                    // available width is limiter
                    measureScale(
                            (sizeW - paddingX).coerceAtLeast(0).toFloat(),
                            Float.MAX_VALUE,
                            dwidth.toFloat(), dheight.toFloat()
                    )
                } else if (adjustViewBounds) {
                    // obey missing bounds
                    measureScale(
                            (sizeW - paddingX).coerceAtLeast(0).toFloat(),
                            (sizeH - paddingY).coerceAtLeast(0).toFloat(),
                            dwidth.toFloat(), dheight.toFloat()
                    )
                } else {
                    // obey all given bounds
                    measureOverscale(
                            (sizeW - paddingX).coerceAtLeast(0).toFloat(),
                            (sizeH - paddingY).coerceAtLeast(0).toFloat(),
                            dwidth.toFloat(), dheight.toFloat()
                    )
                }

        // When one axis is unspecified, the other axis alone sets the scale. For example, a
        // 200x100 drawable with width AT_MOST 400, height unspecified and no padding gives
        // measureScale(400, MAX, 200, 100) = 2, so the result is 400x200. When both axes are
        // limited, adjustViewBounds chooses fit or cover. AT_MOST caps the scaled size and EXACTLY
        // keeps the spec size.
        when (modeW) {
            MeasureSpec.AT_MOST -> sizeW =
                    ((dwidth * scale + .5f).toInt() + paddingX)
                            .coerceAtMost(sizeW)

            MeasureSpec.UNSPECIFIED -> sizeW =
                    (dwidth * scale + .5f).toInt() + paddingX
        }

        when (modeH) {
            MeasureSpec.AT_MOST -> sizeH =
                    ((dheight * scale + .5f).toInt() + paddingY)
                            .coerceAtMost(sizeH)

            MeasureSpec.UNSPECIFIED -> sizeH =
                    (dheight * scale + .5f).toInt() + paddingY
        }

        setMeasuredDimension(sizeW, sizeH)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Placement depends on the final width and height, which are only known once layout has
        // assigned them.
        configureBounds()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val dr = mDrawable ?: return
        val dwidth = mDrawableWidth
        val dheight = mDrawableHeight

        // With no known drawable size there is nothing to scale, so nothing is drawn.
        if ((dwidth <= 0) || (dheight <= 0)) {
            return
        }

        // save and restore keep the clip and the matrix from leaking into later drawing. The clip
        // is needed because cover scaling can make the image larger than the content box.
        canvas.save()

        // CLip to the area such that image only occupies this area
        // For the animated drawable, we can not use setClipToBounds(true)
        // instead of the clipRect() because it doesn't work well with
        //visibility changes of the view.
        canvas.clipRect(
                paddingLeft, paddingTop,
                width - paddingRight,
                height - paddingBottom
        )

        val matrix = mMatrix
        // The stored matrix already includes the gravity offset and the scale, so the drawable
        // draws at its own unscaled bounds.
        if ((mFlags and FLAG_USE_MATRIX != 0) && (matrix != null)) {
            canvas.concat(matrix)
        }

        dr.draw(canvas)

        canvas.restore()
    }

    companion object {
        private const val FLAG_ADJUST_VIEW_BOUNDS = 0x1

        private const val FLAG_USE_MATRIX = 0x2

        private val sTmpRectSrc = ThreadLocal<Rect>()
        private val sTmpRectDst = ThreadLocal<Rect>()
        private val sTmpMatrix = ThreadLocal<Matrix>()

        /**
         * Gives the scale at which the source just fits inside the target. It starts from the
         * width ratio and falls back to the height ratio if the height would overflow. For
         * example, target 300x300 and source 200x100 give 1.5, and 300/1.5 = 200 is at least 100,
         * so the scale stays 1.5 and the image is 300x150. A Float.MAX_VALUE side leaves the other
         * side in control, and a target without area gives 0.
         */
        fun measureScale(targetWidth: Float, targetHeight: Float, sourceWidth: Float, sourceHeight: Float): Float {
            if ((targetWidth <= 0.0f) || (targetHeight <= 0.0f)) {
                return 0.0f
            }

            // find the appropriate scale such that image fits into the given
            // width and height
            var scale = targetWidth / sourceWidth

            val dScaled = targetHeight / scale
            if (dScaled < sourceHeight) {
                scale = targetHeight / sourceHeight
            }

            return scale
        }

        /**
         * Gives the scale at which the source covers the whole target. It starts from the width
         * ratio and switches to the height ratio if the scaled height would fall short. For
         * example, target 300x300 and source 200x100 give 1.5, and 300/1.5 = 200 exceeds 100, so
         * the scale becomes 3 and the image is 600x300. A target without area gives 0.
         */
        fun measureOverscale(targetWidth: Float, targetHeight: Float, sourceWidth: Float, sourceHeight: Float): Float {
            if ((targetWidth <= 0.0f) || (targetHeight <= 0.0f)) {
                return 0.0f
            }

            // find the appropriate scale such that given width and height
            // fits into the image
            var scale = targetWidth / sourceWidth

            val dScaled = targetHeight / scale

            if (dScaled > sourceHeight) {
                scale = targetHeight / sourceHeight
            }

            return scale
        }
    }
}
