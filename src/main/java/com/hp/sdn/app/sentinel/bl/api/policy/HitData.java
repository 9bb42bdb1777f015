package com.hp.sdn.app.sentinel.bl.api.policy;

import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.app.sentinel.model.dt.EndPointId;
import com.hp.sdn.app.sentinel.resolver.Entry;

/**
 * One DNS query of an endpoint: when (ms), on which VLAN and datapath, and the list entry the
 * queried domain matched (null for none).
 */
public class HitData {

    public final Integer vlan;
    public final long time;
    public final EndPointId epid;
    public final Entry hitEntry;
    public final DataPathId dpid;

    public HitData(Integer vlan, long time, EndPointId epid, Entry hitEntry, DataPathId dpid) {
        this.vlan = vlan;
        this.time = time;
        this.epid = epid;
        this.hitEntry = hitEntry;
        this.dpid = dpid;
    }

    public Entry hitEntry() {
        return hitEntry;
    }
}
