package de.bravirel.agmasdk.android

/**
 * Sets dispatch queue flag to false
 */
internal suspend fun clearDispatchFlag(sdk: AgmaSdk) {
    // Only the flag is reset here; queued requests stay in place.
    sdk.dispatchQueueIsFlushing.set(false)
}
