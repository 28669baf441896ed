/*
 * Turns a loaded NativeAd into a plain value object holding its headline, body, call to action,
 * first image URL, icon URL and first AdChoices drawable. createFromNativeAd is the only way to
 * construct it, and equals and hashCode compare all of those fields, so the container can tell
 * whether a newly loaded ad would show anything different.
 */
package de.evlator.ads

import android.graphics.drawable.Drawable
import android.text.TextUtils
import com.google.android.gms.ads.nativead.NativeAd

class GamNativeAdData private constructor() : INativeAdData {

    var title: String? = null
    var description: String? = null
    var callToActionString: String? = null
    var imageUrl: String? = null
    var iconUrl: String? = null
    var batchIconDrawable: Drawable? = null

    override fun getAdTitle(): String? {
        return title
    }

    override fun getAdBody(): String? {
        return description
    }

    override fun getAdImageUrl(): String? {
        // Falls back to the icon, so with imageUrl null and iconUrl "x" the result is "x".
        return imageUrl?: iconUrl
    }

    override fun getAdExtraContent(): String? {
        return null
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other is GamNativeAdData) {
            // TextUtils.equals treats two nulls as equal, while the drawable must be the same
            // object, not just an equal-looking one.
            return TextUtils.equals(title, other.title)
                    && TextUtils.equals(description, other.description)
                    && TextUtils.equals(callToActionString, other.callToActionString)
                    && TextUtils.equals(imageUrl, other.imageUrl)
                    && TextUtils.equals(iconUrl, other.iconUrl)
                    && batchIconDrawable === other.batchIconDrawable
        }
        return false
    }

    /**
     * Mirrors equals field by field with the usual 31 multiplier, and a null field counts as 0.
     */
    override fun hashCode(): Int {
        var result: Int = title?.hashCode() ?: 0
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (callToActionString?.hashCode() ?: 0)
        result = 31 * result + (imageUrl?.hashCode() ?: 0)
        result = 31 * result + (iconUrl?.hashCode() ?: 0)
        result = 31 * result + (batchIconDrawable?.hashCode() ?: 0)
        return result
    }

    companion object {
        @JvmStatic
        fun createFromNativeAd(nativeAd: NativeAd): GamNativeAdData {
            val result = GamNativeAdData()

            result.title = nativeAd.headline

            // find stops at the first element and its lambda stores it, so imageUrl gets the first
            // non-null image URI, or stays null when there is none.
            nativeAd.images
                .mapNotNull {
                    it?.uri?.toString()
                }
                .find {
                    result.imageUrl = it
                    true
                }

            result.description = nativeAd.body
            nativeAd.icon?.run {
                result.iconUrl = uri?.toString()
            }

            result.callToActionString = nativeAd.callToAction

            // Keeps the first AdChoices image that has a drawable; the loop breaks as soon as one
            // is set.
            nativeAd.adChoicesInfo?.run {
                images?.run {
                    for (image in this) {
                        image.drawable?.run {
                            result.batchIconDrawable = this
                        }
                        if (result.batchIconDrawable != null) {
                            break
                        }
                    }
                }
            }
            return result
        }
    }
}
