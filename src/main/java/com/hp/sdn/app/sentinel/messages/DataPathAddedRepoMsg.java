package com.hp.sdn.app.sentinel.messages;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.sdn.app.sentinel.model.DpInfo;

/**
 * A datapath was discovered: what its discovery found, and the controller's view of it.
 */
public class DataPathAddedRepoMsg extends RepositoryMessage {

    private final DpInfo dpInfo;
    private final DataPathInfo dpinfo;

    public DataPathAddedRepoMsg(DpInfo dpInfo, DataPathId dpid, DataPathInfo dpinfo) {
        super(MsgType.DATAPATH_ADDED, dpid);
        this.dpInfo = dpInfo;
        this.dpinfo = dpinfo;
    }

    public DpInfo getDpInfo() {
        return dpInfo;
    }

    public DataPathInfo getDpinfo() {
        return dpinfo;
    }
}
