package com.hp.sdn.app.sentinel.model;

import com.hp.of.lib.dt.DataPathId;

import java.util.List;

/** Smallest version for CachedRepository (issue 5b writes the full type). */
public class DisabledEntity {

    private final DataPathId dpid;
    private final List<Integer> vlans;

    public DisabledEntity(DataPathId dpid, List<Integer> vlans) {
        this.dpid = dpid;
        this.vlans = vlans;
    }

    public DataPathId getDpid() {
        return dpid;
    }

    public List<Integer> getVlans() {
        return vlans;
    }
}
