package com.hp.sdn.app.sentinel.model.dt;

/**
 * State of a switch's service-insertion tunnel.
 */
public enum TunnelStatus {
    TUNNEL_CREATED, TUNNEL_CREATION_FAILED, TUNNEL_UP, TUNNEL_DOWN, TUNNEL_REMOVED
}
