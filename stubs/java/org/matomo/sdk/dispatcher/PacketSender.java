// Stand-in for Matomo's PacketSender (the Matomo SDK is not served): sends a packet, true when it was delivered.
package org.matomo.sdk.dispatcher;

public interface PacketSender {
    boolean send(Packet packet);
}
