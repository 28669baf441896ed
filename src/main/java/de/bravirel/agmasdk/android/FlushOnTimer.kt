package de.bravirel.agmasdk.android

/**
 * Flushes the event queue after a cycle timer
 */
internal fun DispatchTickOp(sdk: AgmaSdk): suspend () -> Unit = {
    // The true argument separates timer-driven flushes from other flushQueue calls.
    sdk.flushQueue(true)
}
