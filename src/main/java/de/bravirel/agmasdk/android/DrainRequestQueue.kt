package de.bravirel.agmasdk.android

/**
 * Drains request queue
 */
internal suspend fun drainRequestQueue(sdk: AgmaSdk) {
    // The flushing flag is cleared only after emptying, then the empty queue is persisted.
    sdk.requestQueue.doEmpty()
    sdk.dispatchQueueIsFlushing.set(false)
    sdk.persistQueue()
}
