/*
 * Request body that bundles an id with the ORTB2 app, device and user objects.
 */
package de.bravirel.agmasdk.android.prebid

import de.bravirel.agmasdk.android.ortb2.App
import de.bravirel.agmasdk.android.ortb2.Device
import de.bravirel.agmasdk.android.ortb2.User

data class PrebidSdkRequest(
    val id: String,
    val app: App,
    val device: Device,
    val user: User,
)
