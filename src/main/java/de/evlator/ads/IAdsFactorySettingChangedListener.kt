/*
 * Callback for two kinds of change: ads being enabled or disabled, and the ad configuration.
 */
package de.evlator.ads

interface IAdsFactorySettingChangedListener {
    fun onEnabledChanged()
    fun onAdConfigChanged()
}
