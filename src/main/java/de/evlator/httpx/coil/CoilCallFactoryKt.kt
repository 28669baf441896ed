/*
 * Sets up a Coil ImageLoader with a storage-sized disk cache and a cacheless call factory. It can
 * also replace Coil's own connectivity monitoring with NetworkStatusTracker.
 */
@file:JvmName("CoilCallFactoryKt")
// SystemCallbacks and NetworkObserver are internal to Coil; they are reached here by reflection
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package de.evlator.httpx.coil

import android.content.Context
import android.os.StatFs
import coil.ImageLoader
import coil.disk.DiskCache
import coil.network.NetworkObserver
import coil.util.SystemCallbacks
import de.evlator.net.NetworkStatusTracker
import java.io.File

// Shuts down Coil's own network observer (found via reflection) and feeds connectivity changes from NetworkStatusTracker instead
fun ImageLoader.replaceNetworkObserver(context: Context): ImageLoader {
    try {
        val coilImpl = this
        // Takes the first declared field of type SystemCallbacks. If there is none, the loader is
        // returned unchanged.
        val field = coilImpl::class.java.declaredFields.find { it.type == SystemCallbacks::class.java } ?: return coilImpl
        val localField = field.type.declaredFields.find { it.type == NetworkObserver::class.java } ?: return coilImpl
        field.isAccessible = true
        localField.isAccessible = true
        val localSystemCallbacks = field[coilImpl] as SystemCallbacks
        val localNetworkObserver = localField[localSystemCallbacks] as NetworkObserver

        // Stops Coil's observer so that only tracker events reach onConnectivityChange.
        localNetworkObserver.shutdown()

        NetworkStatusTracker.registerOnNetworkChangeListener(context, object : NetworkStatusTracker.OnNetworkConnectionStatusChangeListener {
            override fun onNetworkConnectionStatusChanged(connectionStatus: Int) {
                // Once the loader's callbacks are shut down, the listener removes itself at the
                // next status event.
                if (localSystemCallbacks.shutdown) {
                    NetworkStatusTracker.unregisterOnNetworkChangeListener(this)
                } else {
                    val isConnected = connectionStatus != NetworkStatusTracker.NOT_CONNECTED
                    // Forwards only real changes; for example, NOT_CONNECTED while isOnline is
                    // true leads to onConnectivityChange(false).
                    if (localSystemCallbacks.isOnline != isConnected) {
                        localSystemCallbacks.onConnectivityChange(isConnected)
                    }
                }
            }
        })
    } catch (t: Throwable) {
    }
    // Any reflection or registration failure is swallowed, and the same loader is returned.
    return this
}

/**
 * Generates Java overloads for the default size bounds.
 */
@JvmOverloads
fun ImageLoader.Builder.configureCallFactoryAndDiskCache(context: Context, minCacheSize: Long = 5 * 1024 * 1024, maxCacheSize: Long = 50 * 1024 * 1024) = this.apply {
    diskCache {
        val dir = File(context.applicationContext.cacheDir, "image_cache").apply { if (!exists()) mkdirs() }
        // about 2% of the storage, kept within the given bounds
        val diskCacheSize = try {
            // Example: a 64 GiB volume gives about 1.28 GiB, which is coerced down to 50 MiB. With
            // the defaults, only volumes under 250 MiB fall below 5 MiB.
            StatFs(dir.absolutePath).run { blockCountLong * blockSizeLong / 50 }
        } catch (e: IllegalArgumentException) {
            // StatFs rejects unusable paths with IllegalArgumentException, and the cache then uses
            // the minimum size.
            minCacheSize
        }

        DiskCache.Builder().directory(dir)
                .maxSizeBytes(diskCacheSize.coerceIn(minCacheSize, maxCacheSize)).build()
    }
    // Each builder gets its own CoilCallFactory and its own cacheless client.
    callFactory(CoilCallFactory())
}
