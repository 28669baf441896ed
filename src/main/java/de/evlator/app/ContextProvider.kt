/*
 * Keeps weak references to a current context and an application context, so callers can reach a
 * Context without holding it alive. Each getter falls back to the other reference, and each setter
 * also fills the other slot when that slot is empty. All access is synchronized on the object.
 */
package de.evlator.app

import android.content.Context
import java.lang.ref.WeakReference

object ContextProvider {

    private var mContext: WeakReference<Context?>? = null
    private var mApplicationContext: WeakReference<Context?>? = null

    @JvmStatic
    @Synchronized
    fun getContext(): Context? = mContext?.get() ?: mApplicationContext?.get()

    @JvmStatic
    @Synchronized
    fun setContext(context: Context?) {
            val previous = mContext?.get()
            if (context != null && context !== previous) {
                mContext = WeakReference(context)
            }
            // Only the first application context is kept, and it is replaced only after it has
            // been garbage collected.
            if (mApplicationContext?.get() == null) {
                context?.applicationContext?.let {
                    mApplicationContext = WeakReference(it)
                }
            }
        }

    @JvmStatic
    @Synchronized
    fun getApplicationContext(): Context? = mApplicationContext?.get() ?: mContext?.get()

    @JvmStatic
    @Synchronized
    fun setApplicationContext(applicationContext: Context?) {
            val previous = mApplicationContext?.get()
            if (applicationContext != null && applicationContext !== previous) {
                mApplicationContext = WeakReference(applicationContext)
                if (mContext?.get() == null) {
                    setContext(applicationContext)
                }
            }
        }

    /**
     * Throws IllegalStateException when neither reference still holds a Context.
     */
    @JvmStatic
    @Synchronized
    fun getAnyContext(): Context = getContext() ?: getApplicationContext() ?: error("Missing Context")

}
