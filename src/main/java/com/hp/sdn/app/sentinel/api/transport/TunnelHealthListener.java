package com.hp.sdn.app.sentinel.api.transport;

/**
 * Told of each change of a service-insertion tunnel.
 */
public interface TunnelHealthListener {

    void onTunnelState(TunnelStateChangeEvent event);
}
