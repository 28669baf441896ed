/*
 * Parses one Taboola recommendation item from a streaming JsonReader into a TaboolaAdData that
 * serves it through INativeAdData. buildFrom walks the object's keys and collects the known fields
 * into locals. It hands each entry of the "thumbnail" array to Thumbnail.buildFrom, then copies
 * everything into a fresh instance through the private constructor. The getters map the item onto
 * native ad slots: name becomes the title, trimmed branding becomes the body, and the first kept
 * thumbnail becomes the image.
 */
package de.evlator.ads

import android.util.Log
import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import java.io.IOException

// Logs through the provider's log tag when debug logging is enabled.
private inline fun logDebug(message: () -> String) {
    // The message lambda runs only when one of three things holds: the provider's level is DEBUG
    // or lower, the tag is loggable at DEBUG, or the DEBUG flag is set. Because the function is
    // inline, building the message costs nothing otherwise.
    if (TaboolaAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(TaboolaAdsProvider.logTag, Log.DEBUG) || TaboolaAdsProvider.DEBUG) {
        Log.println(Log.DEBUG, TaboolaAdsProvider.logTag, message())
    }
}

class TaboolaAdData private constructor() : INativeAdData {
    companion object {
        private const val TAG: String = "TaboolaAdData"

        /**
         * Reads one ad object from the reader; returns null if there is none or parsing fails.
         */
        @JvmStatic
        fun buildFrom(reader: JsonReader): TaboolaAdData? {
            try {
                logDebug { "[TaboolaAdData] start" }

                if (reader.optBeginObject()) {
                    // Values go into locals and reach an instance only after the whole object is
                    // consumed, so a failure midway never yields a half-filled ad.
                    var name: String? = null
                    var type: String? = null
                    var origin: String? = null
                    var id: String? = null
                    var branding: String? = null
                    var url: String? = null
                    var created: String? = null
                    // Missing or unreadable numeric keys leave duration and views at 0.
                    var duration = 0
                    var views = 0

                    val thumbnailList = mutableListOf<Thumbnail>()
                    while (reader.hasNext()) {
                        val nextName = reader.nextName()
                        when (nextName) {
                            "id" -> id = reader.optString(null)
                            "thumbnail" -> {
                                // Each array element goes to Thumbnail.buildFrom, and entries it
                                // rejects with null are dropped. Any exception it throws lands in
                                // the catch below and discards the whole ad.
                                if (reader.optBeginArray()) {
                                    while (reader.hasNext()) {
                                        val thumbnail = Thumbnail.buildFrom(reader)
                                        if (thumbnail != null) {
                                            thumbnailList.add(thumbnail)
                                        }
                                    }
                                    reader.endArray()
                                }
                            }

                            "duration" -> duration = reader.optInt(0)
                            "views" -> views = reader.optInt(0)
                            "created" -> created = reader.optString(null)
                            "origin" -> origin = reader.optString(null)
                            "name" -> name = reader.optString(null)
                            "type" -> type = reader.optString(null)
                            "branding" -> branding = reader.optString(null)
                            "url" -> url = reader.optString(null)
                            else -> {
                                logDebug { "[TaboolaAdData] unknown Element found in AdData, name = $nextName" }

                                // Unknown values must be consumed so that the next
                                // hasNext/nextName call starts at a name and not at the unread
                                // value.
                                reader.skipValue()
                            }
                        }
                    }

                    // Closing the object leaves the reader after this item for the caller.
                    reader.endObject()

                    logDebug { "[TaboolaAdData] done" }

                    // Only the text before the first pipe is kept, so "Brand | Label" becomes
                    // "Brand". Branding without a pipe is used as is.
                    if (branding != null && '|' in branding) {
                        branding = branding.split('|').get(0).trim()
                    }
                    val adDataInstance = TaboolaAdData()
                    adDataInstance.type = type
                    adDataInstance.name = name
                    adDataInstance.id = id
                    adDataInstance.created = created
                    adDataInstance.branding = branding
                    adDataInstance.duration = duration
                    adDataInstance.views = views
                    adDataInstance.origin = origin
                    adDataInstance.url = url
                    adDataInstance.thumbnailList.addAll(thumbnailList)

                    return adDataInstance
                } else {
                    logDebug { "[TaboolaAdData] no jsonObject found" }

                    return null
                }
            } catch (e: Throwable) {
                // Catching Throwable turns malformed JSON, I/O errors and runtime errors alike
                // into a null result instead of propagating them.
                logDebug { "[TaboolaAdData] ERROR, " + e.message }

                e.printStackTrace()
                return null
            }
        }
    }

    var type: String? = null
    var name: String? = null
    var id: String? = null
    var branding: String? = null
    var url: String? = null
    var duration: Int = 0
    var views: Int = 0
    var origin: String? = null
    var created: String? = null
    /**
     * buildFrom never sets this, so onTaboolaClickUrl stays null unless a caller assigns it.
     */
    var taboolaAboutUrl: String? = null
    val thumbnailList: MutableList<Thumbnail> = mutableListOf()

    val title: String? get() = name
    val body: String? get() = branding
    /**
     * Uses the first thumbnail that survived parsing, in array order, and is null when none did.
     */
    val thumbnailUrl: String? get() = if (thumbnailList.isNotEmpty()) thumbnailList.get(0).url else null
    val onCLickUrl: String? get() = url
    val onTaboolaClickUrl: String? get() = taboolaAboutUrl
    val onDisclosureClickUrl: String? get() = null
    val isSponsored: Boolean
        get() = "SPONSORED".equals(origin, ignoreCase = true)


    data class Thumbnail(val url: String, val width: Int, val height: Int) {
        companion object {
            @JvmStatic
            @Throws(JsonException::class, IOException::class)
            fun buildFrom(reader: JsonReader): Thumbnail? {
                if (reader.optBeginObject()) {
                    var url: String? = null
                    var width = 0
                    var height = 0
                    while (reader.hasNext()) {
                        val nextName: String = reader.nextName()
                        when (nextName) {
                            "url" -> url = reader.optString(null)
                            "width" -> width = reader.optInt(0)
                            "height" -> height = reader.optInt(0)
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()

                    // Thumbnails without a non-blank url are rejected. Width and height fall back
                    // to 0 when absent.
                    if (!url.isNullOrBlank()) {
                        return Thumbnail(url, width, height)
                    }
                }
                return null
            }
        }
    }

    override fun getAdTitle() = title

    override fun getAdBody() = body

    override fun getAdImageUrl() = thumbnailUrl

    override fun getAdExtraContent(): String? = null
}
