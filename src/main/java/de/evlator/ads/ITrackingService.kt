/*
 * Reports a single analytics event made of category, action, label and a numeric value.
 */
package de.evlator.ads

interface ITrackingService {
    fun trackEvent(category: String, action: String, label: String, value: Float)
}
