// Stand-in for Matomo's PacketFactory (the Matomo SDK is not served): groups events into packets for an API URL.
package org.matomo.sdk.dispatcher;

public class PacketFactory {
    public PacketFactory(String apiUrl) {
    }
}
