/*
 * Reads externally supplied recipe overrides from JSON. fromReader builds one entry and keeps it
 * only when externId is non-blank. overridesFromReader reads an object whose values are arrays of
 * such entries into a map from each key to its list, using fromReader for each element.
 * getOverrideForDate picks the first entry in a list whose date string matches exactly. Such an
 * entry is what EatClubRecipe.overrideWith copies.
 */
package de.evlator.model

import de.evlator.gong.model.broadcast.TimeUtil
import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader

import java.io.IOException

import kotlin.jvm.JvmStatic

data class EatClubRecipeExternalData(val externId: String) {

    var title: String? = null
    var subTitle: String? = null
    var header: String? = null
    var imageURL: String? = null
    var externLink: String? = null
    var date: String? = null
    /**
     * Seconds value from TimeUtil, as in EatClubRecipe; getOverrideForDate matches on date, not on
     * this.
     */
    var dateTimeStamp: Int = 0

    companion object {
        private const val PROP_SUBTITLE = "subTitle"
        private const val PROP_EXTERNAL_LINK = "externLink"
        private const val PROP_HEADER = "header"
        private const val PROP_IMAGE_URL = "imageURL"
        private const val PROP_DATE = "date"
        private const val PROP_TITLE = "title"
        private const val PROP_EXTERNAL_ID = "externId"

        @JvmStatic
        @Throws(JsonException::class, IOException::class)
        fun fromReader(reader: JsonReader): EatClubRecipeExternalData? {
            if (!reader.optBeginObject()) return null

            var subTitle: String? = null
            var externalId: String? = null
            var header: String? = null
            var externLink: String? = null
            var imageURL: String? = null
            var date: String? = null
            var title: String? = null

            while (reader.hasNext()) {
                when (reader.nextName()) {
                    PROP_SUBTITLE -> subTitle = reader.optString()
                    PROP_HEADER -> header = reader.optString()
                    PROP_EXTERNAL_ID -> externalId = reader.optString()
                    PROP_EXTERNAL_LINK -> externLink = reader.optString()
                    PROP_IMAGE_URL -> imageURL = reader.optString()
                    PROP_DATE -> date = reader.optString()
                    PROP_TITLE -> title = reader.optString()
                    else -> reader.skipValue()
                }
            }

            reader.endObject()

            // Runs after the whole object is consumed, so a dropped entry still leaves the reader
            // in place. The check also smart-casts externalId to non-null for the constructor.
            if (externalId.isNullOrBlank()) return null

            val result = EatClubRecipeExternalData(externalId)

            result.title = title
            result.header = header
            result.subTitle = subTitle
            result.externLink = externLink
            result.imageURL = imageURL
            result.date = date
            result.dateTimeStamp = TimeUtil.convertTimeFormatStringToTimeStamp(date)

            return result
        }

        @JvmStatic
        @Throws(JsonException::class, IOException::class)
        fun overridesFromReader(reader: JsonReader): java.util.HashMap<String, MutableList<EatClubRecipeExternalData>> {
            if (!reader.optBeginObject()) return java.util.HashMap()

            val result = java.util.HashMap<String, MutableList<EatClubRecipeExternalData>>()

            while (reader.hasNext()) {
                val name = reader.nextName()

                // A blank key's value is skipped here, and optBeginArray skips a non-array value
                // itself, so the reader stays positioned on the next name.
                if (!name.isBlank() && reader.optBeginArray()) {
                    while (reader.hasNext()) {
                        // A failing entry is logged and rethrown, since a mid-object failure can
                        // leave the reader out of position for the rest of the array.
                        try {
                            // A null result means the element was skipped or had no externId, and
                            // the loop moves on to the next element.
                            val item = fromReader(reader)

                            if (item != null) {
                                // The list for a key is created only when its first valid entry
                                // arrives.
                                result.getOrPut(name) { java.util.ArrayList() }.add(item)
                            }
                        } catch (e: Throwable) {
                            e.printStackTrace();
                            throw e
                        }
                    }

                    // Reached only after the inner loop has consumed every element of the array.
                    reader.endArray()
                } else if (name.isBlank()) {
                    reader.skipValue()
                }
            }

            reader.endObject()

            return result
        }

        @JvmStatic
        fun getOverrideForDate(date: String, list: MutableList<EatClubRecipeExternalData>): EatClubRecipeExternalData? {
            for (item in list) {
                if (item.date == date) return item
            }

            return null
        }
    }
}
