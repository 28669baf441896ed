/*
 * Resolves font names and weight/style flags to Typeface objects, using fonts found in the app's
 * fonts asset folder and in /system/fonts. Loading runs once, lazily, on the first lookup. It
 * reads any .json files in the fonts asset folder to learn font families, aliases, weights and
 * italic flags, then registers every .otf/.ttf file under the hash of its lower-cased base name.
 * Lookups try an exact name, then the closest weight of the same style within that font's family,
 * then the default key, and finally the platform default. The object also converts StyleSpans into
 * TypefaceStyleSpans, and it builds IntStateLists of font-style flags from view attributes or from
 * pit-font-style-selector XML resources.
 */
package de.evlator.widget.util

import android.content.Context
import android.content.res.AssetManager
import android.content.res.TypedArray
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.util.Log
import android.util.SparseArray
import android.util.SparseIntArray
import android.util.StateSet
import android.util.Xml
import de.evlator.jsonx.JsonReader
import de.evlator.widgets.R
import java.io.File
import java.io.IOException
import java.util.Arrays
import java.util.Locale
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import kotlin.jvm.JvmStatic
import kotlin.math.abs

object TypefaceUtil {
    /**
     * Flags pack three fields into one Int: bits 0–9 hold the weight (up to 1023), bits 10–11 hold
     * the style and bit 12 holds the source.
     */
    const val SOURCE_MASK = 0x00001000
    const val STYLE_MASK = 0x00000C00
    const val WEIGHT_MASK = 0x000003FF
    const val SOURCE_SYSTEM = 0x00001000
    const val SOURCE_ASSETS = 0x00000000
    /**
     * Style values are nonzero, so a style field of 0 means "not given" and is normalised to
     * STYLE_NORMAL during lookup.
     */
    const val STYLE_NORMAL = 0x00000400
    const val STYLE_ITALIC = 0x00000800
    const val WEIGHT_THIN = 100
    const val WEIGHT_EXTRA_LIGHT = 200
    const val WEIGHT_LIGHT = 300
    const val WEIGHT_NORMAL = 400
    const val WEIGHT_REGULAR = 400
    const val WEIGHT_MEDIUM = 500
    const val WEIGHT_SEMI_BOLD = 600
    const val WEIGHT_BOLD = 700
    const val WEIGHT_EXTRA_BOLD = 800
    const val WEIGHT_ULTRA_BOLD = 900
    const val WEIGHT_BLACK = 900
    /**
     * JSON weights are clamped to the range 0..WEIGHT_MAX, which fits inside WEIGHT_MASK.
     */
    const val WEIGHT_MAX = 1000
    const val WEIGHT_BOLD_MIN = WEIGHT_BOLD
    const val INVALID = -1
    const val APPEND = Int.MIN_VALUE
    const val APPEND_WEIGHT_BOLD = WEIGHT_LIGHT
    /**
     * Evaluates to 400 or 0x400 = 1424, the flags given to a font that has no JSON weight or
     * italic setting.
     */
    const val DEFAULT_WEIGHT_STYLE = WEIGHT_NORMAL or STYLE_NORMAL

    /**
     * Cleared after the first successful loadAssetFontEntries, so the asset and system scan runs
     * once per process.
     */
    private var initialize = true
    /**
     * Maps a lower-cased name hash to its entry. A font's own base-name hash and each of its alias
     * hashes can point to the same entry.
     */
    private lateinit var mFonts: SparseArray<TypefaceEntry>
    /**
     * Holds each registered entry once, in load order. searchEntry scans it, and removeEntry keeps
     * it in step with mFonts.
     */
    private lateinit var mFontsFlat: MutableList<TypefaceEntry>
    /**
     * Maps a family-name hash, and each family alias hash, to the same inner array of that
     * family's entries, keyed by entry.flags.
     */
    private lateinit var mFamilies: SparseArray<SparseArray<TypefaceEntry>>
    /**
     * Key used when no name is given, and tried once more when a named lookup fails.
     * loadAssetFontEntries resets it to 0.
     */
    private var sDefaultKey: Int = 0

    @JvmStatic
    fun getTypeface(context: Context, name: String?): Typeface {
        initialize(context)
        if (name.isNullOrEmpty()) {
            return getTypeface(context, sDefaultKey, DEFAULT_WEIGHT_STYLE)
        } else {
            // Lower-casing with a fixed locale makes lookups case-insensitive, and it matches the
            // way names were hashed while loading, whatever the device locale.
            val n = name.lowercase(Locale.ENGLISH)
            mFonts.get(n.hashCode())?.let {
                // If the entry's typeface cannot be produced, this falls back to the first-family
                // overload rather than reporting an error.
                return it.getTypeface(context.assets) ?: getTypeface(context, DEFAULT_WEIGHT_STYLE)
            }
            return getTypeface(context, name, DEFAULT_WEIGHT_STYLE)
        }
    }

    @JvmStatic
    fun getTypeface(context: Context, name: String?, flags: Int): Typeface {
        // Hashing is done the same way as in loadAssetFontEntries, so the key can match a font, a
        // font alias, a family or a family alias.
        val key = if (name.isNullOrEmpty()) {
            sDefaultKey
        } else {
            val n = name.lowercase(Locale.ENGLISH)
            n.hashCode()
        }
        return getTypeface(context, key, flags)
    }

    @JvmStatic
    fun getTypeface(context: Context, flags: Int): Typeface {
        initialize(context)
        // mFamilies is checked for entries first, because SparseArray indexing is not
        // bounds-checked to null.
        val family = (if (mFamilies.size() > 0) mFamilies.valueAt(0) else null) ?: return Typeface.defaultFromStyle(flagsToStyle(flags))
        // The family's first entry is mapped back to a key in mFonts. SparseArray.indexOfValue
        // compares by reference, so this finds the first key, possibly an alias, that holds that
        // exact entry.
        val key = mFonts.keyAt(mFonts.indexOfValue(family.valueAt(0)))
        return getTypeface(context, key, flags)
    }

    /**
     * Returns a Typeface in every case. It tries the entry under key, then the family under key,
     * then sDefaultKey, then the platform default, and it drops any entry whose typeface cannot be
     * produced so later calls skip it.
     */
    private fun getTypeface(context: Context, key: Int, inFlags: Int): Typeface {
        var flags = inFlags

        initialize(context)

        val style = flags and STYLE_MASK
        val weight = flags and WEIGHT_MASK

        // The source bit is dropped, and a missing weight or style is filled in. For example
        // STYLE_ITALIC alone (0x800) becomes 400 or 0x800 = 2448.
        flags = (if (weight == 0) WEIGHT_NORMAL else weight) or if (style == 0) STYLE_NORMAL else style

        val entry = mFonts.get(key)
        if (entry != null) {
            // An exact weight and style match on the named entry wins before any family search.
            if (entry.flags != INVALID && (entry.flags and (STYLE_MASK or WEIGHT_MASK)) == flags) {
                val t = entry.getTypeface(context.assets)
                if (t != null) {
                    return t
                }
                // A failed entry is removed, and the search then continues to the family's nearest
                // entry.
                removeEntry(entry)
            }
            // If the entry has no family, or no same-style face exists, searchNearestEntry returns
            // the entry itself.
            val kEntry = searchNearestEntry(entry, flags)
            val t = kEntry.getTypeface(context.assets)
            if (t != null) {
                return t
            }
            removeEntry(kEntry)
        } else {
            // No font is registered under this key, so the key is tried as a family or
            // family-alias hash.
            searchNearestEntry(mFamilies.get(key), flags)?.let {
                val t = it.getTypeface(context.assets)
                if (t != null) {
                    return t
                }
                removeEntry(it)
            }
        }

        // The guard limits the fallback to a single recursion with the default key. A failure
        // there ends in the platform default.
        if (key != sDefaultKey) {
            return getTypeface(context, sDefaultKey, flags)
        }
        // The platform typeface carries only bold and italic, derived by flagsToStyle.
        return Typeface.defaultFromStyle(flagsToStyle(flags))
    }

    private fun initialize(context: Context) {
        if (initialize) {
            // Double-checked under a class lock, so concurrent first calls load only once. The
            // application context is passed so that no activity context is kept.
            synchronized(TypefaceUtil::class.java) {
                if (initialize) {
                    loadAssetFontEntries(context.applicationContext)
                    initialize = false
                }
            }
        }
    }

    /**
     * Builds fresh tables in locals and assigns them to the fields only at the end. JSON data
     * accumulates in font* and family* tables that are merged across files, while the file* tables
     * hold one JSON file's values until that file has been merged.
     */
    private fun loadAssetFontEntries(context: Context) {
        var family: SparseArray<TypefaceEntry>?
        var n: Int
        var key: Int
        var flags: Int
        var name: String
        var fontAliases: SparseArray<IntArray>? = null
        var fontFamilies: SparseIntArray? = null
        var fontFlags: SparseIntArray? = null
        var familyAliases: SparseArray<IntArray>? = null
        var fileFontAliases: SparseArray<IntArray>? = null
        var fileFontFamilies: SparseIntArray? = null
        var fileFontFlags: SparseIntArray? = null
        var fileFamilyAliases: SparseArray<IntArray>? = null
        val entries: MutableList<TypefaceEntry> = ArrayList()
        var tmpAliases: IntArray? = null
        var aliasCount: Int
        var hashCode: Int
        val fonts: SparseArray<TypefaceEntry> = SparseArray(0)
        val families: SparseArray<SparseArray<TypefaceEntry>> = SparseArray(0)
        val assets: AssetManager? = context.assets
        // An IOException from listing assets is treated like an empty folder.
        val files: Array<String>? = try {
            assets?.list("fonts")
        } catch (e: IOException) {
            null
        }
        // File.list returns null when the directory is unreadable. The null check in the source
        // loop then skips system fonts.
        val sysFonts: Array<String>? = File("/system/fonts").list()
        // Everything below, including the system font scan, runs only when the fonts asset folder
        // lists something. Otherwise the three tables are published empty.
        if (!files.isNullOrEmpty()) {
            try {
                for (file in files) {
                    // JSON files are read in the order the asset list returns them. For families
                    // and flags, a later file overrides an earlier one.
                    if (file != null && file.endsWith(".json", ignoreCase = true)) {
                        assets!!.open("fonts/$file").use { stream ->
                            JsonReader(stream).use { reader ->
                                if (reader.optBeginObject()) {
                                    while (reader.hasNext()) {
                                        when (reader.nextName()) {
                                            "families" -> {
                                                if (reader.optBeginArray()) {
                                                    while (reader.hasNext()) {
                                                        if (!reader.optBeginObject()) {
                                                            continue
                                                        }
                                                        // In a family object, n counts the aliases collected
                                                        // in tmpAliases, and hashCode holds the family name
                                                        // hash, with 0 meaning no name.
                                                        n = 0
                                                        hashCode = 0
                                                        while (reader.hasNext()) {
                                                            when (reader.nextName()) {
                                                                "aliases" -> {
                                                                    if (reader.optBeginArray()) {
                                                                        while (reader.hasNext()) {
                                                                            reader.optString()?.let {
                                                                                // add keeps the first n slots sorted and free of
                                                                                // duplicates, which merge requires later.
                                                                                tmpAliases = add(
                                                                                    tmpAliases,
                                                                                    n,
                                                                                    it.lowercase(Locale.ENGLISH).hashCode()
                                                                                )
                                                                                n++
                                                                            }
                                                                        }
                                                                        reader.endArray()
                                                                    }
                                                                }
                                                                "name" -> {
                                                                    reader.optString()?.let {
                                                                        hashCode =
                                                                            it.lowercase(Locale.ENGLISH).hashCode()
                                                                    }
                                                                }
                                                                else -> reader.skipValue()
                                                            }
                                                        }
                                                        reader.endObject()
                                                        // A family is recorded only when it has both a name
                                                        // and at least one alias. A family without aliases
                                                        // is still created later if a font names it.
                                                        if (hashCode != 0 && n > 0) {
                                                            fileFamilyAliases = fileFamilyAliases ?: SparseArray(1)
                                                            tmpAliases?.let {
                                                                // tmpAliases is a reusable buffer. A partly filled
                                                                // buffer is stored as a trimmed copy, while an
                                                                // exactly full one is stored as is and the buffer is
                                                                // reset so it is not overwritten.
                                                                if (n < it.size) {
                                                                    fileFamilyAliases.put(
                                                                        hashCode,
                                                                        Arrays.copyOf(it, n)
                                                                    )
                                                                } else {
                                                                    fileFamilyAliases.put(hashCode, it)
                                                                    tmpAliases = null
                                                                }
                                                            }
                                                        }
                                                    }
                                                    reader.endArray()
                                                }
                                            }
                                            "fonts" -> {
                                                if (reader.optBeginArray()) {
                                                    while (reader.hasNext()) {
                                                        if (!reader.optBeginObject()) {
                                                            continue
                                                        }
                                                        n = 0
                                                        hashCode = 0
                                                        aliasCount = 0
                                                        // Each font object starts at weight 400, normal
                                                        // style. Here n holds the family name hash, and
                                                        // aliasCount counts aliases.
                                                        flags = DEFAULT_WEIGHT_STYLE
                                                        while (reader.hasNext()) {
                                                            when (reader.nextName()) {
                                                                "name" -> {
                                                                    reader.optString()?.let {
                                                                        hashCode =
                                                                            it.lowercase(Locale.ENGLISH).hashCode()
                                                                    }
                                                                }
                                                                "family" -> {
                                                                    reader.optString()?.let {
                                                                        n =
                                                                            it.lowercase(Locale.ENGLISH).hashCode()
                                                                    }
                                                                }
                                                                "italic" -> {
                                                                    // Only the style bits change, so an earlier weight
                                                                    // key in the same object is kept.
                                                                    flags = if (reader.optBoolean()) {
                                                                        (flags and STYLE_MASK.inv()) or STYLE_ITALIC
                                                                    } else {
                                                                        (flags and STYLE_MASK.inv()) or STYLE_NORMAL
                                                                    }
                                                                }
                                                                "weight" -> {
                                                                    // The value is clamped and then written into the
                                                                    // weight bits. For example a weight of 700 with
                                                                    // italic true gives 700 or 0x800 = 2748, and 1200 is
                                                                    // clamped to 1000.
                                                                    flags =
                                                                        (flags and WEIGHT_MASK.inv()) or
                                                                            reader.optInt(WEIGHT_NORMAL).coerceIn(0, WEIGHT_MAX)
                                                                }
                                                                "aliases" -> {
                                                                    if (reader.optBeginArray()) {
                                                                        while (reader.hasNext()) {
                                                                            reader.optString()?.let {
                                                                                tmpAliases = add(
                                                                                    tmpAliases,
                                                                                    aliasCount,
                                                                                    it.lowercase(Locale.ENGLISH).hashCode()
                                                                                )
                                                                                aliasCount++
                                                                            }
                                                                        }
                                                                        reader.endArray()
                                                                    }
                                                                }
                                                                else -> reader.skipValue()
                                                            }
                                                        }
                                                        reader.endObject()
                                                        // A font object without a name is ignored. For a
                                                        // named one, each attribute either sets or clears
                                                        // that name's entry in this file's tables.
                                                        if (hashCode != 0) {
                                                            // A repeated font name in the same file with no
                                                            // aliases removes the aliases recorded for it
                                                            // earlier in that file.
                                                            if (aliasCount == 0) {
                                                                fileFontAliases?.remove(hashCode)
                                                            } else {
                                                                fileFontAliases =
                                                                    fileFontAliases ?: SparseArray(1)
                                                                tmpAliases?.let {
                                                                    if (aliasCount < it.size) {
                                                                        fileFontAliases.put(
                                                                            hashCode,
                                                                            Arrays.copyOf(it, aliasCount)
                                                                        )
                                                                    } else {
                                                                        fileFontAliases.put(hashCode, it)
                                                                        tmpAliases = null
                                                                    }
                                                                }
                                                            }
                                                            // A font with no family is removed from this file's
                                                            // family table, so the last object for a name within
                                                            // a file decides.
                                                            if (n == 0) {
                                                                fileFontFamilies?.delete(hashCode)
                                                            } else {
                                                                fileFontFamilies =
                                                                    fileFontFamilies ?: SparseIntArray(1)
                                                                fileFontFamilies.put(hashCode, n)
                                                            }
                                                            // Default flags are not stored. The scan later falls
                                                            // back to DEFAULT_WEIGHT_STYLE for names that are
                                                            // missing here.
                                                            if (flags == DEFAULT_WEIGHT_STYLE) {
                                                                fileFontFlags?.delete(hashCode)
                                                            } else {
                                                                fileFontFlags =
                                                                    fileFontFlags ?: SparseIntArray(1)
                                                                fileFontFlags.put(hashCode, flags)
                                                            }
                                                        }
                                                    }
                                                    reader.endArray()
                                                }
                                            }
                                            else -> reader.skipValue()
                                        }
                                    }
                                    reader.endObject()
                                }
                            }
                        }

                        // After each file, its tables are merged into the totals. The first
                        // non-empty table is adopted by reference, and later ones are merged key
                        // by key.
                        if (fileFontAliases?.let { it.size() > 0 } == true) {
                            if (fontAliases == null) {
                                fontAliases = fileFontAliases
                                fileFontAliases = null
                            } else {
                                fileFontAliases?.let { fileAliases ->
                                    fontAliases?.let { fontAlias ->
                                        n = fileAliases.size()
                                        while (--n >= 0) {
                                            key = fileAliases.keyAt(n)
                                            // hashCode is reused to hold the index of the existing
                                            // key. A new key is copied over, and an existing key
                                            // gets the sorted union of both alias arrays.
                                            if ((fontAlias.indexOfKey(key).also { i -> hashCode = i }) < 0) {
                                                fontAlias.put(key, fileAliases.valueAt(n))
                                            } else {
                                                fileAliases.valueAt(n).let { i ->
                                                    fontAlias.valueAt(hashCode).let { a ->
                                                        fontAlias.setValueAt(hashCode, merge(i, a))
                                                    }
                                                }
                                            }
                                        }
                                        // The file table is cleared so the next JSON file starts
                                        // empty while the same object is reused.
                                        fileAliases.clear()
                                    }
                                }
                            }
                        }
                        if (fileFamilyAliases?.let { it.size() > 0 } == true) {
                            if (familyAliases == null) {
                                familyAliases = fileFamilyAliases
                                fileFamilyAliases = null
                            } else {
                                fileFamilyAliases?.let { fileAliases ->
                                    familyAliases?.let { fontAlias ->
                                        n = fileAliases.size()
                                        while (--n >= 0) {
                                            val fileFontAlias = fileAliases.valueAt(n)
                                            key = fileAliases.keyAt(n)
                                            if ((fontAlias.indexOfKey(key).also { hashCode = it }) < 0) {
                                                fontAlias.put(key, fileFontAlias)
                                            } else {
                                                fileFontAlias.let { i ->
                                                    fontAlias.valueAt(hashCode).let { a ->
                                                        fontAlias.setValueAt(hashCode, merge(i, a))
                                                    }
                                                }
                                            }
                                        }
                                        fileAliases.clear()
                                    }
                                }
                            }
                        }
                        // For families and flags there is no union, so a later file's value
                        // replaces the earlier value for the same font name.
                        if (fileFontFamilies?.let { it.size() > 0 } == true) {
                            if (fontFamilies == null) {
                                fontFamilies = fileFontFamilies
                                fileFontFamilies = null
                            } else {
                                fileFontFamilies?.let { fileFamilies ->
                                    fontFamilies?.let { fontFamily ->
                                        n = fileFamilies.size()
                                        while (--n >= 0) {
                                            key = fileFamilies.keyAt(n)
                                            fontFamily.put(key, fileFamilies.valueAt(n))
                                        }
                                        fileFamilies.clear()
                                    }
                                }
                            }
                        }
                        if (fileFontFlags?.let { it.size() > 0 } == true) {
                            if (fontFlags == null) {
                                fontFlags = fileFontFlags
                                fileFontFlags = null
                            } else {
                                fileFontFlags?.let { fileFlags ->
                                    fontFlags?.let { fontFlag ->
                                        n = fileFlags.size()
                                        while (--n >= 0) {
                                            key = fileFlags.keyAt(n)
                                            fontFlag.put(key, fileFlags.valueAt(n))
                                        }
                                        fileFlags.clear()
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (se: Throwable) {
                // Any failure, including one in the JSON reader, discards all merged JSON data.
                // The font files are still scanned afterwards, but without families, flags or
                // aliases.
                Log.e("TypefaceUtil", se.message ?: "", se)
                fontFamilies = null
                fontFlags = null
                familyAliases = null
                fontAliases = null
            }
            // The family's key and all of its alias keys share one SparseArray instance, so a font
            // added under one key appears under every name of that family.
            if (familyAliases != null) {
                n = familyAliases.size()
                while (--n >= 0) {
                    key = familyAliases.keyAt(n)
                    family = SparseArray(0)
                    families.put(key, family)
                    familyAliases.valueAt(n)?.let { fontAlias ->
                        for (alias in fontAlias) {
                            families.put(alias, family)
                        }
                    }
                }
            }
            // System fonts are registered first and asset fonts second. An asset file with the
            // same base name therefore replaces the system entry in mFonts and in its family slot
            // for the same flags.
            for (source in listOf(SOURCE_SYSTEM, SOURCE_ASSETS)) {
                val sourceFiles = if (source == SOURCE_SYSTEM) sysFonts else files
                if (sourceFiles == null) {
                    continue
                }
                for (file in sourceFiles) {
                    if (file != null && (file.endsWith(".otf", ignoreCase = true) || file.endsWith(".ttf", ignoreCase = true))) {
                        name = file.lowercase(Locale.ENGLISH)
                        // Removes the four-character extension. For example "Roboto-Bold.TTF"
                        // becomes "roboto-bold", which is hashed as the key.
                        name = name.substring(0, file.length - 4)
                        key = name.hashCode()
                        n = fontFamilies?.get(key) ?: 0
                        // JSON families and flags apply to system fonts too when their base names
                        // match.
                        flags = fontFlags?.get(key, DEFAULT_WEIGHT_STYLE) ?: DEFAULT_WEIGHT_STYLE

                        // The source bit is combined into the flags here. A family that no JSON
                        // declared is created on first use, and a later entry with the same flags
                        // in that family replaces the earlier one.
                        TypefaceEntry(file, n, flags or source).also { entry ->
                            if (entry.family != 0) {
                                family = families.get(entry.family)
                                    ?: SparseArray<TypefaceEntry>(1).also { array -> families.put(entry.family, array) }
                                family?.put(entry.flags, entry)
                            }
                            fonts.put(key, entry)
                            entries += entry
                            // Aliases become extra keys in mFonts that point to the same entry, so
                            // removeEntry has to clear all of them.
                            fontAliases?.get(key)?.let { aliases ->
                                for (alias in aliases) {
                                    fonts.put(alias, entry)
                                }
                            }
                        }
                    }
                }
            }

            // Declared families that received no font files are dropped. The loop walks backwards
            // so that removeAt does not shift indices still to be visited.
            n = families.size()
            while (--n >= 0) {
                family = families.valueAt(n)
                family?.let {
                    if (it.size() == 0) {
                        families.removeAt(n)
                    }
                }
            }
        }

        // The fields are assigned only after loading finishes, so lookups see either no tables or
        // complete ones.
        mFonts = fonts
        mFamilies = families
        mFontsFlat = entries
        sDefaultKey = 0
    }

    @JvmStatic
    fun updateStyleSpans(context: Context, text: CharSequence, append: Boolean): CharSequence {
        if (text is Spanned) {
            val length = text.length
            // This check avoids creating a SpannableString when there is nothing to replace.
            if (text.getSpans(0, length, StyleSpan::class.java).isNotEmpty()) {
                // SpannableString.valueOf returns the argument itself when it already is a
                // SpannableString, so the caller's text may be changed in place.
                val spannable = SpannableString.valueOf(text)
                for (span in spannable.getSpans(0, length, StyleSpan::class.java)) {
                    spannable.setSpan(
                        TypefaceStyleSpan(context, span.style, true, append),
                        spannable.getSpanStart(span),
                        spannable.getSpanEnd(span),
                        spannable.getSpanFlags(span)
                    )
                    // The new span is set before the old one is removed, and the loop iterates
                    // over an array taken before any change.
                    spannable.removeSpan(span)
                }
                return spannable
            }
        }
        return text
    }

    /**
     * Identity comparison, so only the exact Typeface instance an entry reports can be matched,
     * not an equal one.
     */
    internal fun searchEntry(needle: Typeface): TypefaceEntry? {
        return mFontsFlat.firstOrNull {
            it.getTypeface() === needle
        }
    }

    /**
     * Returns the needle itself when it has no family or already has exactly these flags, source
     * bit included. It also returns the needle when its family yields nothing for the style.
     */
    internal fun searchNearestEntry(needle: TypefaceEntry, flags: Int): TypefaceEntry {
        return if (needle.family == 0 || needle.flags == flags) {
            needle
        } else searchNearestEntry(mFamilies.get(needle.family), flags) ?: needle
    }

    /**
     * Returns null for a missing family or when no face has the requested style. Otherwise it
     * returns an exact key hit or the same-style face with the nearest weight.
     */
    private fun searchNearestEntry(baseTypefaces: SparseArray<TypefaceEntry>?, flags: Int): TypefaceEntry? {
        // fast find of exact flags
        baseTypefaces ?: return null
        baseTypefaces.get(flags and (STYLE_MASK or WEIGHT_MASK))?.let {
            return it
        }

        var best: TypefaceEntry? = null
        var m: Int
        var bestDiff = 0
        val searchStyle = flags and STYLE_MASK
        val searchWeight = flags and WEIGHT_MASK

        // search the nearest weight, on ties the heavier one
        var n = baseTypefaces.size()
        for (i in 0 until n) {
            val current = baseTypefaces.valueAt(i)

            // only styles that matches
            if ((current.flags and STYLE_MASK) != searchStyle) {
                continue
            }
            if (best == null) {
                best = current
                bestDiff = abs((current.flags and WEIGHT_MASK) - searchWeight)
                continue
            }
            m = abs((current.flags and WEIGHT_MASK) - searchWeight)
            // For example, a request for 500 normal in a family with 400 and 600 normal gives a
            // difference of 100 for both, so 600 wins.
            if (m < bestDiff || (m == bestDiff && (current.flags and WEIGHT_MASK) > (best.flags and WEIGHT_MASK))) {
                bestDiff = m
                best = current
            }
        }
        return best
    }

    /**
     * Removes the entry under every key that maps to it, then from the flat list and from its
     * family. An emptied family is removed under its own key.
     */
    internal fun removeEntry(entry: TypefaceEntry) {
        var n = mFonts.size()
        var i = 0
        // After removeAt, the next element takes index i on the next access, so i stays in place
        // and only n shrinks.
        while (i < n) {
            if (mFonts.valueAt(i) == entry) {
                mFonts.removeAt(i)
                n--
                continue
            }
            i++
        }

        mFontsFlat.remove(entry)
        if (entry.family != 0) {
            val familyEntry = mFamilies.get(entry.family)
            familyEntry?.let {
                val index = it.indexOfValue(entry)
                if (index >= 0) {
                    it.removeAt(index)
                    if (it.size() == 0 ) {
                        mFamilies.remove(entry.family)
                    }
                }
            }
        }
    }

    @JvmStatic
    fun loadStateListFromAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int): IntStateList {
        val a = context.obtainStyledAttributes(attrs, R.styleable.PitFontStyleStateList, defStyleAttr, 0)
        var numStates = 0
        var hasDefault = false
        var hasPressed = false
        var hasSelected = false

        var selected = 0
        var defaultPitFontStyle = 0
        var pressed = 0

        try {
            for (i in 0 until a.indexCount) {
                val index = a.getIndex(i)
                if (index == R.styleable.PitFontStyleStateList_pitFontStyle) {
                    // Only the default attribute may name a selector resource. Pressed and
                    // selected are always read as integers.
                    peekStateListFromAttribute(context, a, index)?.let {
                        return it
                    }
                    defaultPitFontStyle = a.getInt(index, DEFAULT_WEIGHT_STYLE)
                    // The has* flags keep numStates counting distinct attributes, so each array
                    // below gets exactly one slot per state.
                    if (!hasDefault) {
                        hasDefault = true
                        numStates++
                    }
                } else if (index == R.styleable.PitFontStyleStateList_pitFontStylePressed) {
                    pressed = a.getInt(index, DEFAULT_WEIGHT_STYLE)
                    if (!hasPressed) {
                        hasPressed = true
                        numStates++
                    }
                } else if (index == R.styleable.PitFontStyleStateList_pitFontStyleSelected) {
                    selected = a.getInt(index, DEFAULT_WEIGHT_STYLE)
                    if (!hasSelected) {
                        hasSelected = true
                        numStates++
                    }
                }
            }
        } finally {
            a.recycle()
        }
        return if (numStates > 0) {
            // A default alone gives a single-value list with no state sets.
            if (numStates == 1 && hasDefault) {
                IntStateList.valueOf(defaultPitFontStyle)
            } else {
                val stateList = ArrayList<IntArray>()
                val pitFontStyle = IntArray(numStates)
                var stateIndex = 0
                // States and values form parallel arrays filled in the order selected, pressed,
                // default, with the empty set last. For example, pressed plus default gives
                // [PRESSED, EMPTY] with values [pressed, default].
                if (hasSelected) {
                    stateList.add(IntStateList.SELECTED_STATE_SET)
                    pitFontStyle[stateIndex++] = selected
                }
                if (hasPressed) {
                    stateList.add(IntStateList.PRESSED_STATE_SET)
                    pitFontStyle[stateIndex++] = pressed
                }
                if (hasDefault) {
                    stateList.add(IntStateList.EMPTY)
                    pitFontStyle[stateIndex] = defaultPitFontStyle
                }
                // DEFAULT_WEIGHT_STYLE is passed as the list's default value alongside the state
                // arrays.
                IntStateList.valueOf(stateList.toTypedArray(), pitFontStyle, DEFAULT_WEIGHT_STYLE)
            }
        } else {
            IntStateList.valueOf(DEFAULT_WEIGHT_STYLE)
        }
    }

    private fun peekStateListFromAttribute(context: Context, typedArray: TypedArray, index: Int): IntStateList? {
        val value = typedArray.peekValue(index)
        // The attribute is treated as a selector only when it is a reference whose resource type
        // name is "xml". Other values return null, so the caller reads a plain integer.
        if (value != null && value.resourceId != 0 && "xml" == context.resources.getResourceTypeName(value.resourceId)) {
            try {
                context.resources.getXml(value.resourceId).also {
                    return inflate(context, it)
                }
            } catch (e: XmlPullParserException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // A selector that fails to parse gives a single default value instead of an exception.
            return IntStateList.valueOf(DEFAULT_WEIGHT_STYLE)
        }
        return null
    }

    @JvmStatic
    @JvmOverloads
    fun loadStateListFromAttribute(context: Context, typedArray: TypedArray, index: Int, defaultValue: Int = DEFAULT_WEIGHT_STYLE): IntStateList {
        peekStateListFromAttribute(context, typedArray, index)?.let {
            return it
        }
        return IntStateList.valueOf(typedArray.getInt(index, defaultValue))
    }

    /**
     * Inserts value into the sorted first size slots of the array, creating a four-slot array on
     * null and growing by four when full. If the value is already present, the array comes back
     * unchanged.
     */
    private fun add(inSet: IntArray?, size: Int, value: Int): IntArray {
        var set = inSet
        set = set ?: IntArray(4)
        // With size 0 the search is skipped, and -1 turns into insertion index 0.
        var index = if (size == 0) -1 else Arrays.binarySearch(set, 0, size, value)
        if (index < 0) {
            index = index.inv()
            if (size == set.size) {
                val array = Arrays.copyOf(set, size + 4)
                set = array
            }
            // Example: [3,7,_,_] with size 2 and value 5 gives search result -2, so index 1. The 7
            // moves right and the result is [3,5,7,_].
            if (index < size) {
                System.arraycopy(set, index, set, index + 1, size - index)
            }
            set[index] = value
        }
        return set
    }

    /**
     * Returns the sorted, duplicate-free union of two ascending arrays. When one input is empty
     * the other is returned as is, without a copy.
     */
    private fun merge(inTarget: IntArray, inSource: IntArray): IntArray {
        var target = inTarget
        var source = inSource
        var ti = 0
        var si = 0
        if (target.size == 0) {
            return source
        }
        if (source.size == 0) {
            return target
        }
        // The inputs are swapped so that the longer one is the base and the shorter one supplies
        // the insertions.
        if (target.size < source.size) {
            val array = source
            source = target
            target = array
        }
        while (si < source.size) {
            val s: Int = source[si]
            while (ti < target.size && target[ti] < s) {
                ti++
            }
            // A value already in the target is skipped, so duplicates across the inputs appear
            // once.
            if (ti < target.size && target[ti] == s) {
                si++
                continue
            }
            // Once the target is used up, all remaining source values are larger and are appended
            // in one copy.
            if (ti == target.size) {
                val result = IntArray(target.size + source.size - si)
                System.arraycopy(target, 0, result, 0, target.size)
                System.arraycopy(source, si, result, target.size, source.size - si)
                return result
            }
            // This collects the run of source values smaller than target[ti] so the run is
            // inserted with a single reallocation.
            var sj = si + 1
            val t: Int = target[ti]
            while (sj < source.size && source[sj] < t) {
                sj++
            }
            // Example: target [1,4,9] and source [2,3,10] first give [1,2,3,4,9], then appending
            // 10 gives [1,2,3,4,9,10].
            val result = IntArray(target.size + sj - si)
            System.arraycopy(target, 0, result, 0, ti)
            System.arraycopy(source, si, result, ti, sj - si)
            System.arraycopy(target, ti, result, ti + sj - si, target.size - ti)
            si = sj
            target = result
        }
        return target
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun inflate(context: Context, parser: XmlPullParser): IntStateList {
        // The attribute set reads through the parser, so at an item's start tag it describes that
        // item's attributes.
        val attrs = Xml.asAttributeSet(parser)
        var type = parser.next()
        // Events are skipped until a start tag (2) or event 1, and anything other than a start tag
        // is then rejected.
        while (type != 2 && type != 1) {
            type = parser.next()
        }
        if (type != 2) {
            throw XmlPullParserException("No start tag found")
        } else {
            if ("pit-font-style-selector" != parser.name) {
                throw XmlPullParserException("pit-font-style-selector tag expected")
            }
            val mValues: MutableList<Int> = ArrayList()
            val mStateSets: MutableList<IntArray> = ArrayList()
            // Only items directly below the root count. depth is the level of the root's children.
            val depth: Int = parser.depth + 1
            while (true) {
                val nextType = parser.next()
                if (nextType == 1) {
                    return IntStateList.valueOf(mStateSets.toTypedArray(), mValues.toIntArray(), DEFAULT_WEIGHT_STYLE)
                }
                val depth2 = parser.depth
                // Parsing stops when the document ends or when an end tag above item depth closes
                // the root.
                if (depth2 < depth && nextType == 3) {
                    return IntStateList.valueOf(mStateSets.toTypedArray(), mValues.toIntArray(), DEFAULT_WEIGHT_STYLE)
                }
                // Tags other than "item", and tags nested deeper inside an item, are skipped.
                if (nextType == 2 && depth2 <= depth && "item" == parser.name) {
                    run {
                        val layoutResTypedArray = context.obtainStyledAttributes(attrs, R.styleable.PitFontStyle, 0, 0)
                        mValues.add(layoutResTypedArray.getInt(R.styleable.PitFontStyle_pitFontStyle, DEFAULT_WEIGHT_STYLE))
                        layoutResTypedArray.recycle()
                    }
                    // The value and the state set are added together, so the two lists stay
                    // index-aligned.
                    mStateSets.add(extractStateSet(attrs))
                }
            }
        }
    }

    /**
     * Turns an item's attributes into a state set. Every attribute with a resource id other than
     * pitFontStyle is a state, positive when true and negated when false or not a boolean,
     * following the StateSet convention.
     */
    internal fun extractStateSet(attrs: AttributeSet): IntArray {
        var count = 0
        val numAttrs = attrs.attributeCount
        val states = IntArray(numAttrs)
        for (i in 0..<numAttrs) {
            val attrResId = attrs.getAttributeNameResource(i)
            if (attrResId != 0 && attrResId != R.attr.pitFontStyle) {
                // For example, state_pressed="false" stores the negated id, so that state matches
                // only when the view is not pressed.
                if (!attrs.getAttributeBooleanValue(i, false)) {
                    states[count++] = -attrResId
                } else {
                    states[count++] = attrResId
                }
            }
        }
        // The array is sized for every attribute and then trimmed to the states actually written.
        return StateSet.trimStateSet(states, count)
    }

    @JvmStatic
    fun flagsToStyle(flags: Int) : Int {
        var style = 0
        if ((flags and STYLE_MASK) == STYLE_ITALIC) {
            style = Typeface.ITALIC
        }
        // Any weight from WEIGHT_BOLD_MIN (700) upward counts as bold, so 800 and 900 map to BOLD
        // as well.
        if ((flags and WEIGHT_MASK) >= WEIGHT_BOLD_MIN) {
            style = style or Typeface.BOLD
        }
        return style
    }
}
