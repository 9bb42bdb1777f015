package com.hp.sdn.app.sentinel.api.transport;

import com.hp.sdn.app.sentinel.net.GREPacket;

/**
 * Told of each tunnel heartbeat frame that comes in on the service-insertion channel.
 */
public interface HeartBeatListener {

    void handlePacket(GREPacket packet);
}
