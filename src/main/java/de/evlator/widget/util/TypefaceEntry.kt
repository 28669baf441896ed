/*
 * Holds one font file's Typeface behind a SoftReference, so the garbage collector may reclaim it
 * under memory pressure. The overload taking an AssetManager returns the cached value or loads the
 * file again, from the app's fonts assets or from the system fonts directory depending on bit
 * 0x1000 of flags. The overload without arguments reads the cache only.
 */
package de.evlator.widget.util

import android.content.res.AssetManager
import android.graphics.Typeface
import java.lang.ref.Reference
import java.lang.ref.SoftReference

class TypefaceEntry(private val filename: String, val family: Int, var flags: Int) {
    private var ref: Reference<Typeface>? = null

    fun getTypeface(assetManager: AssetManager?): Typeface? {
        ref?.apply {
            get()?.apply {
                return this
            }
            // A cleared reference is dropped so the file is loaded again below.
            ref = null
        }
        if ((flags and 0x1000) == 0) {
            // Without the system font bit (0x1000) the file is loaded from the app's assets.
            if (assetManager != null) {
                Typeface.createFromAsset(assetManager, "fonts/$filename")?.apply {
                    ref = SoftReference(this)
                    return this
                }
                flags = -1
            }
        } else if ((flags and 0x1000) == 0x1000) {
            Typeface.createFromFile("/system/fonts/$filename")?.apply {
                ref = SoftReference(this)
                return this
            }
            flags = -1
        }
        return null
    }

    fun getTypeface(): Typeface? {
        ref?.apply {
            get()?.apply {
                return this
            }
            ref = null
        }
        return null
    }
}
