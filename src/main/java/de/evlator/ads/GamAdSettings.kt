/*
 * Holds the settings for one ad request: a required ad unit id and AdSize, plus optional keywords,
 * header bidding and Amazon slot ids, and type, timing and size-type values. Instances come only
 * from the nested Builder. Each of its setters writes straight into one hidden instance and
 * returns the builder for chaining. build checks the ad unit id and hands that instance out.
 * Equality and hashing cover all ten fields, and cloneMe makes a field-for-field copy through a
 * fresh Builder.
 */
package de.evlator.ads

import com.google.android.gms.ads.AdSize
import java.util.Objects

/**
 * The constructor is private, so Builder is the only code here that creates instances.
 */
class GamAdSettings private constructor() {
    /**
     * Set through the builder; as with any lateinit property, reading it before assignment throws.
     */
    lateinit var adUnitId: String
    lateinit var adSize: AdSize

    /* Optional parameters */
    var keywords: Map<String, String>? = null
    var isNative: Boolean = false
    var headerBiddingUnitId: String? = null
    var amazonSlotUUID: String? = null
    /**
     * -1 is what stays when the matching setter is never called, and cloneMe carries it over
     * unchanged.
     */
    var adType: Int = -1
    var autoCloseInSec: Int = -1
    var intervalInSec: Int = -1
    var adSizeType: String? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is GamAdSettings) {
            return false
        }

        // Checks the same ten fields that hashCode passes to Objects.hash, so equal settings hash
        // alike; keywords are compared by map contents.
        return isNative == other.isNative &&
                adUnitId == other.adUnitId &&
                adSize == other.adSize &&
                keywords == other.keywords &&
                headerBiddingUnitId == other.headerBiddingUnitId &&
                amazonSlotUUID == other.amazonSlotUUID &&
                adType == other.adType &&
                autoCloseInSec == other.autoCloseInSec &&
                intervalInSec == other.intervalInSec &&
                adSizeType == other.adSizeType
    }

    override fun hashCode(): Int {
        return Objects.hash(
            adUnitId,
            adSize,
            keywords,
            isNative,
            headerBiddingUnitId,
            amazonSlotUUID,
            adType,
            autoCloseInSec,
            intervalInSec,
            adSizeType
        )
    }

    /**
     * The keywords map is handed over as is, so the copy and the original share one map object.
     */
    fun cloneMe(): GamAdSettings {
        return Companion.Builder()
            .setAdUnitId(adUnitId)
            .setAdSize(adSize)
            .setAdType(adType)
            .setKeywords(keywords)
            .setIsNativeAd(isNative)
            .setAmazonSlotUUID(amazonSlotUUID)
            .setHeaderBiddingUnitId(headerBiddingUnitId)
            .setAutoCloseInSec(autoCloseInSec)
            .setIntervalInSec(intervalInSec)
            .setAdSizeType(adSizeType)
            .build()
    }

    companion object {
        private const val TAG = "GamAdSettings"

        class Builder {
            private val adSettings = GamAdSettings()
            fun setAdUnitId(id: String): Builder {
                adSettings.adUnitId = id
                return this
            }

            fun setAdSize(size: AdSize): Builder {
                adSettings.adSize = size
                return this
            }

            fun setKeywords(map: Map<String, String>?): Builder {
                adSettings.keywords = map
                return this
            }

            fun setIsNativeAd(isNativeAd: Boolean): Builder {
                adSettings.isNative = isNativeAd
                return this
            }

            fun setHeaderBiddingUnitId(biddingId: String?): Builder {
                adSettings.headerBiddingUnitId = biddingId
                return this
            }

            fun setAmazonSlotUUID(uuid: String?): Builder {
                adSettings.amazonSlotUUID = uuid
                return this
            }

            fun setAdType(adType: Int): Builder {
                adSettings.adType = adType
                return this
            }

            fun setAutoCloseInSec(sec: Int): Builder {
                adSettings.autoCloseInSec = sec
                return this
            }

            fun setIntervalInSec(sec: Int): Builder {
                adSettings.intervalInSec = sec
                return this
            }

            fun setAdSizeType(adSizeType: String?): Builder {
                adSettings.adSizeType = adSizeType
                return this
            }

            fun build(): GamAdSettings {
                if (adSettings.adUnitId.isNullOrEmpty() || adSettings.adSize == null) {
                    throw IllegalStateException("Missing parameters")
                }

                // Returns the builder's own instance rather than a copy, so setters called on this
                // builder afterwards also change the object already returned.
                return adSettings
            }
        }
    }
}
