package de.evlator.translation

/**
 * Some kind of object holding an associated key of a translation and a
 * fallback resource id.
 *
 * Either the [translationKey] or the [translationRes] is set by calling the
 * corresponding setters or by directly calling [setTranslation].
 */
interface Translatable {

    /**
     * The associated translation key.
     */
    var translationKey: String?

    /**
     * The fallback resource id in case of no given translation.
     */
    var translationRes: Int

    /**
     * Sets a new [translationKey] and an optional [translationRes].
     * If the new [translationKey] is null or not available by TranslationService
     * then translationRes is used, if available.
     */
    fun setTranslation(translationKey: String?, translationRes: Int)
}
