package com.hp.sdn.app.sentinel.api.dm;

import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.sdn.app.sentinel.model.DataPath;
import com.hp.sdn.app.sentinel.model.NetworkDevice;
import com.hp.sdn.app.sentinel.model.Vlan;

import java.util.Set;

/**
 * A change of the device model: a datapath added, disconnected, disabled, enabled or inspecting
 * (with the DNS divert rule sent to it), or one of its VLANs disabled or enabled.
 */
public class ModelChangeEvent {

    /** What changed. */
    public enum Reason {
        DATAPATH_ADDED, DATAPATH_DISCONNECTED, DATAPATH_DISABLED, DATAPATH_ENABLED, DATAPATH_VLAN_DISABLED,
        DATAPATH_VLAN_ENABLED, DATAPATH_INSPECTING, DATAPATH_AUDITING
    }

    private final Reason reason;
    private final DataPath dataPath;
    private final NetworkDevice device;
    private final Vlan vlan;
    private final OfmFlowMod divertRule;
    private Set<Vlan> vlansEligibleforDeletion;

    public ModelChangeEvent(Reason reason, DataPath dataPath, NetworkDevice device, Vlan vlan, OfmFlowMod divertRule) {
        this.reason = reason;
        this.dataPath = dataPath;
        this.device = device;
        this.vlan = vlan;
        this.divertRule = divertRule;
    }

    public Reason getReason() {
        return reason;
    }

    public DataPath getDataPath() {
        return dataPath;
    }

    public NetworkDevice getDevice() {
        return device;
    }

    public Vlan getVlan() {
        return vlan;
    }

    public OfmFlowMod getDivertRule() {
        return divertRule;
    }

    /** The VLANs that no other datapath holds once a disconnected datapath is gone. */
    public Set<Vlan> getVlansEligibleforDeletion() {
        return vlansEligibleforDeletion;
    }

    public void setVlansEligibleforDeletion(Set<Vlan> vlans) {
        this.vlansEligibleforDeletion = vlans;
    }

    @Override
    public String toString() {
        return "ModelChangeEvent[" + reason + " " + dataPath + (vlan == null ? "" : " " + vlan) + "]";
    }
}
