/*
 * Holds one switch's addresses, model, firmware, virtualization mode and service-insertion flags,
 * together with the set of its datapaths. Identity is the final id, so a device stays findable in
 * hash sets however its other fields change. The set keeps one datapath per datapath id, since
 * DataPath's equals compares only that.
 */
package com.hp.sdn.app.sentinel.model;

import com.hp.sdn.app.sentinel.model.dt.TunnelStatus;
import com.hp.sdn.app.sentinel.model.dt.VirtualizationMode;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A switch known to the application, stored by MAC and IP address, with its datapaths. Devices
 * are equal when their ids are.
 */
public class NetworkDevice implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This is the only field read by equals and hashCode. A null id is allowed, and such a device
     * then equals any other device with a null id.
     */
    private final String id;
    private IpAddress ipAddress;
    private MacAddress macAddress;
    private String model;
    private String firmware;
    private String mfr;
    private VirtualizationMode virtMode;
    private boolean siStatus;
    private boolean siSupported;
    private TunnelStatus tunnelStatus;
    private Set<DataPath> dataPaths = new HashSet<>();

    /**
     * Leaves every field but the id null or false until the setters fill it.
     */
    public NetworkDevice(String id) {
        this.id = id;
    }

    public NetworkDevice(String id, IpAddress ipAddress, MacAddress macAddress, String model, String firmware,
                         VirtualizationMode virtMode) {
        this.id = id;
        this.ipAddress = ipAddress;
        this.macAddress = macAddress;
        this.model = model;
        this.firmware = firmware;
        this.virtMode = virtMode;
    }

    public String getId() {
        return id;
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(IpAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public MacAddress getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(MacAddress macAddress) {
        this.macAddress = macAddress;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public String getMfr() {
        return mfr;
    }

    public void setMfr(String mfr) {
        this.mfr = mfr;
    }

    public VirtualizationMode getVirtMode() {
        return virtMode;
    }

    public void setVirtMode(VirtualizationMode virtMode) {
        this.virtMode = virtMode;
    }

    public boolean getSiStatus() {
        return siStatus;
    }

    public void setSiStatus(boolean siStatus) {
        this.siStatus = siStatus;
    }

    public boolean isSiSupported() {
        return siSupported;
    }

    public void setSiSupported(boolean siSupported) {
        this.siSupported = siSupported;
    }

    public void setTunnelStatus(TunnelStatus tunnelStatus) {
        this.tunnelStatus = tunnelStatus;
    }

    /**
     * Returns the live set; adding through it directly skips the replace step in addDataPath.
     */
    public Set<DataPath> getDataPaths() {
        return dataPaths;
    }

    public void addDataPath(DataPath dp) {
        // HashSet.add keeps an equal element that is already present, so the old one is removed
        // first. Re-adding a datapath with the same datapath id, now connected, swaps in the new
        // object rather than keeping the stale one.
        dataPaths.remove(dp);
        dataPaths.add(dp);
    }

    public void removeDataPath(DataPath dp) {
        // Removes whichever held datapath has the same datapath id, not necessarily this same
        // object.
        dataPaths.remove(dp);
    }

    /** A copy with its own datapath set. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy gets a new set holding the same DataPath objects. Adding or removing datapaths
        // on the copy leaves this device's set alone, but changes to a shared DataPath show in
        // both.
        NetworkDevice copy = (NetworkDevice) super.clone();
        copy.dataPaths = new HashSet<>(dataPaths);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NetworkDevice && Objects.equals(((NetworkDevice) o).id, id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "NetworkDevice[" + id + ", " + ipAddress + ", " + macAddress + ", " + mfr + " " + model + " "
                + firmware + ", " + virtMode + ", si=" + siStatus + "/" + siSupported + ", " + dataPaths + "]";
    }
}
