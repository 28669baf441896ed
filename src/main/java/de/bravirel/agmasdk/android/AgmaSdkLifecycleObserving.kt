/*
 * Lifecycle callbacks an observer implements; onTerminate is deprecated in favour of onPause.
 */
package de.bravirel.agmasdk.android

interface AgmaSdkLifecycleObserving {
    fun onPause()

    fun onDestroy()

    @Deprecated("Use the onPause() function", ReplaceWith("onPause"))
    fun onTerminate()
}
