package com.hp.sdn.app.sentinel.api.transport;

/**
 * The service-insertion channel: sends a whole GRE frame to the tunnel peer of a connection.
 */
public interface ServiceInsertionService {

    void send(byte[] frame, int conId);
}
