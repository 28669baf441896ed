/*
 * Reads dimension attributes from a TypedArray as state lists. When the attribute points to a
 * res/xml resource, that file is parsed as a pit-size-selector whose item children each supply a
 * PitSize size and a state set. Any other value is read as one dimension wrapped with valueOf. The
 * int variants differ only in pixel conversion: offset truncates, while size rounds and keeps
 * nonzero values at least 1 px. Parse and IO errors are printed, and the plain single-dimension
 * read is used instead.
 */
package de.evlator.widget.util

import android.content.Context
import android.content.res.TypedArray
import android.util.Xml
import de.evlator.widgets.R
import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

object DimensionUtil {

    /**
     * Truncating pixel conversion, both for the plain value and for each selector item.
     */
    fun loadDimensionPixelOffset(context: Context, attrs: TypedArray, attr: Int, defaultValue: Int): IntStateList {
        return loadInt(context, attrs, attr, defaultValue, true)
    }

    /**
     * Rounding pixel conversion, both for the plain value and for each selector item.
     */
    fun loadDimensionPixelSize(context: Context, attrs: TypedArray, attr: Int, defaultValue: Int): IntStateList {
        return loadInt(context, attrs, attr, defaultValue, false)
    }

    /**
     * Unconverted float dimension, in pixels.
     */
    fun loadDimension(context: Context, attrs: TypedArray, attr: Int, defaultValue: Float): FloatStateList {
        return loadFloat(context, attrs, attr, defaultValue)
    }

    private fun loadInt(context: Context, attrs: TypedArray, attr: Int, defaultValue: Int, useOffset: Boolean): IntStateList {
        // peekValue returns the raw TypedValue. A nonzero resourceId whose type name is "xml"
        // marks a selector file rather than a plain dimension.
        val value = attrs.peekValue(attr)
        if (value != null
            && value.resourceId != 0
            && "xml" == context.resources.getResourceTypeName(value.resourceId)
        ) {
            try {
                return context.resources.getXml(value.resourceId).let { parser -> context.inflateInt(parser, defaultValue, useOffset) }
            } catch (e: XmlPullParserException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // Reached for plain values, failed parses and missing attributes. A missing attribute
        // yields defaultValue.
        return if (useOffset)
            IntStateList.valueOf(attrs.getDimensionPixelOffset(attr, defaultValue))
        else
            IntStateList.valueOf(attrs.getDimensionPixelSize(attr, defaultValue))
    }

    private fun loadFloat(context: Context, attrs: TypedArray, attr: Int, defaultValue: Float): FloatStateList {
        val value = attrs.peekValue(attr)
        if (value != null
            && value.resourceId != 0
            && "xml" == context.resources.getResourceTypeName(value.resourceId)
        ) {
            try {
                return context.resources.getXml(value.resourceId).let { parser -> context.inflateFloat(parser, defaultValue) }
            } catch (e: XmlPullParserException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // A non-xml value is read here as a plain dimension from attrs, as in loadInt.
        return FloatStateList.valueOf(attrs.getDimension(attr, defaultValue))
    }

    /**
     * Skips to the first start tag, which must be pit-size-selector, else it throws for loadInt to
     * catch. depth is one below the root, so only direct item children are read, and the loop ends
     * when the root's end tag is reached.
     */
    private fun Context.inflateInt(parser: XmlPullParser, defaultValue: Int, useOffset: Boolean): IntStateList {
        // The AttributeSet is backed by the parser, so it reflects whichever item tag is current
        // when read.
        val attrs = Xml.asAttributeSet(parser)
        var type: Int
        do {
            type = parser.next()
        } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT)
        if (type != XmlPullParser.START_TAG) {
            throw XmlPullParserException("No start tag found")
        }
        if ("pit-size-selector" != parser.name) {
            throw XmlPullParserException("pit-size-selector tag expected")
        }
        val dynamicStates = arrayListOf<IntArray>()
        val dynamicValues = arrayListOf<Int>()
        val depth = parser.depth + 1
        // The lambda stores the new event in type and returns it, so the checks below see the
        // current event.
        while ({ type = parser.next(); type }() != XmlPullParser.END_DOCUMENT) {
            if (parser.depth < depth && type == XmlPullParser.END_TAG) {
                break
            }
            // Deeper elements are skipped. Each item adds one value and one state set, keeping
            // both lists parallel in document order: two items give two entries each.
            if (type == XmlPullParser.START_TAG && parser.depth <= depth && "item" == parser.name) {
                val a = obtainStyledAttributes(attrs, R.styleable.PitSize)
                if (useOffset)
                    dynamicValues.add(a.getDimensionPixelOffset(R.styleable.PitSize_pitSize, defaultValue))
                else
                    dynamicValues.add(a.getDimensionPixelSize(R.styleable.PitSize_pitSize, defaultValue))
                // The styled array is recycled before the next item obtains its own.
                a.recycle()
                dynamicStates.add(TypefaceUtil.extractStateSet(attrs))
            }
        }
        // Index i of the states pairs with index i of the values, and defaultValue is passed as
        // the list's default.
        return IntStateList.valueOf(dynamicStates.toTypedArray<IntArray>(), dynamicValues.toIntArray(), defaultValue)
    }

    /**
     * Same parsing rules as inflateInt, but dimensions stay unconverted floats.
     */
    private fun Context.inflateFloat(parser: XmlPullParser, defaultValue: Float): FloatStateList {
        val attrs = Xml.asAttributeSet(parser)
        var type: Int
        do {
            type = parser.next()
        } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT)
        if (type != XmlPullParser.START_TAG) {
            throw XmlPullParserException("No start tag found")
        }
        if ("pit-size-selector" != parser.name) {
            throw XmlPullParserException("pit-size-selector tag expected")
        }
        val dynamicStates = arrayListOf<IntArray>()
        val dynamicValues = arrayListOf<Float>()
        val depth = parser.depth + 1
        while ({ type = parser.next(); type }() != XmlPullParser.END_DOCUMENT) {
            if (parser.depth < depth && type == XmlPullParser.END_TAG) {
                break
            }
            if (type == XmlPullParser.START_TAG && parser.depth <= depth && "item" == parser.name) {
                val a = obtainStyledAttributes(attrs, R.styleable.PitSize)
                // Items are read with the PitSize styleable. A missing size gives defaultValue.
                dynamicValues.add(a.getDimension(R.styleable.PitSize_pitSize, defaultValue))
                a.recycle()
                dynamicStates.add(TypefaceUtil.extractStateSet(attrs))
            }
        }
        // Built with the constructor rather than valueOf, from the same parallel arrays and
        // default.
        return FloatStateList(dynamicStates.toTypedArray<IntArray>(), dynamicValues.toFloatArray(), defaultValue)
    }
}
