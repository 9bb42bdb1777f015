package com.hp.sdn.app.sentinel.api.transport;

/**
 * Told of each DNS packet that comes in on either channel.
 */
public interface PacketListener {

    void handlePacket(PacketContext context);
}
