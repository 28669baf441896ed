/*
 * A span that sets text weight and italic style by swapping the paint's typeface for both
 * measuring and drawing. The constructor packs a Typeface style constant or raw flags into one
 * int. apply looks up the paint's current typeface in TypefaceUtil and picks the nearest entry for
 * the requested weight and style. If there is no such entry, or its typeface cannot be loaded, it
 * uses the platform default typeface for the matching bold and italic style.
 */
package de.evlator.widget.util

import android.content.Context
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class TypefaceStyleSpan(private val context: Context, styleOrFlags: Int, isStyle: Boolean, append: Boolean)
    : MetricAffectingSpan() {

    // Bits 0x3ff hold the weight, bits 0xc00 the style (0x400 normal, 0x800 italic);
    // the sign bit marks a weight added to the current typeface's weight. -1 means no change.
    private val flags: Int

    init {
        var n: Int
        if (isStyle) {
            // In append mode BOLD adds 300 to the current weight, so 400 becomes 700, and ITALIC
            // sets the italic bit while adding a weight of 0.
            n = if (append) when (styleOrFlags) {
                Typeface.NORMAL -> 0x400 or 400
                Typeface.BOLD -> Integer.MIN_VALUE or 300
                Typeface.ITALIC -> Integer.MIN_VALUE or 0x800
                Typeface.BOLD_ITALIC -> Integer.MIN_VALUE or 0x800 or 300
                else -> -1
            } else when (styleOrFlags) {
                Typeface.NORMAL -> 0x400 or 400
                Typeface.BOLD -> 0x400 or 700
                Typeface.ITALIC -> 0x800 or 400
                Typeface.BOLD_ITALIC -> 0x800 or 700
                else -> -1
            }
        } else {
            // Raw flags with no style bits default to normal, and a weight of 0 defaults to 400,
            // so 0x800 alone becomes italic at 400.
            n = styleOrFlags and 0xc00
            if (n == 0) n = 0x400
            val weight = styleOrFlags and 0x3ff
            n = n or (if (weight == 0) 400 else weight)
            if (append) n = n or Integer.MIN_VALUE
        }
        flags = n
    }

    override fun updateMeasureState(p: TextPaint) {
        if (flags != -1) apply(context, p, flags)
    }

    override fun updateDrawState(tp: TextPaint) {
        if (flags != -1) apply(context, tp, flags)
    }

    /**
     * An absolute weight is bold from 700 upward, while a relative one is bold whenever it adds
     * any weight.
     */
    val isBold: Boolean
        get() = when {
            flags == -1 -> false
            (flags and 0x80000000.toInt()) == 0 -> (flags and 0x3ff) >= 700
            else -> (flags and 0x3ff) > 0
        }

    override fun equals(other: Any?): Boolean = other is TypefaceStyleSpan && other.flags == flags

    companion object {
        private fun apply(context: Context, paint: TextPaint, inFlags: Int) {
            var flags = inFlags
            val origTypeface = paint.typeface
            if (origTypeface != null) {
                TypefaceUtil.searchEntry(origTypeface)?.apply {
                    if ((flags and 0x80000000.toInt()) != 0) {
                        // A relative weight is added to the entry's own weight and capped at 1000,
                        // so 400 plus 300 gives 700.
                        val n = 1000.coerceAtMost((this.flags and 0x3ff) + (flags and 0x3ff))
                        // If no style was requested, the entry's style bits are kept.
                        if ((flags and 0xc00) == 0) flags = this.flags
                        flags = flags and 0xc00 or n
                    }
                    val nested = TypefaceUtil.searchNearestEntry(this, flags)
                    // When the nearest entry is the current one, the paint already has the right
                    // typeface.
                    if (nested == this) return
                    nested.getTypeface(context.assets)?.apply {
                        if (this !== origTypeface) {
                            paint.typeface = this
                        }
                        return
                    }
                    // The entry whose typeface failed to load is removed from TypefaceUtil, and
                    // the default typeface below is used.
                    TypefaceUtil.removeEntry(nested)
                }
            }
            // For relative flags, the paint's fake bold and text skew also count toward the bold
            // and italic style bits.
            val newTypeface = if ((flags and 0x80000000.toInt()) == 0) Typeface.defaultFromStyle(
                (if ((flags and 0x3ff) >= 700) 1 else 0) or
                    (if ((flags and 0xc00) == 0x800) 2 else 0))
                else Typeface.defaultFromStyle(
                (if ((flags and 0x3ff) > 0 || paint.isFakeBoldText) 1 else 0) or
                    (if ((flags and 0xc00) == 0x800 || paint.textSkewX != 0f) 2 else 0))
            if (newTypeface !== origTypeface) {
                paint.typeface = newTypeface
            }
        }
    }
}
