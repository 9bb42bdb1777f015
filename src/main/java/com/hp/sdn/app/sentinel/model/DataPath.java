package com.hp.sdn.app.sentinel.model;

import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.app.sentinel.model.dt.DataPathCurrentMode;

import java.util.Set;

/** Smallest version for CachedRepository (issue 5b writes the full type). */
public class DataPath {

    private final DataPathId dpId;
    private final Set<Vlan> memberVlans;
    private final DataPathCurrentMode currentMode;

    public DataPath(DataPathId dpId, Set<Vlan> memberVlans, DataPathCurrentMode currentMode) {
        this.dpId = dpId;
        this.memberVlans = memberVlans;
        this.currentMode = currentMode;
    }

    public DataPathId getDpId() {
        return dpId;
    }

    public Set<Vlan> getMemberVlans() {
        return memberVlans;
    }

    public DataPathCurrentMode getCurrentMode() {
        return currentMode;
    }
}
