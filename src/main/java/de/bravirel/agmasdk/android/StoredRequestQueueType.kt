/*
 * Gson TypeToken capturing List<AnalyticsEvent> for reading a stored event queue.
 */
package de.bravirel.agmasdk.android

import com.google.gson.reflect.TypeToken

internal class StoredRequestQueueType : TypeToken<List<AnalyticsEvent>>()
