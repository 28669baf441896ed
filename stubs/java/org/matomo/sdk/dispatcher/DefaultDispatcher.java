// Stand-in for Matomo's DefaultDispatcher (the Matomo SDK is not served): joins a tracker's event cache, connectivity
// check, packet factory and sender. Analytics is not rebuilt: it dispatches nothing.
package org.matomo.sdk.dispatcher;

import org.matomo.sdk.tools.Connectivity;

public class DefaultDispatcher {
    public DefaultDispatcher(EventCache eventCache, Connectivity connectivity, PacketFactory packetFactory, PacketSender packetSender) {
    }
}
