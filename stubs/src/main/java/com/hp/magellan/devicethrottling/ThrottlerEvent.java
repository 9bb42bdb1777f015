// Stand-in for the controller's device-throttling event (com.hp.magellan.devicethrottling): a
// monitored datapath and the packet rate it passed the limit with.
package com.hp.magellan.devicethrottling;

import com.hp.of.lib.dt.DataPathId;

public class ThrottlerEvent {

    private final DataPathId dpid;
    private final long rate;

    public ThrottlerEvent(DataPathId dpid, long rate) {
        this.dpid = dpid;
        this.rate = rate;
    }

    public DataPathId getDpid() {
        return dpid;
    }

    @Override
    public String toString() {
        return "ThrottlerEvent[" + dpid + " " + rate + " packet-ins/s]";
    }
}
