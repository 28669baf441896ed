// Stand-in for Matomo's EventDiskCache (the Matomo SDK is not served): a tracker's events kept on disk.
package org.matomo.sdk.dispatcher;

import org.matomo.sdk.Tracker;

public class EventDiskCache {
    public EventDiskCache(Tracker tracker) {
    }
}
