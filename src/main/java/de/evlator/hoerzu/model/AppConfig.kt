/*
 * Holds the hoerzu app settings that come from Firebase Remote Config, on top of the base config.
 * readConfig first lets the base class read, then stops if no remote config instance exists.
 * Otherwise it reads the ad layer config, turns a JSON subscription block into eight nullable
 * payment strings, fills the magenta program title list from a JSON array, and reads the sticky
 * footer flag. The subscription and magenta reads clear their old values first, so each readConfig
 * replaces those values instead of merging them, and a parse error leaves them cleared or only
 * partly filled.
 */
package de.evlator.hoerzu.model

import android.util.Log

import de.evlator.gong.model.AbstractAppConfig

import org.json.JSONArray
import org.json.JSONObject

class AppConfig : AbstractAppConfig() {

    /**
     * This list is emptied and refilled on each read, and getProgramTitlesMagenta returns this
     * same list, so callers see later reads.
     */
    private val programTitlesMagenta = ArrayList<String>()
    var isStickyFooterAdInDetailAllowed = false
        private set

    fun getProgramTitlesMagenta() : List<String> {
        return programTitlesMagenta
    }


    override fun readConfig() {
        super.readConfig()
        // With no remote config instance, none of the values below are read and they keep their
        // earlier contents: at first null, empty or false.
        val firebaseRemoteConfig = this.aFirebaseRemoteConfig ?: return

        readAdLayerConfig(firebaseRemoteConfig.getString("ad_layer_config"))
        readSubscriptionConfig()
        readMagentaStuff()

        isStickyFooterAdInDetailAllowed =
            firebaseRemoteConfig.getBoolean("android_show_sticky_footer_in_detail")

    }

    private fun readMagentaStuff() {
        if(aFirebaseRemoteConfig != null) {
            programTitlesMagenta.clear()
            try {
                // A missing or non-array value throws here; titles added before a failure stay in
                // the list, and only a warning is logged.
                val arr = JSONArray(aFirebaseRemoteConfig.getString("programTitlesMagenta"))
                for(i in 0 until arr.length()) {
                    programTitlesMagenta.add(arr.getString(i))
                }
            } catch (t : Throwable) {
                Log.w(TAG,"error read magenta data")
            }
        }
    }


    private fun clearSubscriptionValues() {
        paymentHeadlineFree = null
        paymentHeadlinePaid = null
        paymentDescriptionFirstLine = null
        paymentDescriptionSecondLine = null
        paymentSubtext = null
        paymentImageUrlStoererFree = null
        paymentImageUrlStoererPaid = null
        paymentBtnSpecial = null

    }

    private fun readSubscriptionConfig() {

        // Clearing first means a missing or broken subscription_config leaves null values, not
        // stale ones.
        clearSubscriptionValues()

        try {

            val json = JSONObject(aFirebaseRemoteConfig.getString("subscription_config"))
            val jsonInfoBoxSpecial = json.optJSONObject("info_box_special")
            if(jsonInfoBoxSpecial != null) {

                // optString returns "" for a missing key, so once info_box_special exists these
                // fields become empty strings, not null. Escaped line breaks become real ones: the
                // remote text a\nb ends up as "a", a line break, then "b".
                var str = jsonInfoBoxSpecial.optString("headline" )
                if(str.isNotBlank()) { str = str.replace("\\n", "\n") }
                paymentHeadlineFree = str

                str = jsonInfoBoxSpecial.optString("headline_paid")
                if(str.isNotBlank()) { str = str.replace("\\n", "\n") }
                paymentHeadlinePaid = str

                str = jsonInfoBoxSpecial.optString("background_image" )
                // Image URLs are stored without any line break handling.
                paymentImageUrlStoererFree = str

                str = jsonInfoBoxSpecial.optString("background_image_paid" )
                paymentImageUrlStoererPaid = str

                str = jsonInfoBoxSpecial.optString("description_firstline"        )
                if(str.isNotBlank()) { str = str.replace("\\n", "\n") }
                paymentDescriptionFirstLine = str

                str = jsonInfoBoxSpecial.optString("description_secondline"       )
                if(str.isNotBlank()) { str = str.replace("\\n", "\n") }
                paymentDescriptionSecondLine = str

                str = jsonInfoBoxSpecial.optString("subtext"                      )
                if(str.isNotBlank()) { str = str.replace("\\n", "\n") }
                paymentSubtext = str

            }

            // overlay_image is read after info_box_special, so when both exist its URLs overwrite
            // the background_image values, and a key missing here overwrites them with "".
            val jsonStoerer = json.optJSONObject("overlay_image")
            if(jsonStoerer != null) {
                paymentImageUrlStoererFree = jsonStoerer.optString("stoerer_image_url" )
                paymentImageUrlStoererPaid = jsonStoerer.optString("stoerer_image_url_paid" )
            }

            val jsonBtnBuySpecial = json.optJSONObject("btn_buy_special")
            if(jsonBtnBuySpecial != null) {
                var str = jsonBtnBuySpecial.optString("text" )
                if(str.isNotBlank()) { str = str.replace("\\n", "\n") }
                paymentBtnSpecial = str
            }

        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private var paymentHeadlineFree                     : String? = null
    private var paymentHeadlinePaid                     : String? = null
    private var paymentDescriptionFirstLine             : String? = null
    private var paymentDescriptionSecondLine            : String? = null
    private var paymentSubtext                          : String? = null
    private var paymentImageUrlStoererFree              : String? = null
    private var paymentImageUrlStoererPaid              : String? = null
    private var paymentBtnSpecial                       : String? = null

    /**
     * These return null until a readConfig has got as far as the subscription block, and "" for
     * keys missing inside an existing block.
     */
    fun getPaymentHeadlineFree()                    : String? { return paymentHeadlineFree                      }
    fun getPaymentHeadlinePaid()                    : String? { return paymentHeadlinePaid                      }
    fun getPaymentDescriptionFirstLine()            : String? { return paymentDescriptionFirstLine              }
    fun getPaymentDescriptionSecondLine()           : String? { return paymentDescriptionSecondLine             }
    fun getPaymentSubtext()                         : String? { return paymentSubtext                           }
    fun getPaymentImageUrlStoererFree()             : String? { return paymentImageUrlStoererFree               }
    fun getPaymentImageUrlStoererPaid()             : String? { return paymentImageUrlStoererPaid               }
    fun getPaymentBtnSpecial()                      : String? { return paymentBtnSpecial                        }

    companion object {

        private const val TAG = "AppConfig"
        private const val USE_LOCAL_JSON_FILE = false

        const val PROGRAM_TITLE_MAGENTA_ALL = "all programs"
    }

}
