/*
 * Shows text that can fade out past its maximum line count, shrink its width to its longest line,
 * send link clicks to a listener, and pass translation settings and view lifecycle calls to a
 * helper. mTextOriginal keeps the text a caller set. onLayout builds a faded copy into
 * mTextModified and shows it through super.setText. A later requestLayout or a new caller setText
 * drops that copy and restores the original. mFlags holds both the configured options and two
 * short-lived guards that stop re-entrant layout while onLayout re-measures with the faded text.
 */
package de.evlator.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Shader
import android.os.Build
import android.text.Layout
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.CharacterStyle
import android.text.style.URLSpan
import android.text.style.UpdateAppearance
import android.util.AttributeSet
import android.view.View
import androidx.annotation.StringRes
import com.google.android.material.textview.MaterialTextView
import de.evlator.translation.Translatable
import de.evlator.widgets.R
import kotlin.math.ceil
import kotlin.math.max

open class TextView @JvmOverloads constructor(ignoreContext: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle) : MaterialTextView(ignoreContext, attrs, defStyleAttr), Translatable {

    var onURLClickListener: OnURLClickListener? = null

    /**
     * Stored as a bit of mFlags; when on, onMeasure narrows an AT_MOST width to the widest
     * laid-out line.
     */
    var adjustViewBounds: Boolean
        get() = mFlags and FLAG_ADJUST_VIEW_BOUNDS != 0
        set(isAdjustViewBounds) {
            // True only when the stored bit differs from the requested value, so setting the same
            // value again skips requestLayout.
            if (mFlags and FLAG_ADJUST_VIEW_BOUNDS == 0 == isAdjustViewBounds) {
                mFlags = mFlags and FLAG_ADJUST_VIEW_BOUNDS.inv() or if (isAdjustViewBounds) FLAG_ADJUST_VIEW_BOUNDS else 0
                requestLayout()
            }
        }

    override var translationKey: String?
        get() = mTextHelper?.translationKey
        set(translationKey) = mTextHelper?.run { this.translationKey = translationKey } ?: Unit

    @get:StringRes
    override var translationRes: Int
        get() = mTextHelper?.translationRes ?: 0
        set(@StringRes translationRes) = mTextHelper?.run { this.translationRes = translationRes } ?: Unit

    override fun setTranslation(translationKey: String?, @StringRes translationRes: Int) {
        mTextHelper?.setTranslation(translationKey, translationRes)
    }

    /**
     * Text last passed in by a caller; restored whenever the faded copy is dropped.
     */
    private var mTextOriginal: CharSequence
    /**
     * Faded copy currently shown, or null while the original is shown; setText compares against it
     * by identity to tell this class's own text from a caller's.
     */
    private var mTextModified: CharSequence? = null
    /**
     * Fade width in pixels; 0 turns fading off.
     */
    private var mTextFadingLength = 0.0f
    /**
     * Holds the FLAG_ options read from attributes or setters and the PFLAG_ guards, which are set
     * only inside onLayout.
     */
    private var mFlags: Int = 0

    init {
        mTextOriginal = text

        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.TextView, defStyleAttr, 0)
        for (i in 0 until array.indexCount) {
            val idx = array.getIndex(i)
            if (idx == R.styleable.TextView_android_adjustViewBounds) {
                mFlags = mFlags and FLAG_ADJUST_VIEW_BOUNDS.inv() or if (array.getBoolean(idx, false)) FLAG_ADJUST_VIEW_BOUNDS else 0
            } else if (idx == R.styleable.TextView_pitCollapsible) {
                mFlags = mFlags and FLAG_COLLAPSIBLE.inv() or if (array.getBoolean(idx, false)) FLAG_COLLAPSIBLE else 0
            } else if (idx == R.styleable.TextView_pitTextFadingLength) {
                mTextFadingLength = array.getDimension(idx, 0.0f)
                // onLayout repeats this check, since breakStrategy can be changed again after
                // inflation.
                if (mTextFadingLength > 0.0f && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && breakStrategy != Layout.BREAK_STRATEGY_SIMPLE) {
                    breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
                }
            }
        }
        // Recycled so the TypedArray can be reused; array must not be read after this.
        array.recycle()
    }

    /**
     * Built after the init block; translated text comes back through this view's setText, so it
     * replaces mTextOriginal like any caller text.
     */
    private val mTextHelper: TextHelper? = object : TextHelper(this, attrs, defStyleAttr) {

        override fun updateTranslation(translationSequence: CharSequence?, translationString: String?) {
            this@TextView.text = translationSequence
        }

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var wspec = widthMeasureSpec
        var hspec = heightMeasureSpec

        // While a non-collapsible faded copy is shown, its inserted newlines alone must decide the
        // line breaks, so width is unbounded and height is fixed to the current height.
        if (mTextModified != null && mFlags and FLAG_COLLAPSIBLE == 0) {
            // force correct string's height calculation
            wspec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            hspec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        }

        // The helper hooks bracket super.onMeasure in this order.
        mTextHelper?.onPreMeasure(wspec, hspec)
        super.onMeasure(wspec, hspec)
        mTextHelper?.onPostMeasure()

        // Resetting to the current width keeps the unbounded measure from widening the view.
        if (mTextModified != null && mFlags and FLAG_COLLAPSIBLE == 0) {
            // set original dimensions
            setMeasuredDimension(width, measuredHeight)
        }

        if (adjustViewBounds && MeasureSpec.getMode(wspec) == MeasureSpec.AT_MOST) {
            val layout = layout
            if (layout != null) {
                var maxWidth = 0
                for (lineNum in 0 until layout.lineCount) {
                    maxWidth = max(maxWidth, ceil(layout.getLineWidth(lineNum)).toInt())
                }
                maxWidth += compoundPaddingLeft + compoundPaddingRight
                // compoundDrawables returns left, top, right, bottom, so indices 1 and 3 are the
                // top and bottom drawables.
                val d = compoundDrawables
                if (d[1] != null) {
                    maxWidth = max(maxWidth, d[1].intrinsicWidth)
                }
                if (d[3] != null) {
                    maxWidth = max(maxWidth, d[3].intrinsicWidth)
                }
                if (maxWidth != measuredWidth) {
                    measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), hspec)
                }
            }
        }
    }

    /**
     * While PFLAG_EAT_REQUEST_LAYOUT is set, requests are dropped. Otherwise any request first
     * restores the original text, so the next layout works out the fade afresh; super.setText
     * leaves mTextOriginal untouched.
     */
    override fun requestLayout() {
        if (mFlags and PFLAG_EAT_REQUEST_LAYOUT == 0) {
            if (mTextModified != null) {
                mTextModified = null
                super.setText(mTextOriginal)
            }
            super.requestLayout()
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // onLayout calls layout() itself, which re-enters here; the nested call only runs
        // super.onLayout.
        if (mFlags and PFLAG_IN_LAYOUT != 0) {
            return
        }
        mFlags = mFlags or PFLAG_IN_LAYOUT

        var layout = layout
        val maxLines = maxLines
        // Fading applies only while the original text is shown, maxLines is positive, a fade width
        // is set and the text needs more lines than maxLines.
        if (mTextModified == null && maxLines > 0 && mTextFadingLength > 0.0f && layout != null && layout.lineCount > maxLines) {
            // Changing the strategy would request a layout and so restore the text; eating that
            // request keeps this pass, and re-measuring at the current bounds rebuilds the layout
            // with simple breaking.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && breakStrategy != Layout.BREAK_STRATEGY_SIMPLE) {
                mFlags = mFlags or PFLAG_EAT_REQUEST_LAYOUT

                breakStrategy = Layout.BREAK_STRATEGY_SIMPLE

                measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY))
                layout(left, top, right, bottom)

                mFlags = mFlags and PFLAG_EAT_REQUEST_LAYOUT.inv()

                // Re-read because the measure above can replace the Layout object.
                layout = this.layout
            }

            val newText = SpannableStringBuilder(mTextOriginal)

            if (mFlags and FLAG_COLLAPSIBLE == 0) {
                // break the text after each visible line so the remainder ends up on the last line, which fades out
                var newlineOffset = 0
                for (line in maxLines - 2 downTo 0) {
                    val end = layout.getLineVisibleEnd(line)
                    newText.insert(end, "\n")
                    ++newlineOffset
                    while (Character.isSpaceChar(newText[end + 1])) {
                        newText.delete(end + 1, end + 2)
                        --newlineOffset
                    }
                }
                // In RTL the line ends on the left, so the fade covers the first mTextFadingLength
                // pixels. In LTR, with a text area width of 300 and a fade of 24, the gradient runs
                // from 276 to 300.
                val textWidth = (right - left - compoundPaddingLeft - compoundPaddingRight).toFloat()
                val fadeSpan = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    FadeSpan(0.0f, mTextFadingLength)
                } else {
                    FadeSpan(textWidth - mTextFadingLength, textWidth)
                }
                // Covers the last visible line and all text after it, which now forms one line.
                newText.setSpan(fadeSpan, layout.getLineStart(maxLines - 1) + newlineOffset, newText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                // Set before super.setText, whose layout request would otherwise restore the
                // original text at once.
                mFlags = mFlags or PFLAG_EAT_REQUEST_LAYOUT
                mTextModified = newText
                super.setText(newText, BufferType.SPANNABLE)
                // The unbounded width keeps the long last line unwrapped, so it runs to the edge
                // where the fade ends it.
                measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY))
                layout(left, top, right, bottom)
                mFlags = mFlags and PFLAG_EAT_REQUEST_LAYOUT.inv()

                invalidate()
            } else {
                // Collapsible text gets no newlines; the fade ends where the last visible line's
                // text ends. A line starting at x 0 and 180 wide, with fade 24, fades from 156 to
                // 180.
                val spanStartX = layout.getPrimaryHorizontal(layout.getLineStart(maxLines - 1))
                val spanEndX = spanStartX + layout.getLineWidth(maxLines - 1)

                val fadeSpan = FadeSpan(spanEndX - mTextFadingLength, spanEndX)
                newText.setSpan(fadeSpan, layout.getLineStart(maxLines - 1), layout.text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                mFlags = mFlags or PFLAG_EAT_REQUEST_LAYOUT
                mTextModified = newText
                super.setText(newText, BufferType.SPANNABLE)
                // Exact width here, since wrapping must match the view as before.
                measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY))
                layout(left, top, right, bottom)
                mFlags = mFlags and PFLAG_EAT_REQUEST_LAYOUT.inv()

                invalidate()
            }
        }

        mFlags = mFlags and PFLAG_IN_LAYOUT.inv()
    }

    /**
     * Null becomes empty. Any text other than the shown faded copy becomes the new original and
     * drops the copy. The faded copy passed back with the same content as the original is ignored.
     */
    override fun setText(text: CharSequence?, type: BufferType) {
        var textNotNull = text ?: ""

        if (textNotNull !== mTextModified) {
            mTextModified = null
            mTextOriginal = textNotNull
        } else if (textNotNull.contentEquals(mTextOriginal)) {
            return
        }

        super.setText(textNotNull, type)

        // Link rewriting runs only for SPANNABLE requests whose text carries URLSpans.
        if (type == BufferType.SPANNABLE && textNotNull is Spanned && textNotNull.getSpans(0, textNotNull.length, URLSpan::class.java).isNotEmpty()) {
            val spannable = SpannableString(text)
            // Starts true and turns false after the first swapped span; the second pass over
            // textNotNull runs only if the copy gave none.
            var replaced = true

            var spans: Array<URLSpan> = spannable.getSpans(0, spannable.length, URLSpan::class.java)
            if (spans != null) {
                for (span in spans) {
                    val start = spannable.getSpanStart(span)
                    val end = spannable.getSpanEnd(span)
                    val flags = spannable.getSpanFlags(span)
                    // Chosen by URL prefix: mailto: gives MailToURLSpan, tel: gives TelURLSpan,
                    // anything else SimpleURLSpan; start, end and flags are kept.
                    val urlSpan: URLSpan = if (span.url.startsWith("mailto:")) {
                        MailToURLSpan(span.url)
                    } else if (span.url.startsWith("tel:")) {
                        TelURLSpan(span.url)
                    } else {
                        SimpleURLSpan(span.url)
                    }

                    spannable.removeSpan(span)
                    spannable.setSpan(urlSpan, start, end, flags)
                    replaced = false
                }
            }

            if (replaced) {
                spans = textNotNull.getSpans(0, textNotNull.length, URLSpan::class.java)
                if (spans != null) {
                    for (span in spans) {
                        val start = textNotNull.getSpanStart(span)
                        val end = textNotNull.getSpanEnd(span)
                        val flags = textNotNull.getSpanFlags(span)
                        val urlSpan: URLSpan = if (span.url.startsWith("mailto:")) {
                            MailToURLSpan(span.url)
                        } else if (span.url.startsWith("tel:")) {
                            TelURLSpan(span.url)
                        } else {
                            SimpleURLSpan(span.url)
                        }

                        spannable.removeSpan(span)
                        spannable.setSpan(urlSpan, start, end, flags)
                        replaced = false
                    }
                }
            }

            // Shows the rewritten copy without making it mTextOriginal, and installs
            // LinkMovementMethod so taps reach the spans' onClick.
            if (!replaced) {
                if (text !== spannable) {
                    super.setText(spannable, BufferType.SPANNABLE)
                }
                movementMethod = LinkMovementMethod.getInstance()
            }
        }
    }

    /**
     * Each of these hooks runs the superclass first, then the helper if present.
     */
    override fun drawableStateChanged() {
        super.drawableStateChanged()

        mTextHelper?.drawableStateChanged()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        mTextHelper?.onDraw(canvas)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        mTextHelper?.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        mTextHelper?.onDetachedFromWindow()
    }

    /**
     * FLAG_ bits are options; PFLAG_ bits are held only during onLayout's own measure and layout
     * calls.
     */
    companion object {
        private const val FLAG_ADJUST_VIEW_BOUNDS = 1 shl 1
        private const val FLAG_COLLAPSIBLE = 1 shl 2
        private const val PFLAG_EAT_REQUEST_LAYOUT = 1 shl 3
        private const val PFLAG_IN_LAYOUT = 1 shl 4

        /**
         * Methods default to no-ops so implementers override only what they need; a set listener
         * still takes over every click, even through an empty method.
         */
        interface OnURLClickListener {
            fun onMailURLClick(view: View, url: String) {}
            fun onTelURLClick(view: View, url: String) {}
            fun onURLClick(view: View, url: String) {}
        }

        /**
         * When the clicked view is this TextView and has a listener, the listener gets the URL;
         * otherwise URLSpan's own click runs.
         */
        private open class SimpleURLSpan(url: String?) : URLSpan(url) {

            override fun onClick(widget: View) {
                val onURLClickListener = (widget as? TextView)?.onURLClickListener
                if (onURLClickListener != null) {
                    onURLClickListener.onURLClick(widget, url)
                } else {
                    super.onClick(widget)
                }
            }

        }

        /**
         * Without a listener, super.onClick goes through SimpleURLSpan.onClick, which also finds
         * none and falls back to URLSpan.
         */
        private class MailToURLSpan(url: String) : SimpleURLSpan(url) {

            override fun onClick(widget: View) {
                val onURLClickListener = (widget as? TextView)?.onURLClickListener
                if (onURLClickListener != null) {
                    onURLClickListener.onMailURLClick(widget, url)
                } else {
                    super.onClick(widget)
                }
            }

        }

        /**
         * Extends URLSpan directly, so the fallback is URLSpan's own click.
         */
        private open class TelURLSpan(url: String?) : URLSpan(url) {

            override fun onClick(widget: View) {
                val onURLClickListener = (widget as? TextView)?.onURLClickListener
                if (onURLClickListener != null) {
                    onURLClickListener.onTelURLClick(widget, url)
                } else {
                    super.onClick(widget)
                }
            }

        }

        /**
         * Paints a horizontal gradient from the text color at startX to the same color with zero
         * alpha at endX; CLAMP keeps text solid before startX and invisible after endX.
         */
        private class FadeSpan(private val startX: Float, private val endX: Float) : CharacterStyle(), UpdateAppearance {
            private var mShader: Shader? = null
            private var mShaderColor: Int = 0

            override fun updateDrawState(tp: TextPaint) {
                // The shader is cached and rebuilt only when the paint color changes, for example
                // 0xFF336699 fading to 0x00336699.
                if (mShader == null || mShaderColor != tp.color) {
                    mShaderColor = tp.color
                    mShader = LinearGradient(startX, 0.0f, endX, 0.0f, mShaderColor, mShaderColor and 0x00ffffff, Shader.TileMode.CLAMP)
                }
                tp.shader = mShader
            }
        }
    }

}
