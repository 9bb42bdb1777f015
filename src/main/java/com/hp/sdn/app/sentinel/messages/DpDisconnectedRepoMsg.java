package com.hp.sdn.app.sentinel.messages;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.IpAddress;

/**
 * A datapath of the switch at the given address left this controller.
 */
public class DpDisconnectedRepoMsg extends RepositoryMessage {

    private final IpAddress ip;

    public DpDisconnectedRepoMsg(DataPathId dpid, IpAddress ip) {
        super(MsgType.DATAPATH_DISCONNECTED, dpid);
        this.ip = ip;
    }

    public IpAddress getIp() {
        return ip;
    }
}
