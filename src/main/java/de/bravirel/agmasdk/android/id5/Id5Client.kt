/*
 * Fetches an identity response from the ID5 service. fetchUsing reads the advertising ID on an IO
 * coroutine and asks fetchCurrentIpAddress for the device's IPv4 and IPv6 addresses. It then
 * builds an Id5Payload from the config, the consent values, the ad ID, those addresses and the
 * WebView user agent, posts it as JSON, and parses the reply into an Id5Response for the
 * completion callback. A MutexProperty flag makes a call return without any callback while another
 * fetch is in flight. Each request started is appended to activeHttpRequests under a lock on the
 * client.
 */
package de.bravirel.agmasdk.android.id5

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import de.bravirel.agmasdk.android.AgmaSdk
import de.bravirel.agmasdk.android.CoroutineManager
import de.bravirel.agmasdk.android.MutexProperty
import de.bravirel.agmasdk.android.network.HttpError
import de.bravirel.agmasdk.android.network.HttpRequest
import de.bravirel.agmasdk.android.network.IHttpRequest
import de.bravirel.agmasdk.android.utils.DateUtils
import de.bravirel.agmasdk.android.utils.DeviceUtils
import java.lang.ref.WeakReference
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Both request objects are parameters with defaults, so other IHttpRequest implementations can be
 * passed in. The default IP request carries the privacy-sandboxed user agent only if the Context
 * is still reachable when the client is built.
 */
internal class Id5Client(
    private val contextRef: WeakReference<Context>,
    internal val coroutineManager: CoroutineManager,
    private val ipHttpRequest: IHttpRequest = HttpRequest(
        url = "https://ip-service.example/v1/ip",
        coroutineManager = coroutineManager,
        userAgent = contextRef.get()?.let { DeviceUtils(it).getPrivacySandboxedUserAgent() }
    ),
    internal val id5HttpRequest: IHttpRequest = HttpRequest("https://id5-sync.com/ga/v1", coroutineManager, null)
) {
    companion object {
        private const val TAG = "agma-sdk"
    }

    internal var activeHttpRequests: MutableList<IHttpRequest> = mutableListOf()
    internal var isCurrentlyFetching = MutexProperty(false)

    fun fetchUsing(
        config: AgmaSdk.Id5Config,
        previousResponse: Id5Response?,
        gdprApplies: Boolean,
        consentString: String?,
        completion: (Id5Response?, HttpError?) -> Unit
    ) {
        // If the Context has already been collected, the call returns without invoking completion.
        val context = contextRef.get() ?: return

        coroutineManager.launchIO {
            // Only one fetch may run at a time
            if (isCurrentlyFetching.get()) return@launchIO
            isCurrentlyFetching.set(true)
            // A failure to read the advertising ID does not stop the fetch. It is logged only when
            // logging is enabled, and it leaves maid null in the payload.
            val adInfo = try {
                AdvertisingIdClient.getAdvertisingIdInfo(context)
            } catch (e: Exception) {
                if (config.isLoggingEnabled()) {
                    Log.e(TAG, "Caught exception when trying to get AdInfo: $e")
                }
                null
            }

            coroutineManager.launch {
                // If the IP lookup fails, ipData is null, so the payload's ip and ipv6 fields are
                // sent as null.
                fetchCurrentIpAddress { ipData ->
                    val payload = Id5Payload(
                        ts = DateUtils.isoStringFromDate(Date()),
                        partner = config.partner,
                        bundle = config.appConfig.appId,
                        ver = config.appConfig.appVersion,
                        ip = ipData?.ipv4,
                        ua = DeviceUtils(context).getWebSettingsUserAgent(),
                        signature = previousResponse?.signature,
                        gdpr = if (gdprApplies) 1 else 0,
                        gdprConsent = consentString,
                        name = config.appConfig.appName,
                        domain = config.domain,
                        maid = adInfo?.id,
                        maidType = "gaid",
                        hem = config.hem,
                        phone = config.phone,
                        puid = config.partnerSpecificUserId,
                        ipv6 = ipData?.ipv6,
                        allowedVendors = null, usPrivacy = null, gppSid = null, gppString = null, idfv = null,
                        country = null, region = null, city = null, acceptLanguage = null
                    )

                    try {
                        val json = Gson().toJson(payload)

                        // Inside the callback, the fetch flag is cleared on an IO coroutine before
                        // completion runs. An error takes precedence over any body. A body that
                        // Gson cannot parse is reported as TRANSPORT_ERROR.
                        id5HttpRequest.post(json, false) { response ->
                            coroutineManager.launchIO { isCurrentlyFetching.set(false) }

                            response.error?.let {
                                completion(null, it)
                                return@post
                            }

                            response.responseBody?.let {
                                try {
                                    val responseType = object : TypeToken<Id5Response>() {}.type
                                    val id5Response = Gson().fromJson<Id5Response>(it, responseType)
                                    completion(id5Response, null)
                                } catch (e: Exception) {
                                    completion(null, HttpError.TRANSPORT_ERROR)
                                }
                                return@post
                            }
                        }
                        // This line runs right after post returns, not after the response arrives.
                        // It locks on the client, as fetchCurrentIpAddress does.
                        synchronized(this) { activeHttpRequests.add(id5HttpRequest) }
                    } catch (e: Exception) {
                        // An exception from serializing or starting the post clears the flag and
                        // reports UNKNOWN_ERROR through a coroutine.
                        coroutineManager.launchIO { isCurrentlyFetching.set(false) }
                        coroutineManager.launch { completion(null, HttpError.UNKNOWN_ERROR) }
                    }
                }
            }
        }
    }

    // Sends a GET request. It hands completion the parsed IpResponse, or null when the body is
    // missing or cannot be parsed.
    internal fun fetchCurrentIpAddress(completion: (IpResponse?) -> Unit) {
        ipHttpRequest.get { response ->
            response.responseBody?.let {
                try {
                    val responseType = object : TypeToken<IpResponse>() {}.type
                    val ipResponse = Gson().fromJson<IpResponse>(it, responseType)
                    coroutineManager.launch {
                        completion(ipResponse)
                    }
                } catch (e: Exception) {
                    coroutineManager.launch {
                        completion(null)
                    }
                }
            } ?: completion(null)
        }
        synchronized(this) { activeHttpRequests.add(ipHttpRequest) }
    }

    // Both fields are nullable, because the reply may lack either address.
    internal data class IpResponse (
        val ipv4: String?,
        val ipv6: String?
    )
}
