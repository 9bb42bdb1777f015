package com.hp.sdn.app.sentinel.model;

/**
 * A VLAN as a switch reports it: id and name.
 */
public class VlanInfo {

    private final int vlanId;
    private final String vlanName;

    public VlanInfo(int vlanId, String vlanName) {
        this.vlanId = vlanId;
        this.vlanName = vlanName;
    }

    public int getVlanId() {
        return vlanId;
    }

    public String getVlanName() {
        return vlanName;
    }

    @Override
    public String toString() {
        return vlanId + ":" + vlanName;
    }
}
