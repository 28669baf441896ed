package de.bravirel.agmasdk.android

import java.util.UUID

/**
 * Resets the Batch ID to a new UUID
 */
internal fun BatchIdTickOp(sdk: AgmaSdk): suspend () -> Unit = {
    // Every call gives a fresh random UUID, so later events never share the old batch id.
    sdk.batchId.set(UUID.randomUUID().toString())
}
