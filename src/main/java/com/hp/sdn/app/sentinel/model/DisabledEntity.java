package com.hp.sdn.app.sentinel.model;

import com.hp.of.lib.dt.DataPathId;

import java.util.List;

/**
 * A disabled datapath, or some of its VLANs: an empty VLAN list stands for the whole datapath.
 * The reason is USER until set otherwise.
 */
public class DisabledEntity {

    private final String id;
    private final DataPathId dpid;
    private List<Integer> vlans;
    private DisableReason disableReason = DisableReason.USER;

    public DisabledEntity(String id, DataPathId dpid, List<Integer> vlans) {
        this.id = id;
        this.dpid = dpid;
        this.vlans = vlans;
    }

    public String getId() {
        return id;
    }

    public DataPathId getDpid() {
        return dpid;
    }

    public List<Integer> getVlans() {
        return vlans;
    }

    public void setVlans(List<Integer> vlans) {
        this.vlans = vlans;
    }

    public DisableReason getDisableReason() {
        return disableReason;
    }

    public void setDisableReason(DisableReason disableReason) {
        this.disableReason = disableReason;
    }
}
