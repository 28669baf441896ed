/*
 * Converts between Date and ISO 8601 strings using Gson's ISO8601Utils, and parsing never throws
 * on malformed input.
 */
package de.bravirel.agmasdk.android.utils

import com.google.gson.internal.bind.util.ISO8601Utils
import java.text.ParseException
import java.text.ParsePosition
import java.util.Date

class DateUtils {
  companion object {
    fun isoStringFromDate(date: Date): String {
      return ISO8601Utils.format(date)
    }

    fun dateFromIsoString(value: String): Date {
      return try {
        ISO8601Utils.parse(value, ParsePosition(0))
      } catch (error: ParseException) {
        // Unparsable input yields the current time instead of an error.
        Date()
      }
    }
  }
}
