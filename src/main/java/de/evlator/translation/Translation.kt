package de.evlator.translation

import android.content.res.Resources

/**
 * Base class implementation
 */
abstract class Translation : Translatable, OnTranslationChangeListener {

    companion object {

        /**
         * If this flag is present, than it is sure that the [translationKey] is used.
         */
        private const val PFLAG_TRANSLATION_KEY_USED = 0x01

        /**
         * If this flag is present, than it is sure that the [translationRes] is used.
         */
        private const val PFLAG_TRANSLATION_RES_USED = 0x02
    }

    /**
     * An internal bitflag for signalize translatable state.
     */
    private var mFlags: Int = 0

    /**
     * The resources to fetch translation info (text) from.
     */
    private var mResources: Resources? = null

    /**
     * The stored translation key.
     */
    private var mTranslationKey: String?

    /**
     * The stored fallback resource id.
     */
    private var mTranslationRes: Int

    /**
     * The associated translation key.
     */
    override var translationKey: String?
        get() = mTranslationKey
        set(value) = setTranslation(value, mTranslationRes)

    /**
     * The fallback resource id in case of no given translation.
     */
    override var translationRes: Int
        get() = mTranslationRes
        set(value) = setTranslation(mTranslationKey, value)

    /**
     * ***DIFFERENT TO THE INTERFACE*** declaration in [Translatable], the class
     * itself will store the constructor values within [mTranslationKey] and
     * [mTranslationRes], but they will not be "attached" yet. This happens when
     * the [attach]-method gets called the first time.
     */
    constructor(translationKey: String? = null, translationRes: Int = 0) {
        mTranslationKey = translationKey
        mTranslationRes = translationRes
    }

    constructor() : this(null, 0)

    /**
     * Attach this translation to the given [resources]. This method does nothing
     * if it has already been attached to the same [resources]. If it is attached
     * to other resources, it gets detached from them first.
     */
    fun attach(resources: Resources) {
        // Re-attaching to equal resources is a no-op, so repeated attach calls never register the
        // listener twice.
        if (mResources?.equals(resources) ?: false) {
            return
        }
        // Detach first so the old key registration is dropped and both flags are cleared before
        // the new state is computed.
        detach()
        mResources = resources
        val key = mTranslationKey
        val res = mTranslationRes
        if (key != null) {
            TranslationService.addOnTranslationChangeListener(key, this@Translation)
            // The key wins when it is known to the service or when there is no fallback resource,
            // even if the service would return the key itself.
            if ((res == 0) || TranslationService.contains(key)) {
                mFlags = (mFlags and PFLAG_TRANSLATION_RES_USED.inv()) or PFLAG_TRANSLATION_KEY_USED
                updateTranslation(TranslationService.getText(key), TranslationService.getString(key))
            } else if (mFlags and PFLAG_TRANSLATION_RES_USED == 0) {
                mFlags = mFlags or PFLAG_TRANSLATION_RES_USED
                var translationText: CharSequence? = resources.getText(res)
                // An empty or null resource text is passed on as null, so implementations never
                // see an empty string.
                if (translationText?.isEmpty() != false) {
                    translationText = null
                }
                var translationString: String? = resources.getString(res)
                if (translationString?.isEmpty() != false) {
                    translationString = null
                }
                updateTranslation(translationText, translationString)
            }
        } else if (res != 0 && mFlags and PFLAG_TRANSLATION_RES_USED == 0) {
            mFlags = mFlags or PFLAG_TRANSLATION_RES_USED
            var translationText: CharSequence? = resources.getText(res)
            if (translationText?.isEmpty() != false) {
                translationText = null
            }
            var translationString: String? = resources.getString(res)
            if (translationString?.isEmpty() != false) {
                translationString = null
            }
            updateTranslation(translationText, translationString)
        }
    }

    /**
     * Detach from current [mResources] and unregister from the current
     * translation key.
     */
    fun detach() {
        if (mResources == null) {
            return
        }
        mResources = null
        mTranslationKey?.let { key ->
            TranslationService.removeOnTranslationChangeListener(key, this)
        }
        // Clearing both flags forces the next attach to reload the text from whichever source
        // applies.
        mFlags = mFlags and (PFLAG_TRANSLATION_KEY_USED or PFLAG_TRANSLATION_RES_USED).inv()
    }

    /**
     * Sets a new [translationKey] and an optional [translationRes].
     * If the new [translationKey] is null or not available by TranslationService
     * then translationRes is used, if available.
     */
    override fun setTranslation(translationKey: String?, translationRes: Int) {
        val resources = mResources
        val key = mTranslationKey
        // Keys are compared by value, so setting the same key again only falls through to the
        // resource check below.
        val notEqualKeys = key != translationKey
        if (notEqualKeys) {
            if (resources != null) {
                if (key != null) {
                    // The old key listener is removed before the new key is stored, since removal
                    // looks up by the stored key.
                    TranslationService.removeOnTranslationChangeListener(key, this@Translation)
                }
                // Switching to no key only matters when the key was in use; if the resource was
                // already shown it stays.
                if ((translationKey == null) && (mFlags and PFLAG_TRANSLATION_KEY_USED != 0)) {
                    mTranslationRes = translationRes
                    if (translationRes == 0) {
                        // to the text-view no key, no res...
                        // => set both to "empty" and remove current flags
                        mFlags = mFlags and PFLAG_TRANSLATION_KEY_USED.inv()
                        updateTranslation(null, null)
                    } else {
                        // currently key => change to res...
                        // => set res and new flags
                        mFlags = (mFlags and PFLAG_TRANSLATION_KEY_USED.inv()) or PFLAG_TRANSLATION_RES_USED

                        var translationText: CharSequence? = resources.getText(translationRes)
                        if (translationText?.isEmpty() != false) {
                            translationText = null
                        }
                        var translationString: String? = resources.getString(translationRes)
                        if (translationString?.isEmpty() != false) {
                            translationString = null
                        }
                        updateTranslation(translationText, translationString)
                    }
                }
            }
            // The key is stored even while detached, so a later attach picks it up.
            mTranslationKey = translationKey
            if (translationKey != null) {
                if (resources != null) {
                    TranslationService.addOnTranslationChangeListener(translationKey, this@Translation)
                    if ((translationRes == 0) || TranslationService.contains(translationKey)) {
                        // given key is available OR nothing better to offer => use it
                        mTranslationRes = 0 // to translation of given key, no res...
                        // => no res and new flags
                        mFlags = (mFlags and PFLAG_TRANSLATION_RES_USED.inv()) or PFLAG_TRANSLATION_KEY_USED
                        updateTranslation(TranslationService.getText(translationKey), TranslationService.getString(translationKey))
                    } else if ((mTranslationRes != translationRes) || (mFlags and PFLAG_TRANSLATION_RES_USED == 0)) {
                        mTranslationRes = translationRes
                        mFlags = mFlags or PFLAG_TRANSLATION_RES_USED
                        var translationText: CharSequence? = resources.getText(translationRes)
                        if (translationText?.isEmpty() != false) {
                            translationText = null
                        }
                        var translationString: String? = resources.getString(translationRes)
                        if (translationString?.isEmpty() != false) {
                            translationString = null
                        }
                        updateTranslation(translationText, translationString)
                    }
                }
            }
        }
        // A change of only the resource refreshes the text when the resource is the active
        // source or there is no key; with the key active, the new resource is just remembered.
        if (mTranslationRes != translationRes) {
            mTranslationRes = translationRes
            if (resources != null && ((mFlags and PFLAG_TRANSLATION_RES_USED != 0) || mTranslationKey == null)) {
                if (translationRes != 0) {
                    mFlags = mFlags or PFLAG_TRANSLATION_RES_USED
                    var translationText: CharSequence? = resources.getText(translationRes)
                    if (translationText?.isEmpty() != false) {
                        translationText = null
                    }
                    var translationString: String? = resources.getString(translationRes)
                    if (translationString?.isEmpty() != false) {
                        translationString = null
                    }
                    updateTranslation(translationText, translationString)
                } else {
                    // Resource 0 with the resource active means no source is left, so the text is
                    // cleared.
                    updateTranslation(null, null)
                }
            }
        }
    }

    /**
     * From [OnTranslationChangeListener]
     *
     * The given [key] (currently attached) has been updated. This triggers
     * [updateTranslation] with the translation of the key, or with the text of
     * [mTranslationRes] if the key is not contained by the [TranslationService].
     */
    override fun onTranslationChanged(key: String) {
        val resources = mResources
        // A detached Translation ignores late callbacks.
        if (resources != null) {
            // This callback cannot triggered without having a provider
            val translationRes = mTranslationRes
            if ((translationRes == 0) || TranslationService.contains(key)) {
                // given key is available OR nothing better to offer => use it
                mFlags = (mFlags and PFLAG_TRANSLATION_RES_USED.inv()) or PFLAG_TRANSLATION_KEY_USED
                updateTranslation(TranslationService.getText(key), TranslationService.getString(key))
            } else if (mFlags and PFLAG_TRANSLATION_RES_USED == 0) {
                mFlags = (mFlags and PFLAG_TRANSLATION_KEY_USED.inv()) or PFLAG_TRANSLATION_RES_USED
                var translationText: CharSequence? = resources.getText(translationRes)
                if (translationText?.isEmpty() != false) {
                    translationText = null
                }
                var translationString: String? = resources.getString(translationRes)
                if (translationString?.isEmpty() != false) {
                    translationString = null
                }
                updateTranslation(translationText, translationString)
            }
        }
    }

    /**
     * The actual work on a translation-method.
     */
    abstract fun updateTranslation(translationText: CharSequence?, translationString: String?)
}
