/*
 * Listener for app ad data changes; the empty default body makes overriding optional.
 */
package de.evlator.gong.model

interface IAppAdDataListener {
    fun onAppAdDataChanged() {}
}
