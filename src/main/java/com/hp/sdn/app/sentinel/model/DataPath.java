/*
 * Holds one datapath's fixed id and parent key, its datapath id, protocol, modes, connection state
 * and member VLANs. Identity rests only on the datapath id, which lets NetworkDevice.addDataPath
 * replace an older entry for the same datapath with a newer object.
 */
package com.hp.sdn.app.sentinel.model;

import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.app.sentinel.model.dt.DataPathCurrentMode;
import com.hp.sdn.app.sentinel.model.dt.DataPathSupportedChannels;
import com.hp.sdn.app.sentinel.model.dt.DataPathSupportedModes;
import com.hp.sdn.app.sentinel.model.dt.FailureMode;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * One OpenFlow datapath of a network device, with its member VLANs and state. Datapaths are
 * equal when their datapath ids are.
 */
public class DataPath implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Neither id nor parentKey is read by equals or hashCode, so datapaths with different ids but
     * the same datapath id are equal.
     */
    private final String id;
    private final String parentKey;
    /**
     * Changing this with setDpId while the object sits in a hash set, such as a device's datapath
     * set, leaves it filed under its old hash.
     */
    private DataPathId dpId;
    private String protoVersion;
    private FailureMode failureMode;
    private DataPathCurrentMode currentMode;
    private DisableReason disableReason;
    private NetworkDevice parentDevice;
    private boolean connected;
    private boolean hasSNMPCredentials;
    private Set<DataPathSupportedModes> supportedModes = new HashSet<>();
    private Set<DataPathSupportedChannels> supportedChannels = new HashSet<>();
    private Set<Vlan> memberVlans = new HashSet<>();

    public DataPath(String id, String parentKey, DataPathId dpId, String protoVersion, FailureMode failureMode) {
        this.id = id;
        this.parentKey = parentKey;
        this.dpId = dpId;
        this.protoVersion = protoVersion;
        this.failureMode = failureMode;
    }

    public DataPathId getDpId() {
        return dpId;
    }

    public void setDpId(DataPathId dpId) {
        this.dpId = dpId;
    }

    public String getProtoVersion() {
        return protoVersion;
    }

    public void setProtoVersion(String protoVersion) {
        this.protoVersion = protoVersion;
    }

    public void setFailureMode(FailureMode failureMode) {
        this.failureMode = failureMode;
    }

    public DataPathCurrentMode getCurrentMode() {
        return currentMode;
    }

    public void setCurrentMode(DataPathCurrentMode currentMode) {
        this.currentMode = currentMode;
    }

    public DisableReason getDisableReason() {
        return disableReason;
    }

    public void setDisableReason(DisableReason disableReason) {
        this.disableReason = disableReason;
    }

    public void setParentDevice(NetworkDevice parentDevice) {
        this.parentDevice = parentDevice;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setHasSNMPCredentials(boolean hasSNMPCredentials) {
        this.hasSNMPCredentials = hasSNMPCredentials;
    }

    /**
     * Stores the given set itself, not a copy; setSupportedChannels does the same.
     */
    public void setSupportedModes(Set<DataPathSupportedModes> supportedModes) {
        this.supportedModes = supportedModes;
    }

    public void setSupportedChannels(Set<DataPathSupportedChannels> supportedChannels) {
        this.supportedChannels = supportedChannels;
    }

    /**
     * Never null, and returned live, so a caller that changes it changes this datapath's VLANs.
     */
    public Set<Vlan> getMemberVlans() {
        return memberVlans;
    }

    /**
     * A VLAN equal to one already held leaves the set unchanged.
     */
    public void addMemberVlan(Vlan vlan) {
        memberVlans.add(vlan);
    }

    /** A copy with its own member VLAN set. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone is shallow, so the copy shares dpId, parentDevice and the mode and channel
        // sets. Only the VLAN set is new, and it holds the same Vlan objects.
        DataPath copy = (DataPath) super.clone();
        copy.memberVlans = new HashSet<>(memberVlans);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        // Two datapaths whose datapath ids are both null are equal, and hashCode gives 0 for them.
        return o instanceof DataPath && java.util.Objects.equals(((DataPath) o).dpId, dpId);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(dpId);
    }

    @Override
    public String toString() {
        return "DataPath[" + dpId + ", " + currentMode + (connected ? ", connected" : "") + ", vlans="
                + memberVlans + "]";
    }
}
