package com.hp.sdn.app.sentinel.messages;

import com.hp.of.lib.dt.DataPathId;

/**
 * Retry the discovery of a datapath later (ADD), or stop retrying it (REMOVE).
 */
public class DeviceRecoveryEvent {

    /** Queue or drop the retry. */
    public enum RecoveryAction { ADD, REMOVE }

    private final RecoveryAction type;
    private final DataPathId dpid;

    public DeviceRecoveryEvent(RecoveryAction type, DataPathId dpid) {
        this.type = type;
        this.dpid = dpid;
    }

    public RecoveryAction type() {
        return type;
    }

    public DataPathId payload() {
        return dpid;
    }

    @Override
    public String toString() {
        return "DeviceRecoveryEvent[" + type + " " + dpid + "]";
    }
}
