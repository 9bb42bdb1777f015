package com.hp.sdn.app.sentinel.messages;

import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.app.sentinel.model.Tunnel;

/**
 * The verdict of the heart beats sent through a service-insertion tunnel.
 */
public class TunnelHeartBeatMsg {

    /** Whether the heart beats come back. */
    public enum TunnelHealth { Tunnel_Up, Tunnel_Down }

    private final Tunnel tunnel;
    private final TunnelHealth tunnelHealth;
    private final DataPathId dpid;

    public TunnelHeartBeatMsg(Tunnel tunnel, TunnelHealth tunnelHealth, DataPathId dpid) {
        this.tunnel = tunnel;
        this.tunnelHealth = tunnelHealth;
        this.dpid = dpid;
    }

    public Tunnel getTunnel() {
        return tunnel;
    }

    public TunnelHealth getTunnelHealth() {
        return tunnelHealth;
    }

    public DataPathId getDpid() {
        return dpid;
    }
}
