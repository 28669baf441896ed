/*
 * Called after every ad-initialization check, whether ads were enabled, disabled or left
 * unchanged.
 */
package de.evlator.gong.model

interface IAsyncDataLoadCallback {
    fun onAsyncDataLoaded()
}
