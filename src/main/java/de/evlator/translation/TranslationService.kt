package de.evlator.translation

import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The Translation Service got called for any translation you want to have.
 * They will be internally forwarded to the actual set [TranslationProvider]
 * by just a globally accessible getter method and a few attach methods for
 * [OnTranslationChangeListener]
 */
object TranslationService {

    /**
     * The internal provider interface instance to retrieve translations from.
     * Accessing this provider is needed for several methods of this service.
     */
    @get:Synchronized
    var provider: TranslationProvider? = null
        /**
         * Only setProvider assigns this, and only once.
         */
        private set

    /**
     * A map holding any [OnTranslationChangeListener] as value objects, keyed
     * by their translation key.
     */
    private var mChangeListeners: MutableMap<String, CopyOnWriteArrayList<OnTranslationChangeListener>>? = null

    /**
     * Set the provider for your app. On this call, this service will emmit a
     * [TranslationProvider.onTranslationRegistered] on your provider for
     * any existing [OnTranslationChangeListener]. Setting a different provider
     * once one is set throws an [IllegalStateException].
     */
    @JvmStatic
    fun setProvider(provider: TranslationProvider?) {
        // A null provider fails here with IllegalArgumentException before the lock is taken.
        requireNotNull(provider)
        synchronized(TranslationService) {
            if (this@TranslationService.provider == null) {
                this@TranslationService.provider = provider
                provider.setTranslationServiceCallback(object : TranslationProvider.TranslationServiceCallback {
                    override fun fireOnTranslationChanged(key: String) {
                        synchronized(TranslationService) {
                            mChangeListeners?.let { listeners ->
                                listeners[key]?.forEach {
                                    // the listeners get the key as it was passed in
                                    it.onTranslationChanged(key)
                                }
                            }
                        }
                    }

                    override fun hasTranslationListeners(): Boolean {
                        synchronized(TranslationService) {
                            // Keys are removed when their last listener goes, so any present entry
                            // normally means a listener exists.
                            return mChangeListeners?.any { (_, listeners) ->
                                listeners.isNotEmpty()
                            } ?: false
                        }
                    }
                })
                // Keys registered before a provider existed are reported now with fireChanged
                // true, so the provider can push their current translations.
                mChangeListeners?.let { changeListeners ->
                    // iterate over a copy of the keys, the provider may register listeners meanwhile
                    changeListeners.keys.toList().forEach { translationKey ->
                        if (changeListeners[translationKey]?.isNotEmpty() == true) {
                            provider.onTranslationRegistered(translationKey, true)
                        }
                    }
                }
            } else if (this@TranslationService.provider !== provider) {
                throw IllegalStateException("translation provider is already set")
            }
        }
    }

    /**
     * Check if the [TranslationProvider] contains the given key present.
     * This calls directly [contains] on the corresponding provider.
     */
    @JvmStatic
    operator fun contains(key: String): Boolean {
        // Without a provider no key is considered present, so Translation falls back to its
        // resource.
        return provider?.contains(key) ?: false
    }

    /**
     * Method for getting a true [CharSequence] with markup that has been specified
     * by his key. By default, the [key] string is returned, so no way to get a null.
     */
    @JvmStatic
    fun getText(key: String, defaultValue: CharSequence? = key): CharSequence? {
        return getText(key, 0, defaultValue)
    }

    /**
     * Method for getting a true [CharSequence] with markup that has been specified
     * by his index in the translation list. If there is no entry for the given
     * [key], the given [fallbackRes] res-id returns a text. If there is no text
     * as well, then the given [defaultValue] will be returned as a fallback.
     * By default, the [key] string is returned by the [defaultValue], so no way
     * to get a null.
     */
    fun getText(key: String, fallbackRes: Int, defaultValue: CharSequence? = key): CharSequence? {
        // A null from the provider also yields defaultValue, which is the key unless given
        // explicitly.
        return provider?.getText(key, fallbackRes, defaultValue) ?: defaultValue
    }

    /**
     * Method for getting a text string that has been specified
     * by his key. By default, the [key] string is returned, so no way to get a
     * null.
     */
    @JvmStatic
    fun getString(key: String, defaultValue: String? = key): String? {
        return getString(key, 0, defaultValue)
    }

    /**
     * Method for getting a text string that has been specified
     * by his index in the translation list. If there is no entry for the given
     * [key], the given [fallbackRes] res-id returns a text. If there is no text
     * as well, then the given [defaultValue] will be returned as a fallback.
     * By default, the [key] string is returned by the [defaultValue], so no way
     * to get a null.
     */
    @JvmStatic
    fun getString(key: String, fallbackRes: Int, defaultValue: String? = key): String? {
        // As with getText, a missing provider or a null result returns defaultValue.
        return provider?.getString(key, fallbackRes, defaultValue) ?: defaultValue
    }

    /**
     * Attach change listener to be notified on translation updates.
     */
    @JvmStatic
    fun addOnTranslationChangeListener(key: String, listener: OnTranslationChangeListener) {
        synchronized(TranslationService) {
            if (mChangeListeners == null) {
                mChangeListeners = mutableMapOf()
            }
            // The map is created lazily on first registration; the elvis return cannot trigger after
            // the null check above.
            val listeners = mChangeListeners?.getOrPut(key, { CopyOnWriteArrayList() }) ?: return
            // The list allows duplicates, so the same listener added twice is called twice and must be
            // removed twice.
            if (listeners.add(listener)) {
                // The provider hears only about the first listener of a key, with fireChanged false.
                if (listeners.size == 1) {
                    provider?.onTranslationRegistered(key, false)
                }
            } else if (listeners.isEmpty()) {
                // seems to be a failing add, so this clean up makes sense.
                mChangeListeners?.remove(key)
            }
        }
    }

    /**
     * Detach change listener.
     */
    @JvmStatic
    fun removeOnTranslationChangeListener(key: String, listener: OnTranslationChangeListener) {
        synchronized(TranslationService) {
            val changeListeners = mChangeListeners ?: return
            changeListeners[key]?.let { listeners ->
                if (listeners.remove(listener)) {
                    if (listeners.isEmpty()) {
                        // An empty list is dropped so hasTranslationListeners and setProvider only see
                        // keys with listeners.
                        changeListeners.remove(key)
                    }
                    // The provider is told on every removal, not only the last, and learns whether no
                    // keys remain at all.
                    provider?.onTranslationUnregistered(key, changeListeners.isEmpty())
                }
            }
        }
    }

    // always returns the translation key by default, so no way to get a null
    @JvmStatic fun getString(key: String): String? = getString(key, key)
    // always returns the translation key by default, so no way to get a null
    @JvmStatic fun getString(key: String, idx: Int): String? = getString(key, idx, key)
    // always returns the translation key by default, so no way to get a null
    @JvmStatic fun getText(key: String): CharSequence? = getText(key, key)

    // shortcut for getText with the key as default value
    fun get(key: String): CharSequence? = getText(key)
}
