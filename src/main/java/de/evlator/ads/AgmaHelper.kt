/*
 * Wraps the Agma SDK for the ad code. initAgmaSdk() configures the SDK with a key and passes on
 * any stored consent string. It also sets a flag that onPause() and onBidResponse() require before
 * calling the SDK. Calls made before a successful init, or without a context, only produce debug
 * logs. SDK logging follows Log.isLoggable for logTag.
 */
package de.evlator.ads

import android.app.Activity
import android.content.Context
import android.preference.PreferenceManager
import android.util.Log

import de.bravirel.agmasdk.android.AgmaSdk

import org.json.JSONObject

/**
 * # AgmaHelper
 *
 * Helper to call the Agma SDK.
 */
@Suppress("NAME_SHADOWING", "NAME_SHADOWING", "NAME_SHADOWING")
object AgmaHelper
{

    private const val TAG = "AgmaHelper"
    private const val DEBUG = false
    // This value is read again on every access, so changing logTag or the log level changes SDK
    // logging at the next init.
    private val isDebugEnabled: Boolean
        get() = Log.isLoggable(logTag, Log.DEBUG)

    var logTag = "PIT_ADS.Agma"

    // The flag is set only after a successful configuration. It never returns to false.
    private var agmaSDKInitialized = false

    /**
     * Init Agma SDK using [key]
     *
     */
    @JvmStatic
    @JvmName("initAgmaSdk")
    fun initAgmaSdk(context: Context?, key: String?)
    {
        GoogleAdsProvider.d("[AgmaHelper] start initAgmaSDK, degug = $isDebugEnabled")
        if (context != null)
        {
            // A blank key is treated like a missing key, and initialization is skipped.
            val key = if (key.isNullOrBlank()) null else key
            if (key != null)
            {
                // init core Agma SDK
                AgmaSdk.getInstance(context).setConfig(
                    config = AgmaSdk.Config(
                        code = key,
                        loggingEnabled = isDebugEnabled,
                    )
                )
                // set consent string
                val consentString = PreferenceManager.getDefaultSharedPreferences(context).getString("IABTCF_TCString", null)
                val consent = if (consentString.isNullOrBlank()) null else consentString
                if (consent != null)
                {
                    GoogleAdsProvider.d("[AgmaHelper] set consentString = $consent")
                    AgmaSdk.getInstance(context).setConsentString(consent)
                }
                agmaSDKInitialized = true
                GoogleAdsProvider.d("[AgmaHelper] initAgmaSDK successfully")
            }
            else
            {
                GoogleAdsProvider.d("[AgmaHelper] skip initAgmaSDK no key")
            }
        }
        else
        {
            GoogleAdsProvider.d("[AgmaHelper] skip initAgmaSDK no context")
        }
    }

    @JvmStatic
    @JvmName("onPause")
    fun onPause(act: Activity)
    {
        GoogleAdsProvider.d("[AgmaHelper] onPause act = ${act.localClassName}")
        if (agmaSDKInitialized)
        {
            AgmaSdk.getInstance(act).onPause()
        }
    }

    @JvmStatic
    @JvmName("onBidResponse")
    fun onBidResponse(ctx: Context?, request: JSONObject?, response: JSONObject?)
    {
        if (agmaSDKInitialized)
        {
            if (ctx != null)
            {
                GoogleAdsProvider.d("[AgmaHelper] onBidResponse, request = $request, response = $response")
                // Only the request is passed to the SDK. The response appears only in the debug
                // log.
                AgmaSdk.getInstance(ctx).didReceivePrebidRequest(request)
            }
            else
            {
                GoogleAdsProvider.d("[AgmaHelper] onBidResponse, error no context found")
            }
        }
        else
        {
            GoogleAdsProvider.d("[AgmaHelper] onBidResponse, sdk not initialized")
        }
    }

}
