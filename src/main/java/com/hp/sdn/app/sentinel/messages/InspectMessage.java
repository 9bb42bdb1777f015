package com.hp.sdn.app.sentinel.messages;

import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.app.sentinel.model.Tunnel;

/**
 * Divert a datapath's DNS traffic to the controller (OF) or into a service-insertion tunnel (SI).
 */
public class InspectMessage {

    /** Where the DNS traffic goes. */
    public enum INSPECTION_TYPE { OF, SI }

    private final DataPathId dpid;
    private final INSPECTION_TYPE type;
    private final Tunnel tunnel;

    public InspectMessage(DataPathId dpid, INSPECTION_TYPE type, Tunnel tunnel) {
        this.dpid = dpid;
        this.type = type;
        this.tunnel = tunnel;
    }

    public DataPathId dpid() {
        return dpid;
    }

    public INSPECTION_TYPE type() {
        return type;
    }

    public Tunnel tunnel() {
        return tunnel;
    }

    @Override
    public String toString() {
        return "InspectMessage[" + dpid + " " + type + "]";
    }
}
