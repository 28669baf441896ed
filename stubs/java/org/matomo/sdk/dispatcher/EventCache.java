// Stand-in for Matomo's EventCache (the Matomo SDK is not served): the events waiting to be sent.
package org.matomo.sdk.dispatcher;

public class EventCache {
    public EventCache(EventDiskCache diskCache) {
    }
}
