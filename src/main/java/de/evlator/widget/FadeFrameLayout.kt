/*
 * Fades the child views in and out by animating the view's alpha, and tracks touch pointers so
 * that a gesture begun while visible can still be ended after a hide. show and hide set the target
 * state in the PFLAG_SHOWN bit and then start, reverse or cut short a timed fade marked by
 * PFLAG_ANIMATE. computeScroll advances that fade on each drawn frame, measuring from mOffsetTime,
 * and posts the next frame until the fade ends. dispatchDraw stops drawing the children once
 * neither bit is set. dispatchTouchEvent records the pointer ids it consumes while shown; while
 * hidden it lets only those pointers through, so onInterceptTouchEvent can take them away from the
 * children.
 */
package de.evlator.widget

import android.animation.TimeInterpolator
import android.content.Context
import android.graphics.Canvas
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import de.evlator.widgets.R
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

open class FadeFrameLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Default fade length in milliseconds for both directions, used when the attributes give
         * none.
         */
        private const val sDefaultAnimationDuration = 250
        /**
         * Bit set when the target state is visible, whether or not the fade towards it has
         * finished.
         */
        private const val PFLAG_SHOWN = 0x0001
        /**
         * Bit set while a fade is running; together with PFLAG_SHOWN it gives the fade's
         * direction.
         */
        private const val PFLAG_ANIMATE = 0x0002
    }

    private var mFlags = 0
    private var mDuration = sDefaultAnimationDuration
    private var mDurationHide = sDefaultAnimationDuration
    private var mInterpolator: TimeInterpolator? = null
    /**
     * Uptime in milliseconds at which the current fade counts as started; -1 means not yet
     * started, and computeScroll takes it from the clock on the next frame.
     */
    private var mOffsetTime = -1L

    /**
     * Ids of pointers whose events were consumed while shown; only the first mActivePointersLength
     * entries are valid, kept in arrival order with no gaps.
     */
    private var mActivePointers: IntArray? = null
    private var mActivePointersLength = 0

    init {
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.FadeFrameLayout,
            defStyleAttr,
            0
        ).let { a ->
            var enableDuration = 0
            var enableDurationHide = 0
            // Only attributes actually present are iterated, so the enable markers record which
            // durations were given explicitly.
            for (i in 0 until a.indexCount) {
                val index = a.getIndex(i)
                if (index == R.styleable.FadeFrameLayout_android_visible) {
                    // Without android:visible the bit stays clear, so the layout starts hidden.
                    mFlags = (mFlags and PFLAG_SHOWN.inv()) or if (a.getBoolean(
                            index,
                            false
                        )
                    ) PFLAG_SHOWN else 0
                } else if (index == R.styleable.FadeFrameLayout_android_duration) {
                    // Clamped to at least 1 because computeScroll divides elapsed time by it.
                    mDuration = a.getInteger(
                        index,
                        sDefaultAnimationDuration
                    ).coerceAtLeast(1)
                    enableDuration = 1
                } else if (index == R.styleable.FadeFrameLayout_android_interpolator) {
                    a.getResourceId(index, 0).let { resId ->
                        if (resId != 0) {
                            // A resource id of 0 is skipped, which leaves the fade linear.
                            mInterpolator = AnimationUtils.loadInterpolator(
                                context,
                                resId
                            ) as TimeInterpolator
                        }
                    }
                } else if (index == R.styleable.FadeFrameLayout_durationHide) {
                    mDurationHide = a.getInteger(
                        index,
                        sDefaultAnimationDuration
                    ).coerceAtLeast(1)
                    enableDurationHide = 1
                }
            }
            a.recycle()

            // A lone android:duration sets both directions, while an explicit durationHide keeps
            // its own value. Example: duration 400 alone gives 400/400; duration 400 with
            // durationHide 100 gives 400/100.
            if (enableDuration != 0 && enableDurationHide == 0) mDurationHide =
                mDuration
        }
        // The starting alpha matches the state with no fade running.
        alpha = if ((mFlags and PFLAG_SHOWN) == 0) 0F else 1F
    }

    override fun computeScroll() {
        // Runs only while a fade is active; it is reached through drawing, so a frame must be
        // requested for the fade to advance.
        if ((mFlags and PFLAG_ANIMATE) != 0) {
            // Progress is the elapsed time over the duration of the current direction, clamped to
            // 0..1. Example: when hiding with mDurationHide 250, 100 ms after the first frame
            // gives 0.4, which is alpha 0.6 when linear.
            var factor = SystemClock.uptimeMillis().let { t ->
                if (mOffsetTime == -1L) mOffsetTime = t
                if ((mFlags and PFLAG_SHOWN) == 0) ((t - mOffsetTime
                        ).toFloat() / mDurationHide)
                    .coerceIn(0F, 1F) else ((t - mOffsetTime
                        ).toFloat() / mDuration)
                    .coerceIn(0F, 1F)
            }
            // The end is judged before the interpolator runs, so the fade finishes on time even if
            // the interpolator does not return exactly 1.
            if (factor == 1F) {
                mFlags = mFlags and PFLAG_ANIMATE.inv()
                // animation is over, no more drawing needed
                setWillNotDraw(true)
            }
            mInterpolator?.let { factor = it.getInterpolation(factor) }
            alpha = if ((mFlags and PFLAG_SHOWN) == 0) 1 - factor else factor
            // No frame is requested once the fade has ended, and that stops the loop.
            if ((mFlags and PFLAG_ANIMATE) != 0) {
                postInvalidateOnAnimation()
            }
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        // 0x3 covers both bits: the children are drawn while visible or during any fade, and
        // skipped once fully hidden.
        if ((mFlags and 0x3) != 0) super.dispatchDraw(canvas)
    }

    /**
     * Makes the layout visible, fading in from alpha 0 when attached and force is false, and
     * otherwise jumping to alpha 1; force also cuts short a fade-in that is already running.
     */
    @JvmOverloads
    fun show(
        force: Boolean = false
    ) {
        // Already visible or fading in, so only force has an effect: it snaps a running fade-in to
        // its end.
        if ((mFlags and PFLAG_SHOWN) != 0) {
            if (force && (mFlags and PFLAG_ANIMATE) != 0) {
                mFlags = mFlags and PFLAG_ANIMATE.inv()
                mOffsetTime = -1L
                // animation is over, no more drawing needed
                setWillNotDraw(true)
                alpha = 1F
                invalidate()
            }
            return
        }
        mFlags = mFlags or PFLAG_SHOWN
        if (isAttachedToWindow && !force) {
            if ((mFlags and PFLAG_ANIMATE) != 0) {
                // A fade-out that has begun is reversed from its current point, turning hide
                // progress p into show progress 1 - p by moving mOffsetTime back. Example: with
                // mDurationHide 200 and mDuration 100, 50 ms into the hide gives p 0.25, so
                // mOffsetTime = t - 75 and the fade-in resumes at 0.75.
                if (mOffsetTime != -1L) {
                    val t = SystemClock.uptimeMillis()
                    val diff = t - mOffsetTime
                    // A fade-out that has run longer than mDurationHide makes the fade-in start
                    // again from 0 on the next frame.
                    if (diff > mDurationHide) mOffsetTime =
                        -1L else mOffsetTime = t - (mDuration - (mDuration * ((diff
                            ).toFloat() / mDurationHide)).toLong())
                } else {
                    // The fade-out has not drawn a frame yet, so there is nothing to reverse and
                    // the layout jumps straight to visible.
                    mFlags = mFlags and PFLAG_ANIMATE.inv()
                    mOffsetTime = -1L
                    // animation is over, no more drawing needed
                    setWillNotDraw(true)
                    alpha = 1F
                    invalidate()
                }
            } else {
                // A fresh fade-in leaves mOffsetTime at -1 so that its clock starts on the first
                // frame computeScroll handles.
                mFlags = mFlags or PFLAG_ANIMATE
                mOffsetTime = -1L
                // this will make sure it is drawn during animation
                setWillNotDraw(false)
                alpha = 0F
                invalidate()
            }
        } else {
            // Detached or forced: no frames will run the fade, so the final state is set at once.
            mFlags = mFlags and PFLAG_ANIMATE.inv()
            mOffsetTime = -1L
            // animation is over, no more drawing needed
            setWillNotDraw(true)
            alpha = 1F
            invalidate()
        }
    }

    /**
     * Mirror of show for the hidden direction, fading out over mDurationHide; the call to
     * requestDisallowInterceptTouchEvent comes before any fade handling.
     */
    @JvmOverloads
    fun hide(
        force: Boolean = false
    ) {
        if ((mFlags and PFLAG_SHOWN) == 0) {
            if (force && (mFlags and PFLAG_ANIMATE) != 0) {
                mFlags = mFlags and PFLAG_ANIMATE.inv()
                mOffsetTime = -1L
                // animation is over, no more drawing needed
                setWillNotDraw(true)
                alpha = 0F
                invalidate()
            }
            return
        }
        mFlags = mFlags and PFLAG_SHOWN.inv()
        // make sure it will stop getting events
        requestDisallowInterceptTouchEvent(false)
        if (!isAttachedToWindow) {
            mFlags = mFlags and PFLAG_ANIMATE.inv()
            mOffsetTime = -1L
            // animation is over, no more drawing needed
            setWillNotDraw(true)
            alpha = 0F
            invalidate()
        } else if (force) {
            if ((mFlags and PFLAG_ANIMATE) != 0) {
                mFlags = mFlags and PFLAG_ANIMATE.inv()
                mOffsetTime = -1L
                // animation is over, no more drawing needed
                setWillNotDraw(true)
                alpha = 0F
                invalidate()
            } else {
                // No fade is running, so only alpha needs setting.
                alpha = 0F
                invalidate()
            }
        } else {
            if ((mFlags and PFLAG_ANIMATE) != 0) {
                if (mOffsetTime != -1L) {
                    val t = SystemClock.uptimeMillis()
                    val diff = t - mOffsetTime
                    // Uses the same mapping as show with the durations swapped; a fade-in at or
                    // past mDuration makes the fade-out restart from 0.
                    if (diff >= mDuration) mOffsetTime = -1L else mOffsetTime = t - (mDurationHide - (mDurationHide * ((diff
                        ).toFloat() / mDuration)).toLong())
                } else {
                    mFlags = mFlags and PFLAG_ANIMATE.inv()
                    mOffsetTime = -1L
                    // animation is over, no more drawing needed
                    setWillNotDraw(true)
                    alpha = 0F
                    invalidate()
                }
            } else {
                mFlags = mFlags or PFLAG_ANIMATE
                mOffsetTime = -1L
                // this will make sure it is drawn during animation
                setWillNotDraw(false)
                alpha = 1F
                invalidate()
            }
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // While hidden, a pointer still tracked from the visible phase is dropped from the list
        // and the event is intercepted, which takes the rest of that gesture away from the
        // children.
        if ((mFlags and PFLAG_SHOWN) == 0 && mActivePointersLength > 0)
            ev.getPointerId(ev.actionIndex).let { pointerId ->
                for (i in mActivePointersLength - 1 downTo 0)
                    if (mActivePointers!![i] == pointerId) {
                        // Removal shifts the later entries left to keep the list packed. Example:
                        // removing 5 from [3, 5, 7] copies 7 into index 1 and the length drops to
                        // 2.
                        if ((i + 1) < mActivePointersLength) System.arraycopy(
                            mActivePointers,
                            i + 1,
                            mActivePointers,
                            i,
                            mActivePointersLength - i - 1
                        )
                        mActivePointersLength--
                        return true
                    }
            }
        return super.onInterceptTouchEvent(ev)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // While hidden, an event goes to the base dispatch only if its pointer is still tracked,
        // and that dispatch can then reach onInterceptTouchEvent; every other event is reported as
        // unhandled.
        if ((mFlags and PFLAG_SHOWN) == 0) {
            if (mActivePointersLength > 0) ev.getPointerId(ev.actionIndex).let { pointerId ->
                for (i in mActivePointersLength - 1 downTo 0)
                    if (mActivePointers!![i] == pointerId) return super.dispatchTouchEvent(ev)
            }
            return false
        }
        // Pointers are tracked only for events that the base dispatch consumed.
        if (super.dispatchTouchEvent(
                ev
            )
        ) ev.actionMasked.let { action ->
            ev.getPointerId(ev.actionIndex).let { pointerId ->
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_UP) {
                    // An up or cancel for a tracked pointer ends its tracking; for an untracked
                    // pointer the loop finds nothing and true is still returned.
                    for (i in mActivePointersLength - 1 downTo 0)
                        if (mActivePointers!![i] == pointerId) {
                            if ((i + 1) < mActivePointersLength) System.arraycopy(
                                mActivePointers,
                                i + 1,
                                mActivePointers,
                                i,
                                mActivePointersLength - i - 1
                            )
                            mActivePointersLength--
                            return true
                        }
                } else {
                    // Any other action records its pointer once, and a pointer already in the list
                    // is not added again.
                    for (i in mActivePointersLength - 1 downTo 0)
                        if (mActivePointers!![i] == pointerId) return true
                    // grow the pointer array when it is full
                    (mActivePointers?.let {
                        // The array grows by one slot at a time and is created with size 1 on
                        // first use.
                        if (it.size == mActivePointersLength) IntArray(mActivePointersLength + 1).apply {
                            mActivePointers = it.run {
                                System.arraycopy(
                                    this,
                                    0,
                                    this@apply,
                                    0,
                                    size
                                )
                                this@apply
                            }
                        } else it
                    } ?: IntArray(1).apply { mActivePointers = this }).run {
                        this[mActivePointersLength++] = pointerId
                    }
                }
                return true
            }
        }
        return false
    }

    /**
     * True only when hidden with no fade-out still running, which is when the children stop being
     * drawn.
     */
    val isCompletelyHidden: Boolean
        get() = (mFlags and (PFLAG_SHOWN or PFLAG_ANIMATE)) == 0

    /**
     * Reflects only the target state, so it is already true during a fade-out.
     */
    val isHidden: Boolean
        get() = (mFlags and (PFLAG_SHOWN)) == 0

    override fun onDetachedFromWindow() {
        // Without a window no frames come to finish a fade, so a running fade jumps to the end
        // state of its direction.
        if ((mFlags and PFLAG_ANIMATE) != 0) {
            mFlags = mFlags and PFLAG_ANIMATE.inv()
            mOffsetTime = -1L
            // animation is over, no more drawing needed
            setWillNotDraw(true)
            alpha = if ((mFlags and PFLAG_SHOWN) == 0) 0F else 1F
            invalidate()
        }
        super.onDetachedFromWindow()
    }

}
