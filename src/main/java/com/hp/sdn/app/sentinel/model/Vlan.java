/*
 * Records one VLAN with its stored id, number, name and management flag; only the management flag
 * can change after construction.
 */
package com.hp.sdn.app.sentinel.model;

import java.io.Serializable;

/**
 * A VLAN discovered on the switches; VLANs are equal when their ids are.
 */
public class Vlan implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final int vlanId;
    private final String name;
    private boolean mgmt;

    public Vlan(String id, int vlanId, String name, boolean mgmt) {
        this.id = id;
        this.vlanId = vlanId;
        this.name = name;
        this.mgmt = mgmt;
    }

    public int getVlanId() {
        return vlanId;
    }

    public void setMgmt(boolean mgmt) {
        this.mgmt = mgmt;
    }

    @Override
    public boolean equals(Object o) {
        // Only the numeric VLAN id counts. Two entries for VLAN 10 with different stored ids or
        // names are equal, so sets and map keys hold one entry per VLAN number.
        return o instanceof Vlan && ((Vlan) o).vlanId == vlanId;
    }

    @Override
    public int hashCode() {
        // The VLAN number itself is the hash, which matches equals.
        return vlanId;
    }

    @Override
    public String toString() {
        return "Vlan[" + vlanId + " " + name + "]";
    }
}
