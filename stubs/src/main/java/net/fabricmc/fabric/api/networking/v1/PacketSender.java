// Stand-in for Fabric API's PacketSender: the join event's packet channel; the mod sends nothing through it.
package net.fabricmc.fabric.api.networking.v1;

/** Sends packets to the other side of a connection. The mod never calls it, so it declares no members. */
public interface PacketSender {
}
