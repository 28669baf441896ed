package de.bravirel.agmasdk.android

import de.bravirel.agmasdk.android.ortb2.App
import de.bravirel.agmasdk.android.ortb2.Device
import de.bravirel.agmasdk.android.ortb2.User

/**
 * Consent, app, device and user may be null; id, code, batchId and createdAt are always set.
 */
internal data class AnalyticsEvent(
    val consent: String?,

    // main event params
    val id: String,
    val agmaDeviceId: String?,
    val code: String, // see `AnalyticsEventCode`
    val batchId: String,

    val app: App?,
    val device: Device?,
    val user: User?,

    val createdAt: String
)
