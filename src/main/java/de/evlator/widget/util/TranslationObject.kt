/*
 * Binds a translation to one TextView by listening for its window attach state: while the view is
 * attached the translation is attached to the view's resources, on detach it is detached. Each
 * update it receives is written to the hint or the text, as chosen at construction.
 */
package de.evlator.widget.util

import android.view.View
import android.widget.TextView
import de.evlator.translation.Translation

internal class TranslationObject(private val mView: TextView, translationKey: String?, translationRes: Int,
                                 private val mHint: Boolean) : Translation(translationKey, translationRes), View.OnAttachStateChangeListener {
    init {
        mView.addOnAttachStateChangeListener(this)
        // A view already in a window gets no attach callback, so the first attach happens here.
        if (mView.isAttachedToWindow) attach(mView.resources)
    }

    override fun onViewAttachedToWindow(view: View) {
        attach(mView.resources)
    }

    override fun onViewDetachedFromWindow(view: View) {
        detach()
    }

    override fun updateTranslation(translationText: CharSequence?, translationString: String?) {
        if (mHint) updateHint(mView, translationText)
        else updateText(mView, translationText)
    }

    fun recycle() {
        mView.removeOnAttachStateChangeListener(this)
        if (mView.isAttachedToWindow) detach()
    }
}
