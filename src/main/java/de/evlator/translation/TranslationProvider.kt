package de.evlator.translation

/**
 * The translation provider provides texts and strings.
 */
interface TranslationProvider {

    /**
     * Optional callback notifications on translation changes which happens within a [TranslationProvider]
     */
    interface TranslationServiceCallback {

        /**
         * Notify all [OnTranslationChangeListener]s that are attached on the given [key]
         */
        fun fireOnTranslationChanged(key: String)

        /**
         * Are there any registered [OnTranslationChangeListener] anyway?
         */
        fun hasTranslationListeners(): Boolean
    }

    /**
     * Notify the given [key] has been registered by the [TranslationService],
     * i.e. it got its first listener. [fireChanged] is `true` if this is
     * notified on setting the provider for an already listened key.
     */
    fun onTranslationRegistered(key: String, fireChanged: Boolean)

    /**
     * Notify a listener of the given [key] has been unregistered by the
     * [TranslationService]. If [noMoreListenersAtAll] is set to `true`, then
     * all [OnTranslationChangeListener]s got unregistered.
     */
    fun onTranslationUnregistered(key: String, noMoreListenersAtAll: Boolean)

    /**
     * Called by TranslationService.setProvider once, right after the provider is stored and before
     * existing keys are reported.
     */
    fun setTranslationServiceCallback(callback: TranslationServiceCallback)

    /**
     * Check if the given [key] does exist
     */
    operator fun contains(key: String): Boolean

    /**
     * Get the translation text for the given parameters
     */
    fun getText(
        key: String,
        fallbackRes: Int,
        defaultValue: CharSequence?
    ): CharSequence?

    /**
     * Get the translation string for the given parameters
     */
    fun getString(key: String, fallbackRes: Int, defaultValue: String?): String?
}
