package de.bravirel.agmasdk.android

import de.bravirel.agmasdk.android.ortb2.App
import de.bravirel.agmasdk.android.ortb2.User
import org.json.JSONObject

/**
 * Specifies the critical callbacks your app can receive from the SDK
 */
interface AgmaSdkEventReceiving {

    /**
     * Called as soon as a bidding request has been received from Prebid
     */
    fun didReceivePrebidRequest(request: JSONObject?)

    /**
     * Can be used to trigger an event
     */
    fun triggerEvent(
        app: App? = null,
        user: User? = null
    )
}
