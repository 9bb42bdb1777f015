/*
 * Names one datapath to discover. Equality and hash come from the dpid alone, so messages for one
 * datapath collapse to a single entry in a set or as a map key.
 */
package com.hp.sdn.app.sentinel.messages;

import com.hp.of.lib.dt.DataPathId;

/**
 * Discover a datapath and its switch; messages for the same datapath are equal.
 */
public class DiscoverDataPathMsg {

    private final DataPathId dpid;

    public DiscoverDataPathMsg(DataPathId dpid) {
        this.dpid = dpid;
    }

    public DataPathId getDpid() {
        return dpid;
    }

    @Override
    public boolean equals(Object o) {
        // A null dpid makes equals and hashCode throw.
        return o instanceof DiscoverDataPathMsg && dpid.equals(((DiscoverDataPathMsg) o).dpid);
    }

    @Override
    public int hashCode() {
        return dpid.hashCode();
    }

    @Override
    public String toString() {
        return "DiscoverDataPathMsg[" + dpid + "]";
    }
}
