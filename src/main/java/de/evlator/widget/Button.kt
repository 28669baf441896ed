/*
 * Material button whose text follows a translation managed by a TextHelper. The helper's
 * updateTranslation callback passes the translated text to setText, which skips calls whose
 * content matches the last text applied. The Translatable properties delegate to the helper.
 * Drawing, drawable-state changes and window attach and detach are forwarded to it after the
 * framework's own handling, and measuring is wrapped by the helper's pre and post hooks.
 */
package de.evlator.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.TextView

import com.google.android.material.button.MaterialButton

import de.evlator.translation.Translatable

/**
 * Extends material Button class with additional features:
 * - automated translation handling
 */
open class Button @JvmOverloads constructor(
    ignoreContext: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.materialButtonStyle,
) : MaterialButton(ignoreContext, attrs, defStyleAttr), Translatable {
    private val mTextHelper: TextHelper?
    private var mTextOriginal: CharSequence = text

    init {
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

    /**
     * A null text is stored as an empty string. A call whose characters equal the last applied
     * text returns early even if its buffer type differs, so a repeated translation of the same
     * string does not set the text again.
     */
    override fun setText(text: CharSequence?, type: TextView.BufferType) {
        val newText = (text ?: "")
        if (newText.contentEquals(mTextOriginal)) {
            return
        }

        mTextOriginal = newText
        super.setText(newText, type)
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
        // The helper's pre hook gets the specs before the framework measures and its post hook
        // runs after, so keep super.onMeasure between the two calls.
        mTextHelper?.onPreMeasure(widthMeasureSpec, heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        mTextHelper?.onPostMeasure()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mTextHelper?.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mTextHelper?.onDetachedFromWindow()
    }
}
