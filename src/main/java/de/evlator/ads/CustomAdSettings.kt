/*
 * Holds a custom ad's id and optional data url. Instances come only from the nested Builder, which
 * rejects a missing or blank id, and two settings are equal when both fields match.
 */
package de.evlator.ads

class CustomAdSettings private constructor() {
    /**
     * Must be set through Builder.setAdId before build, which refuses null-or-blank values.
     */
    lateinit var adId: String
    var dataUrl: String? = null


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CustomAdSettings) return false
        if (adId != other.adId) return false
        if (dataUrl != other.dataUrl) return false
        return true
    }

    override fun hashCode(): Int {
        // Starts from dataUrl's hash, or 0 when it is null, then folds in adId with multiplier 31,
        // so settings that are equal by equals get equal hashes.
        var result = dataUrl?.hashCode() ?: 0
        result = 31 * result + adId.hashCode()
        return result
    }


    companion object {
        private const val TAG = "CustomAdSettings"

        class Builder {
            private val adSettings = CustomAdSettings()

            fun setAdId(id: String): Builder {
                adSettings.adId = id
                return this
            }

            fun setDataUrl(url: String?): Builder {
                adSettings.dataUrl = url
                return this
            }

            fun build(): CustomAdSettings {
                // A blank id such as "  " fails here just like an empty one. Every build call
                // returns the same instance, so setters called after build still change it.
                if (adSettings?.adId.isNullOrBlank()) {
                    throw IllegalStateException("MissingParameters")
                }
                return adSettings
            }
        }
    }
}
