/*
 * Collects, through setters and add methods, what discovery learns about one datapath and its
 * device, so callers can read it back from one object. Scalar fields stay null, or false for
 * siTunnelSupported, until set. The VLAN list and the mode and channel sets start empty and only
 * grow. Nothing is checked or copied on the way in.
 */
package com.hp.sdn.app.sentinel.model;

import com.hp.of.lib.ProtocolVersion;
import com.hp.sdn.app.sentinel.model.dt.DataPathCurrentMode;
import com.hp.sdn.app.sentinel.model.dt.DataPathSupportedChannels;
import com.hp.sdn.app.sentinel.model.dt.DataPathSupportedModes;
import com.hp.sdn.app.sentinel.model.dt.FailureMode;
import com.hp.sdn.app.sentinel.model.dt.TunnelStatus;
import com.hp.sdn.app.sentinel.model.dt.VirtualizationMode;
import com.hp.util.ip.IpAddress;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What the discovery of one datapath found: the device's facts, the datapath's VLANs, modes and
 * channels, and its service-insertion tunnel.
 */
public class DpInfo {

    private IpAddress remoteAddress;
    private String model;
    private String vendor;
    private String firmwareVersion;
    private SnmpKey devSecInfo;
    private ProtocolVersion protocolVersion;
    private VirtualizationMode virtMode;
    private FailureMode failMode;
    private DataPathCurrentMode currentMode;
    /**
     * These three collections are final and created here, so they are never null. They have no
     * setters; callers add through addVlans, addSupportedModes and addSupportedChannels.
     */
    private final List<VlanInfo> vlans = new ArrayList<>();
    private final Set<DataPathSupportedModes> supportedModes = new HashSet<>();
    private final Set<DataPathSupportedChannels> supportedChannels = new HashSet<>();
    /**
     * Defaults to false; tunnelStatus and greTunnel stay null until set.
     */
    private boolean siTunnelSupported;
    private TunnelStatus tunnelStatus;
    private GRETunnel greTunnel;

    public IpAddress getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(IpAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public SnmpKey getDevSecInfo() {
        return devSecInfo;
    }

    public void setDevSecInfo(SnmpKey devSecInfo) {
        this.devSecInfo = devSecInfo;
    }

    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(ProtocolVersion protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public VirtualizationMode getVirtMode() {
        return virtMode;
    }

    public void setVirtMode(VirtualizationMode virtMode) {
        this.virtMode = virtMode;
    }

    public FailureMode getFailMode() {
        return failMode;
    }

    public void setFailMode(FailureMode failMode) {
        this.failMode = failMode;
    }

    public void setCurrentMode(DataPathCurrentMode currentMode) {
        this.currentMode = currentMode;
    }

    /**
     * Returns the live list, so callers see later additions and can change it.
     */
    public List<VlanInfo> getVlans() {
        return vlans;
    }

    /**
     * Appends every element in order and keeps duplicates, since vlans is a list; a null list
     * throws NullPointerException from addAll.
     */
    public void addVlans(List<VlanInfo> found) {
        vlans.addAll(found);
    }

    public Set<DataPathSupportedModes> getSupportedModes() {
        return supportedModes;
    }

    /**
     * A mode already present leaves the set unchanged, as does a repeated channel in
     * addSupportedChannels.
     */
    public void addSupportedModes(DataPathSupportedModes mode) {
        supportedModes.add(mode);
    }

    public Set<DataPathSupportedChannels> getSupportedChannels() {
        return supportedChannels;
    }

    public void addSupportedChannels(DataPathSupportedChannels channel) {
        supportedChannels.add(channel);
    }

    public boolean isSiTunnelSupported() {
        return siTunnelSupported;
    }

    public void setSiTunnelSupported(boolean siTunnelSupported) {
        this.siTunnelSupported = siTunnelSupported;
    }

    public TunnelStatus getTunnelStatus() {
        return tunnelStatus;
    }

    public void setTunnelStatus(TunnelStatus tunnelStatus) {
        this.tunnelStatus = tunnelStatus;
    }

    /**
     * Per GRETunnel, the tunnel's port is the OpenFlow port that leads into it.
     */
    public GRETunnel getGreTunnel() {
        return greTunnel;
    }

    public void setGreTunnel(GRETunnel greTunnel) {
        this.greTunnel = greTunnel;
    }

    @Override
    public String toString() {
        // Leaves out the SNMP key, current mode, supported modes and channels, and the tunnel
        // fields.
        return "DpInfo[" + remoteAddress + " " + vendor + " " + model + " " + firmwareVersion + " " + protocolVersion
                + " " + virtMode + " vlans=" + vlans + "]";
    }
}
