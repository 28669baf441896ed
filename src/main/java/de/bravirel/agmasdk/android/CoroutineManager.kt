/*
 * Gives the SDK one coroutine scope from MainScope, which runs on the main thread under a
 * supervisor job, so one failed child does not cancel the others. The IO helpers switch to
 * Dispatchers.IO.
 */
package de.bravirel.agmasdk.android

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * The SDK's coroutine scope: launch runs on the main thread, launchIO on the IO dispatcher, and
 * launchIOSafe also catches and logs what its block or op throws.
 */
class CoroutineManager : CoroutineScope by MainScope() {

    fun launchIO(block: suspend CoroutineScope.() -> Unit) = launch(Dispatchers.IO, block = block)

    fun launchIOSafe(op: suspend () -> Unit) = launchIO {
        try {
            // An exception from op is logged here, and the job then completes normally.
            op()
        } catch (exception: Exception) {
            Log.e(Constants.SdkLoggingTag, "Caught exception in a launched operation", exception)
        }
    }

    // Cancels the running jobs only, so the scope can still launch after a later setup.
    fun cleanup() = coroutineContext.cancelChildren()
}
