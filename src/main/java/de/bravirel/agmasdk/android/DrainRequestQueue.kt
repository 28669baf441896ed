package de.bravirel.agmasdk.android

/**
 * Drains request queue
 */
internal fun FlushRequestSucceededOp(sdk: AgmaSdk): suspend () -> Unit = {
    // The flushing flag is cleared only after emptying, then the empty queue is persisted.
    sdk.requestQueue.doEmpty()
    sdk.dispatchQueueIsFlushing.set(false)
    sdk.persistQueue()
}
