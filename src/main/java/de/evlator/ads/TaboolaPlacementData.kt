/*
 * Parses one placement object from a streaming JsonReader into a TaboolaPlacementData: its id, its
 * name, the ads in "list" and two event strings from "events". buildFrom reads every field into
 * locals and builds the instance only after the closing brace, so no half-filled object is ever
 * returned. A placement with no parsed ads gives null, and so do a missing object and any
 * Throwable thrown while reading. Unknown keys at both levels are logged at debug level and
 * skipped with skipValue, so the reader stays on the next key.
 */
package de.evlator.ads

import android.util.Log
import de.evlator.jsonx.JsonReader

/**
 * The constructor is private, so instances come only from buildFrom inside this class.
 */
internal class TaboolaPlacementData private constructor() {

    var placementId: String? = null

    var placementName: String? = null

    /**
     * Filled once, through addAll in buildFrom. Any instance that buildFrom returns holds at least
     * one ad.
     */
    val placementsAds = mutableListOf<TaboolaAdData>()

    var placementEventAvailable: String? = null

    var placementEventVisible: String? = null

    internal companion object {
        private const val TAG = "TaboolaPlacementData"

        @JvmStatic
        fun buildFrom(reader: JsonReader): TaboolaPlacementData? {
            try {
                // Debug output is written when the provider's logLevel is DEBUG or lower, when the
                // tag is loggable at DEBUG, or when the DEBUG flag is set. The same gate repeats
                // before every log line below.
                if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG) || TaboolaAdsProvider.DEBUG)
                    Log.println(Log.DEBUG, TaboolaAdsProvider.logTag, "[TaboolaPlacementData] start")
                // When optBeginObject reports false, control jumps to the "no jsonObject found"
                // log and the method returns null.
                if (reader.optBeginObject()) {
                    var placementId: String? = null
                    var placementName: String? = null
                    val placementAds = mutableListOf<TaboolaAdData>()
                    var placementEventAvailable: String? = null
                    var placementEventVisible: String? = null

                    while (reader.hasNext()) {
                        val name = reader.nextName()
                        when (name) {
                            "id" -> placementId = reader.optString(null)
                            "name" -> placementName = reader.optString(null)
                            "list" -> if (reader.optBeginArray()) {
                                while (reader.hasNext()) {
                                    if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG) || TaboolaAdsProvider.DEBUG)
                                        Log.println(Log.DEBUG, TaboolaAdsProvider.logTag, "[TaboolaPlacementData] read next element in list")
                                    // Each array element goes to TaboolaAdData.buildFrom. Null
                                    // results are dropped, so a list of three entries where one
                                    // fails gives two ads.
                                    TaboolaAdData.buildFrom(reader)?.also { placementAds.add(it) }
                                }
                                // Closes the array so the outer loop resumes at the next key of
                                // the placement.
                                reader.endArray()
                            }
                            "events" -> if (reader.optBeginObject()) {
                                while (reader.hasNext()) {
                                    val eventName = reader.nextName()
                                    when (eventName) {
                                        "available" -> placementEventAvailable = reader.optString(null)
                                        "visible" -> placementEventVisible = reader.optString(null)
                                        else -> {
                                            if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG) || TaboolaAdsProvider.DEBUG)
                                                Log.println(Log.DEBUG, TaboolaAdsProvider.logTag, "[TaboolaPlacementData] unknown Element found in Placement.events, name = $eventName")
                                            // Consumes the unknown value, whatever its shape, so
                                            // the following nextName lands on a key.
                                            reader.skipValue()
                                        }
                                    }
                                }
                                reader.endObject()
                            }
                            else -> {
                                if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG) || TaboolaAdsProvider.DEBUG)
                                    Log.println(Log.DEBUG, TaboolaAdsProvider.logTag, "[TaboolaPlacementData] unknown Element found in Placement, name = $name")
                                reader.skipValue()
                            }
                        }
                    }
                    // Must follow the key loop. Otherwise an enclosing reader would stay inside
                    // this object.
                    reader.endObject()
                    if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG) || TaboolaAdsProvider.DEBUG)
                        Log.println(Log.DEBUG, TaboolaAdsProvider.logTag, "[TaboolaPlacementData] done")

                    // For example, {"id":"a","name":"b","list":[]}, or an object with no "list"
                    // key, ends here and gives null even though id and name were read.
                    if (placementAds.isEmpty()) {
                        if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG) || TaboolaAdsProvider.DEBUG)
                            Log.println(Log.DEBUG, TaboolaAdsProvider.logTag, "[TaboolaPlacementData] no items found")
                        return null
                    }

                    return TaboolaPlacementData().apply {
                        this.placementId = placementId
                        this.placementName = placementName
                        this.placementsAds.addAll(placementAds)
                        this.placementEventAvailable = placementEventAvailable
                        this.placementEventVisible = placementEventVisible
                    }
                }
                if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG) || TaboolaAdsProvider.DEBUG)
                    Log.println(Log.DEBUG, TaboolaAdsProvider.logTag, "[TaboolaPlacementData] no jsonObject found")
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
            return null
        }
    }
}
