package com.hp.sdn.app.sentinel.messages;

import com.hp.of.lib.dt.DataPathId;

/**
 * A change of a datapath for the device repository to apply; its sub type says which.
 */
public abstract class RepositoryMessage {

    private final MsgType subType;
    private final DataPathId dpid;

    protected RepositoryMessage(MsgType subType, DataPathId dpid) {
        this.subType = subType;
        this.dpid = dpid;
    }

    public MsgType subType() {
        return subType;
    }

    public DataPathId getDpid() {
        return dpid;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + subType + " " + dpid + "]";
    }
}
