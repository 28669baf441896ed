/*
 * Holds one recipe entry read from a JSON object, with its display texts worked out while parsing.
 * fromReader reads title, date, id and imageCount and drops objects without a positive id. It
 * turns the date into a seconds timestamp through TimeUtil, then fills textTop, textBottom and
 * link from that timestamp and from string resources reached through ContextProvider. overrideWith
 * can later replace the displayed fields with those of an EatClubRecipeExternalData. id, date,
 * dateTimeStamp and imageCount keep their parsed values.
 */
package de.evlator.model

import android.net.Uri

import de.evlator.app.ContextProvider
import de.evlator.gong.base.R
import de.evlator.gong.model.broadcast.TimeUtil
import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import de.evlator.util.CalendarUtil

import java.io.IOException
import java.util.Calendar
import java.util.TimeZone

import kotlin.jvm.JvmStatic

data class EatClubRecipe(val id: Int) {
    var title: String? = null
    var imageCount: Int = 0
    var date: String? = null
    var textTop: String? = null
    var textBottom: String? = null
    var link: String? = null

    /**
     * Seconds, not milliseconds; it is multiplied by 1000 before it goes into a Calendar.
     */
    var dateTimeStamp: Int = 0
    var imageServer: String? = null
    var imageUrl: String? = null
    var externalId: String? = null
    /**
     * Set only by overrideWith; fromReader leaves it false.
     */
    var override: Boolean = false

    /**
     * Each assignment copies the item's value as is, so a null field in item clears the parsed
     * text here too.
     */
    fun overrideWith(item: EatClubRecipeExternalData) {
        title = item.title
        textTop = item.header
        textBottom = item.subTitle
        externalId = item.externId
        imageUrl = item.imageURL
        link = item.externLink
        override = true
    }

    companion object {
        private const val PROP_TITLE: String = "title"
        private const val PROP_DATE: String = "date"
        private const val PROP_ID: String = "id"
        private const val PROP_IMAGE_COUNT: String = "imageCount"

        @JvmStatic
        @Throws(JsonException::class, IOException::class)
        fun fromReader(reader: JsonReader): EatClubRecipe? {
            if (!reader.optBeginObject()) return null

            var title: String? = null
            var date: String? = null
            // -1 marks a missing id, and optInt(-1) keeps that marker for a non-numeric value, so
            // both fail the check after the loop.
            var id: Int = -1
            var imageCount: Int = 0

            while (reader.hasNext()) {
                when (reader.nextName()) {
                    PROP_TITLE -> title = reader.optString()
                    PROP_DATE -> date = reader.optString()
                    PROP_ID -> id = reader.optInt(-1)
                    PROP_IMAGE_COUNT -> imageCount = reader.optInt(0)
                    else -> reader.skipValue()
                }
            }

            // Closing the object before the id check leaves the reader after this object even when
            // the result is dropped.
            reader.endObject()

            // Rejects missing, zero and negative ids.
            if (id <= 0) return null

            val result = EatClubRecipe(id)
            result.title = title
            result.imageCount = imageCount
            result.date = date
            result.dateTimeStamp = TimeUtil.convertTimeFormatStringToTimeStamp(date)

            val ctx = ContextProvider.getAnyContext()
            // The 1000L makes this a Long multiplication. A seconds value near 1.7e9 times 1000
            // would overflow Int.
            val timestamp = result.dateTimeStamp * 1000L

            // A date that converts to 0 or less leaves textTop null.
            if (timestamp > 0) {
                var timezone = TimeZone.getTimeZone("Europe/Berlin")
                // cal holds the current moment and calendar holds the recipe time, both in the
                // Berlin zone, so daysDiff compares Berlin calendar days.
                val cal = Calendar.getInstance(timezone)
                timezone = TimeZone.getTimeZone("Europe/Berlin")
                val calendar = Calendar.getInstance(timezone)

                calendar.setTimeInMillis(timestamp)

                // A day difference of 0 gives the label for today. Otherwise the label shows day
                // and month, with 1 added because Calendar.MONTH counts from 0.
                result.textTop =
                    (if (CalendarUtil.daysDiff(cal, calendar) == 0) "Rezept des Tages" else (("Tagesrezept vom " + calendar.get(
                        Calendar.DAY_OF_MONTH
                    )) + "."
                            + (calendar.get(Calendar.MONTH) + 1) + "."))
            }

            result.textBottom = ctx.getString(R.string.custom_ad_bottom_text)

            // The id is glued between the base resource and the params resource as plain text. For
            // id 42 the link is base + "42" + params.
            result.link =
                Uri.parse(ctx.resources.getString(R.string.eatclub_link_base)).buildUpon().build()
                    .toString() + id + ctx.resources.getString(R.string.eatclub_link_params)

            return result
        }
    }
}
