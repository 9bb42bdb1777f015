/*
 * Carries a datapath id with the controller's DataPathInfo for it. It has no equals or hashCode of
 * its own, so two messages are equal only when they are the same object; toString shows only the
 * id.
 */
package com.hp.sdn.app.sentinel.messages;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;

/**
 * A datapath became this controller's: push its base rules and discover it.
 */
public class InitDataPathMsg {

    private final DataPathId dpid;
    private final DataPathInfo dpinfo;

    public InitDataPathMsg(DataPathId dpid, DataPathInfo dpinfo) {
        this.dpid = dpid;
        this.dpinfo = dpinfo;
    }

    public DataPathId getDpid() {
        return dpid;
    }

    public DataPathInfo getDpinfo() {
        return dpinfo;
    }

    @Override
    public String toString() {
        return "InitDataPathMsg[" + dpid + "]";
    }
}
