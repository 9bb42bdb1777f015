/*
 * Carries one service-insertion tunnel change to a TunnelHealthListener: what happened and the
 * tunnel it happened to, both set once by the constructor and then only read.
 */
package com.hp.sdn.app.sentinel.api.transport;

import com.hp.sdn.app.sentinel.model.Tunnel;

/**
 * A service-insertion tunnel was created, enabled, disabled or removed.
 */
public class TunnelStateChangeEvent {

    /** What happened to the tunnel. */
    public enum State { SI_TUNNEL_CREATED, SI_TUNNEL_ENABLED, SI_TUNNEL_DISABLED, SI_TUNNEL_REMOVED }

    private final State state;
    private final Tunnel tunnel;

    public TunnelStateChangeEvent(State state, Tunnel tunnel) {
        this.state = state;
        this.tunnel = tunnel;
    }

    public State getTunnelState() {
        return state;
    }

    public Tunnel getTunnel() {
        return tunnel;
    }

    @Override
    public String toString() {
        // A null tunnel prints as "null", for example TunnelStateChangeEvent[SI_TUNNEL_REMOVED
        // null].
        return "TunnelStateChangeEvent[" + state + " " + tunnel + "]";
    }
}
