// Stand-in for Matomo's DispatcherFactory (the Matomo SDK is not served): makes the dispatcher of a tracker.
package org.matomo.sdk.dispatcher;

import org.matomo.sdk.Tracker;

public interface DispatcherFactory {
    DefaultDispatcher build(Tracker tracker);
}
