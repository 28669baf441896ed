/*
 * Builds an ID5 client from the context reference and stores it in the SDK's shared slot.
 */
package de.bravirel.agmasdk.android

import android.content.Context
import de.bravirel.agmasdk.android.id5.Id5Client
import java.lang.ref.WeakReference

/**
 * Updates our internal client object for ID5
 */
internal suspend fun updateId5Client(reference: WeakReference<Context>?, sdk: AgmaSdk) {
    // A null reference leaves the current client untouched.
    reference?.let {
        val client = Id5Client(it, sdk.coroutineManager)
        sdk.id5Client.set(client)
    }
}
