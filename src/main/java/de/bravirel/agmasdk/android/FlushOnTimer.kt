package de.bravirel.agmasdk.android

/**
 * Flushes the event queue after a cycle timer
 */
internal suspend fun flushOnTimer(sdk: AgmaSdk) {
    // The true argument separates timer-driven flushes from other flushQueue calls.
    sdk.flushQueue(true)
}
