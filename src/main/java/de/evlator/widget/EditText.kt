/*
 * AppCompat text field whose hint, not its text, carries the translation supplied by a TextHelper,
 * and which can hide that hint while focused. The pitHintFocusHide attribute sets a bit in mFlags
 * at construction. When that bit is set, onFocusChanged parks the hint in mLastHint on gaining
 * focus and puts it back on losing it. While the field is focused, updateTranslation writes into
 * mLastHint instead of the hint, so a translation arriving mid-focus appears once focus leaves.
 * Lifecycle, drawing and measuring calls are forwarded to the helper.
 */
package de.evlator.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatEditText

import de.evlator.translation.Translatable
import de.evlator.widgets.R

/**
 * Extends appcompat EditText class with additional features:
 * <lu>
 *     <li>automated translation handling</li>
 *     <li>optionally hides hint on focus automatically</li>
 * </lu>
 * **pitHintFocusHide="true|false"**
 * <lu>
 *     <li>true - when component is focused set no hint</li>
 *     <li>false (default) - the hint stays visible on focus</li>
 * </lu>
 */
open class EditText @JvmOverloads constructor(
    ignoreContext: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle,
) : AppCompatEditText(ignoreContext, attrs, defStyleAttr), Translatable {
    private val mTextHelper: TextHelper?
    private var mLastHint: CharSequence? = null
    private var mFlags = 0

    init {
        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.EditText, defStyleAttr, 0)
        run {
            var i = 0
            val count = array.indexCount
            while (i < count) {
                val attr = array.getIndex(i)
                if (attr == R.styleable.EditText_pitHintFocusHide) {
                    // Clears the bit, then sets it only when the attribute is true, so a false
                    // value leaves the flag off.
                    mFlags = (mFlags and FLAG_HINT_FOCUS_HIDE.inv()) or
                    (if (array.getBoolean(attr, false)) FLAG_HINT_FOCUS_HIDE else 0)
                }
                ++i
            }
        }
        array.recycle()

        mTextHelper = object : TextHelper(this@EditText, attrs, defStyleAttr) {
            override fun updateTranslation(translationSequence: CharSequence?, translationString: String?) {
                // While the hint is hidden for focus, the new translation goes to mLastHint, so it
                // is restored on blur rather than shown now.
                if ((mFlags and FLAG_HINT_FOCUS_HIDE) != 0 && isFocused) {
                    mLastHint = translationSequence
                } else if (!hint.contentEquals(translationSequence)) {
                    hint = translationSequence
                }
            }
        }
    }

    override var translationKey: String?
        get() = mTextHelper?.translationKey
        set(value) { mTextHelper?.translationKey = value }
    override var translationRes: Int
        get() = mTextHelper?.translationRes ?: 0
        set(value) { mTextHelper?.translationRes = value }
    override fun setTranslation(translationKey: String?, translationRes: Int) { mTextHelper?.setTranslation(translationKey, translationRes) }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mTextHelper?.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mTextHelper?.onDetachedFromWindow()
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        mTextHelper?.drawableStateChanged()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        mTextHelper?.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        mTextHelper?.onPreMeasure(widthMeasureSpec, heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        mTextHelper?.onPostMeasure()
    }

    /**
     * The hint is swapped before super runs, so the framework's focus handling and any focus
     * listener already see the hidden or restored hint.
     */
    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        if ((mFlags and FLAG_HINT_FOCUS_HIDE) != 0) {
            if (focused) {
                // e.g. on gaining focus the hint "Name" moves to mLastHint and the field shows
                // none; on losing focus "Name" returns.
                mLastHint = hint
                hint = null
            } else {
                hint = mLastHint
                mLastHint = null
            }
        }

        super.onFocusChanged(focused, direction, previouslyFocusedRect)
    }

    companion object {
        private const val FLAG_HINT_FOCUS_HIDE = 1
    }
}
