/*
 * Helper that a TextView subclass owns to get per-state font styles, a drawn underline and
 * translated text. The view forwards its drawableStateChanged, measure, onDraw and attach and
 * detach calls here. onPreMeasure and onPostMeasure must wrap the real measure so the text is
 * measured with the stateless typeface and then drawn with the state's typeface. mCurrentFontStyle
 * holds the style last applied, so updateTypeface skips work when the state's style has not
 * changed. The translation object relays its text to the abstract updateTranslation, which the
 * subclass implements.
 */
package de.evlator.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.StateSet
import de.evlator.translation.Translatable
import de.evlator.translation.Translation
import de.evlator.widget.util.DimensionUtil
import de.evlator.widget.util.IntStateList
import de.evlator.widget.util.TypefaceUtil
import de.evlator.widgets.R
import kotlin.math.max
import kotlin.math.min

/**
 * Adds the PitTextHelper attributes to a text view; the view calls the matching methods from its
 * own overrides:
 * - pitTranslationKey / pitTranslationRes: the text comes from the translation while the view is
 *   attached, handed to [updateTranslation].
 * - pitFont, pitFontStyle, pitFontStylePressed, pitFontStyleSelected: the typeface of the font in
 *   the style of the current drawable state (see TypefaceUtil).
 * - pitFontMeasureWithStyle: true measures the view in the style of its state, so a state change
 *   may change its size; by default it is measured in the style of no state (pitFontStyle) and a
 *   state's style only changes the drawing.
 * - pitUnderlineSize, pitUnderlineMargin: an underline of that height, that far below the
 *   baseline, in the text colour; both may be state lists. pitUnderlineBreak underlines each line,
 *   otherwise one underline under the last line spans the width of the text.
 */
abstract class TextHelper(private val mView: android.widget.TextView, attrs: AttributeSet?, defStyleAttr: Int) : Translatable {

    /**
     * Anonymous Translation whose only job is to pass each text change on to this helper's
     * abstract updateTranslation.
     */
    private val mTranslation = object : Translation() {
        override fun updateTranslation(translationText: CharSequence?, translationString: String?) {
            this@TextHelper.updateTranslation(translationText, translationString)
        }
    }

    override var translationKey: String?
        get() = mTranslation.translationKey
        set(value) { mTranslation.translationKey = value }

    override var translationRes: Int
        get() = mTranslation.translationRes
        set(value) { mTranslation.translationRes = value }

    override fun setTranslation(translationKey: String?, translationRes: Int) {
        mTranslation.setTranslation(translationKey, translationRes)
    }

    /**
     * The text of the translation has changed; both are null when there is none.
     */
    abstract fun updateTranslation(translationSequence: CharSequence?, translationString: String?)

    private var mFont: String? = null
    private var mFontStyle: IntStateList? = null
    private var mFontMeasureWithStyle = false
    /**
     * Style last applied; starts at TypefaceUtil.INVALID and is compared in updateTypeface so that
     * states with the same style cause no typeface swap.
     */
    private var mCurrentFontStyle = TypefaceUtil.INVALID
    private var mUnderlineSize: IntStateList? = null
    private var mUnderlineMargin: IntStateList? = null
    private var mUnderlineBreak = false
    /**
     * Created on the first underline draw and reused, so onDraw does not allocate a Paint each
     * time.
     */
    private var mUnderlinePaint: Paint? = null

    init {
        val context = mView.context
        var translationKey: String? = null
        var translationRes = 0
        var hasFont = false
        // Iterating indexCount visits only the attributes actually set in XML or the style, so the
        // fields of unset attributes keep their defaults.
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.PitTextHelper, defStyleAttr, 0)
        for (i in 0 until a.indexCount) {
            when (val idx = a.getIndex(i)) {
                R.styleable.PitTextHelper_pitFont -> {
                    mFont = a.getString(idx)
                    hasFont = true
                }
                // Any style attribute alone, even without pitFont, enables state-dependent styles,
                // with mFont left null.
                R.styleable.PitTextHelper_pitFontStyle,
                R.styleable.PitTextHelper_pitFontStylePressed,
                R.styleable.PitTextHelper_pitFontStyleSelected -> hasFont = true
                R.styleable.PitTextHelper_pitFontMeasureWithStyle -> mFontMeasureWithStyle = a.getBoolean(idx, false)
                R.styleable.PitTextHelper_pitTranslationKey -> translationKey = a.getString(idx)
                R.styleable.PitTextHelper_pitTranslationRes -> translationRes = a.getResourceId(idx, 0)
                R.styleable.PitTextHelper_pitUnderlineBreak -> mUnderlineBreak = a.getBoolean(idx, false)
                R.styleable.PitTextHelper_pitUnderlineMargin -> mUnderlineMargin = DimensionUtil.loadDimensionPixelOffset(context, a, idx, 0)
                R.styleable.PitTextHelper_pitUnderlineSize -> mUnderlineSize = DimensionUtil.loadDimensionPixelSize(context, a, idx, 0)
            }
        }
        a.recycle()

        if (hasFont) {
            // The style state list is loaded separately from the same attributes, and
            // updateTypeface applies the style for the current drawable state immediately.
            mFontStyle = TypefaceUtil.loadStateListFromAttributes(context, attrs, defStyleAttr)
            updateTypeface()
        }
        // Stored only; the text is set once the view is attached.
        setTranslation(translationKey, translationRes)
    }

    private fun getTypeface(flags: Int): Typeface = TypefaceUtil.getTypeface(mView.context, mFont, flags)

    private fun updateTypeface() {
        // Without any font attribute mFontStyle is null and the typeface is never touched.
        val style = mFontStyle?.getValueForState(mView.drawableState) ?: return
        if (style != mCurrentFontStyle) {
            mCurrentFontStyle = style
            if (mFontMeasureWithStyle) {
                // Setting the view's typeface relays out the text, so the measured size follows
                // the style.
                mView.typeface = getTypeface(style)
            } else {
                // The size does not depend on the state's style, so only the drawing changes.
                mView.paint.typeface = getTypeface(style)
                // Changing the paint alone does not schedule a redraw, hence the explicit
                // invalidate.
                mView.invalidate()
            }
        }
    }

    fun drawableStateChanged() {
        updateTypeface()
        // Underline size and margin may differ per state, so a state change redraws even when the
        // typeface stays the same.
        if (mUnderlineSize != null) {
            mView.invalidate()
        }
    }

    fun onPreMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val styles = mFontStyle ?: return
        if (!mFontMeasureWithStyle) {
            // Measuring with the empty-state style keeps the size the same whatever the state is.
            mView.paint.typeface = getTypeface(styles.getValueForState(StateSet.NOTHING))
        }
    }

    fun onPostMeasure() {
        if (mFontStyle != null && !mFontMeasureWithStyle) {
            // Must follow the measure; otherwise the text would be drawn in the stateless style
            // until the style next changes.
            mView.paint.typeface = getTypeface(mCurrentFontStyle)
        }
    }

    fun onDraw(canvas: Canvas) {
        val state = mView.drawableState
        val size = mUnderlineSize?.getValueForState(state) ?: return
        val layout = mView.layout
        // A size of zero in the current state hides the underline; without a layout or lines there
        // are no text positions to underline.
        if (size <= 0 || layout == null || layout.lineCount == 0) {
            return
        }
        val margin = mUnderlineMargin?.getValueForState(state) ?: 0
        val paint = mUnderlinePaint ?: Paint().also { mUnderlinePaint = it }
        // Read on every draw so the underline follows the text colour of the current state.
        paint.color = mView.currentTextColor
        // The layout is drawn at the compound padding, its first baseline at the view's baseline.
        val dx = mView.compoundPaddingLeft.toFloat()
        val dy = (mView.baseline - layout.getLineBaseline(0) + margin).toFloat()
        if (mUnderlineBreak) {
            for (line in 0 until layout.lineCount) {
                val y = dy + layout.getLineBaseline(line)
                // Each line gets its own bar from its left edge to its right edge, size pixels
                // tall from y downward.
                canvas.drawRect(dx + layout.getLineLeft(line), y, dx + layout.getLineRight(line), y + size, paint)
            }
        } else {
            // left starts at Float.MAX_VALUE and right at 0, so the loop ends with the leftmost
            // line start and the rightmost line end.
            var left = Float.MAX_VALUE
            var right = 0f
            for (line in 0 until layout.lineCount) {
                left = min(left, layout.getLineLeft(line))
                right = max(right, layout.getLineRight(line))
            }
            // The single bar sits under the baseline of the last line.
            val y = dy + layout.getLineBaseline(layout.lineCount - 1)
            canvas.drawRect(dx + left, y, dx + right, y + size, paint)
        }
    }

    fun onAttachedToWindow() {
        // Paired with onDetachedFromWindow; the view must call both from its own attach and detach
        // overrides.
        mTranslation.attach(mView.resources)
    }

    fun onDetachedFromWindow() {
        mTranslation.detach()
    }
}
