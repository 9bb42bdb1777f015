package com.hp.sdn.app.sentinel.model;

/**
 * A VLAN of a switch as discovered: its id and name.
 */
public class VlanInfo {

    private final int vlanId;
    private final String name;

    public VlanInfo(int vlanId, String name) {
        this.vlanId = vlanId;
        this.name = name;
    }

    public int getVlanId() {
        return vlanId;
    }

    public String getVlanName() {
        return name;
    }
}
