package de.bravirel.agmasdk.android

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import de.bravirel.agmasdk.android.ortb2.consentString
import de.bravirel.agmasdk.android.prebid.PrebidSdkRequest
import org.json.JSONObject
import java.lang.reflect.Type

/**
 * Receives a Prebid Request
 */
internal fun PrebidRequestHandlingOp(requestObject: JSONObject, sdk: AgmaSdk, config: AgmaSdk.Config): suspend () -> Unit = {
    val gson = Gson()
    // The TypeToken subclass keeps the generic type so Gson can deserialize into PrebidSdkRequest.
    val prebidRequestType: Type = object : TypeToken<PrebidSdkRequest>() {}.type
    // The JSONObject is turned into a string first, because Gson parses JSON text, not org.json
    // objects.
    val prebidRequest: PrebidSdkRequest = gson.fromJson(requestObject.toString(), prebidRequestType)

    // the configured consent string takes precedence over the one in the request
    val consent = config.consentString
        ?: prebidRequest.user.ext?.consentString()

    // The request id becomes the event id, so events can be matched to their Prebid request.
    sdk.scheduleEvent(
        consent,
        prebidRequest.id,
        prebidRequest.app,
        prebidRequest.user,
        prebidRequest.device
    )
}
