/*
 * Defines the queued analytics event record and helpers that drop events by age, drop queued
 * events whose TCF consent string lacks the Agma vendor, and merge an ID5 response into an event's
 * user ext.
 */
package de.bravirel.agmasdk.android

import com.iabtcf.decoder.TCString
import de.bravirel.agmasdk.android.id5.Id5Response
import de.bravirel.agmasdk.android.ortb2.App
import de.bravirel.agmasdk.android.ortb2.Device
import de.bravirel.agmasdk.android.ortb2.User
import de.bravirel.agmasdk.android.ortb2.extByMergingId5Response
import de.bravirel.agmasdk.android.utils.DateUtils
import java.util.Date

data class AnalyticsEvent(
    val consent: String?,

    // main event params
    val id: String,
    val agmaDeviceId: String?,
    val code: String, // see `AnalyticsEventCode`
    val batchId: String,

    val app: App?,
    val device: Device?,
    val user: User?,

    val createdAt: String
)

fun List<AnalyticsEvent>.filteredEventsByCreationDate(youngerThanHours: Int = 24): List<AnalyticsEvent> = this
        .filterNotNull()
        .filter {
            val createdAt = DateUtils.dateFromIsoString(it.createdAt)
            val now = Date()
            // Integer division truncates, so an event 24h59m old gives 24 and is kept under the
            // default limit of 24.
            val hours = ((now.time - createdAt.time) / (1000 * 60 * 60)).toInt()

            hours <= youngerThanHours
        }
        .toMutableList()

// Returns the events allowed by the Agma consent, together with the number of events that were dropped.
suspend fun AnalyticsEventQueue.filteredEventyByAgmaConsent(config: AgmaSdk.Config): Pair<List<AnalyticsEvent>, Int> {
    return if (config.enforceAgmaVendor) {
        val predicate = { it: AnalyticsEvent ->
            val agmaVendorCode = Constants.AgmaVendorCode

            val vendorIsAllowed = it.consent?.let { c ->
                try {
                    // An event with no consent string, or one that fails to decode, is dropped.
                    return@let TCString.decode(c).vendorConsent.contains(agmaVendorCode)
                } catch (ex: Exception) {
                    return@let false
                }
            } ?: false

            vendorIsAllowed
        }
        val filteredEvents = this.filter(predicate);
        // The dropped count is queue size minus kept size, e.g. 10 queued and 7 allowed gives 3.
        val numFilteredEvents = this.size() - filteredEvents.size

        Pair(filteredEvents, numFilteredEvents)
    } else {
        // Without enforcement, all queued events are kept and none are counted as dropped.
        Pair(this.getContents(), 0)
    }
}

fun AnalyticsEvent.copyWithId5Response(response: Id5Response): AnalyticsEvent {
    // A missing user becomes User.empty, so the ID5 data still has an ext to merge into.
    val user = (this.user ?: User.empty)

    return this.copy(user = user.copy(ext = user.extByMergingId5Response(response)))
}
