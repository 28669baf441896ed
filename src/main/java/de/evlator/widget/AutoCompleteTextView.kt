package de.evlator.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet

import com.google.android.material.textfield.MaterialAutoCompleteTextView

import de.evlator.translation.Translatable
import de.evlator.widgets.R

/**
 * Extends material AutoCompleteTextView class with additional features:
 * <lu>
 *     <li>automated translation handling</li>
 *     <li>when set, the dropdown is shown again if the view gains focus</li>
 * </lu>
 * **pitFilterOnFocus="never|threshold|always"**
 * <lu>
 *     <li>never (default) - no automated actions are performed - until the input is changed (threshold is trespassed) dropdown is hidden</li>
 *     <li>threshold - if the text is at least threshold characters long the dropdown is shown again when focus is gained</li>
 *     <li>always - if a filter is set the dropdown is shown every time focus is gained; filtering is enabled while focused</li>
 * </lu>
 */
open class AutoCompleteTextView @JvmOverloads constructor(
    ignoreContext: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.autoCompleteTextViewStyle,
) : MaterialAutoCompleteTextView(ignoreContext, attrs, defStyleAttr), Translatable {
    private val mTextHelper: TextHelper?
    private var mFilterOnFocus = 0

    init {
        // Only pitFilterOnFocus is read; when it is absent the mode stays at 0, which is "never".
        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.AutoCompleteTextView, defStyleAttr, 0)
        run {
            var i = 0
            val count = array.indexCount
            while (i < count) {
                val attr = array.getIndex(i)
                if (attr == R.styleable.AutoCompleteTextView_pitFilterOnFocus) {
                    mFilterOnFocus = array.getInt(attr, FILTER_ON_FOCUS_NEVER)
                }
                ++i
            }
        }
        // The styled attributes are recycled before TextHelper reads attrs itself.
        array.recycle()

        // Translated text replaces the whole input text, not the hint.
        mTextHelper = object : TextHelper(this, attrs, defStyleAttr) {
            override fun updateTranslation(translationSequence: CharSequence?, translationString: String?) {
                setText(translationSequence)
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

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        mTextHelper?.drawableStateChanged()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        mTextHelper?.onDraw(canvas)
    }

    /**
     * While focused in "always" mode filtering runs regardless of text length, so even empty text
     * produces suggestions; otherwise the normal threshold rule applies.
     */
    override fun enoughToFilter() = mFilterOnFocus == FILTER_ON_FOCUS_ALWAYS && isFocused ||
            super.enoughToFilter()

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)

        if (focused) {
            when (mFilterOnFocus) {
                // Only reopens the dropdown when the current text already meets the threshold and
                // an adapter filter exists; shorter text leaves it hidden.
                FILTER_ON_FOCUS_THRESHOLD ->
                    text?.takeIf { it.length >= threshold && getFilter() != null }?.let {
                        // Dismissing first makes showDropDown start from a closed popup instead of
                        // acting on one that is already showing.
                        if (isPopupShowing) {
                            dismissDropDown()
                        }

                        showDropDown()
                    }
                // Shows the dropdown on every focus gain as long as a filter is set, whatever the
                // text length.
                FILTER_ON_FOCUS_ALWAYS ->
                    if (getFilter() != null) {
                        if (isPopupShowing) {
                            dismissDropDown()
                        }

                        showDropDown()
                    }
            }
        }
    }

    override fun showDropDown() {
        // Focus can change before the view is attached, and the popup is only opened while
        // attached to a window.
        if (isAttachedToWindow) {
            super.showDropDown()
        }
    }

    companion object {
        /**
         * These values must match the enum values of pitFilterOnFocus: never=0, threshold=1,
         * always=2.
         */
        private const val FILTER_ON_FOCUS_NEVER = 0
        private const val FILTER_ON_FOCUS_THRESHOLD = 1
        private const val FILTER_ON_FOCUS_ALWAYS = 2
    }
}
