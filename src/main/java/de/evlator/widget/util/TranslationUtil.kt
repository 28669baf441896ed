/*
 * Extension functions that set a text or hint translation on a TextView, by key, by resource id or
 * by both. Translatable views take the values themselves, but hints go that way only for EditText.
 * Other views get a TranslationObject under one of two tag ids, created on first use, updated
 * afterwards and recycled when cleared. updateHint and updateText write to the view only when the
 * content has changed.
 */
package de.evlator.widget.util

import android.text.TextUtils
import android.widget.TextView
import de.evlator.translation.Translatable
import de.evlator.widget.EditText
import de.evlator.widgets.R

fun TextView.updateTranslation(translationKey: String?) {
    updateTranslation(translationKey, false)
}

fun TextView.updateTranslation(translationRes: Int) {
    updateTranslation(translationRes, false)
}

fun TextView.updateTranslation(translationKey: String?, translationRes: Int) {
    updateTranslation(translationKey, translationRes, false)
}

fun TextView.updateHintTranslation(translationKey: String?) {
    updateTranslation(translationKey, true)
}

fun TextView.updateHintTranslation(translationRes: Int) {
    updateTranslation(translationRes, true)
}

fun TextView.updateHintTranslation(translationKey: String?, translationRes: Int) {
    updateTranslation(translationKey, translationRes, true)
}

// Views that cannot translate themselves keep a TranslationObject as view tag, which is
// dropped again once neither key nor resource is left.
internal fun TextView.updateTranslation(translationKey: String?, hint: Boolean) {
    // A Translatable view that is not an EditText still gets a tag-based hint translation, because
    // only EditText handles hints itself.
    if (this is Translatable && (!hint || this is EditText)) (this as Translatable).translationKey = translationKey
    else {
        val n = getTag(if (hint) R.id.pit_translation_hint else R.id.pit_translation)
        // Any other object stored under the same tag id counts as absent and is replaced.
        val tag = if (n is TranslationObject) n else null
        if (!translationKey.isNullOrEmpty()) {
            // The existing resource id is passed back in, so setting a key leaves a resource-based
            // translation in place.
            tag?.setTranslation(translationKey, tag.translationRes) ?: setTag(if (hint) R.id.pit_translation_hint else R.id.pit_translation,
                TranslationObject(this, translationKey, 0, hint)) }
        else if (tag != null && tag.translationRes == 0) {
            setTag(if (hint) R.id.pit_translation_hint else R.id.pit_translation, null)
            // Recycling after removing the tag unregisters the attach listener and detaches the
            // translation.
            tag.recycle()
        }
    }
}

internal fun TextView.updateTranslation(translationRes: Int, hint: Boolean) {
    if (this is Translatable && (!hint || this is EditText)) (this as Translatable).translationRes = translationRes
    else {
        val n = getTag(if (hint) R.id.pit_translation_hint else R.id.pit_translation)
        val tag = if (n is TranslationObject) n else null
        // A resource id of 0 means no resource, mirroring the null or empty key in the key-only
        // variant.
        if (translationRes == 0) {
            if (tag != null) {
                if (tag.translationKey.isNullOrEmpty()) {
                    setTag(if (hint) R.id.pit_translation_hint else R.id.pit_translation, null)
                    tag.recycle()
                }
            }
        } else tag?.setTranslation(tag.translationKey, translationRes) ?: setTag(if (hint) R.id.pit_translation_hint else R.id.pit_translation,
            TranslationObject(this, null, translationRes, hint))
    }
}

internal fun TextView.updateTranslation(translationKey: String?, translationRes: Int, hint: Boolean) {
    if (this is Translatable && (!hint || this is EditText)) {
        (this as Translatable).setTranslation(translationKey, translationRes)
    }
    else {
        val n = getTag(if (hint) R.id.pit_translation_hint else R.id.pit_translation)
        val tag = if (n is TranslationObject) n else null
        // Either a key or a nonzero resource is enough to keep the translation, and only both
        // missing clears it.
        if (!translationKey.isNullOrEmpty() || translationRes != 0) {
            tag?.setTranslation(translationKey, translationRes) ?: setTag(if (hint) R.id.pit_translation_hint else R.id.pit_translation,
                TranslationObject(this, translationKey, translationRes, hint))
        } else if (tag != null) {
            setTag(if (hint) R.id.pit_translation_hint
            else R.id.pit_translation, null)
            tag.recycle()
        }
    }
}

internal fun updateHint(view: TextView, hint: CharSequence?) {
    // TextUtils.equals compares the character contents, so an equal hint is not set again.
    if (!TextUtils.equals(view.hint, hint)) view.hint = hint
}

internal fun updateText(view: TextView, text: CharSequence?) {
    // An unchanged text is not set again, which avoids calling setText and its text listeners for
    // nothing.
    if (!TextUtils.equals(view.text, text)) view.text = text
}
