package de.bravirel.agmasdk.android

/**
 * Sets dispatch queue flag to false
 */
internal fun FlushRequestFailedOp(sdk: AgmaSdk): suspend () -> Unit = {
    // Only the flag is reset here; queued requests stay in place.
    sdk.dispatchQueueIsFlushing.set(false)
}
