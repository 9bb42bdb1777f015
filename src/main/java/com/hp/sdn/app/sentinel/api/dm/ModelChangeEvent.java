package com.hp.sdn.app.sentinel.api.dm;

import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.sdn.app.sentinel.model.DataPath;
import com.hp.sdn.app.sentinel.model.NetworkDevice;
import com.hp.sdn.app.sentinel.model.Vlan;

/**
 * Smallest version for EndPointManager (issue 5c writes the full type): a change of a datapath.
 */
public class ModelChangeEvent {

    /** What changed. */
    public enum Reason {
        DATAPATH_DISCONNECTED, DATAPATH_ENABLED, DATAPATH_INSPECTING
    }

    private final Reason reason;
    private final DataPath dataPath;

    public ModelChangeEvent(Reason reason, DataPath dataPath, NetworkDevice device, Vlan vlan, OfmFlowMod divertRule) {
        this.reason = reason;
        this.dataPath = dataPath;
    }

    public Reason getReason() {
        return reason;
    }

    public DataPath getDataPath() {
        return dataPath;
    }
}
