package de.evlator.translation

/**
 * Listeners are registered per key in TranslationService and only called while their Translation
 * is attached to resources.
 */
interface OnTranslationChangeListener {

    /**
     * The translation of the given [key] has changed.
     */
    fun onTranslationChanged(key: String)
}
