package com.hp.sdn.app.sentinel.model;

/** Smallest version for CachedRepository (issue 5b writes the full type). */
public class Vlan {

    private final int vlanId;

    public Vlan(int vlanId) {
        this.vlanId = vlanId;
    }

    public int getVlanId() {
        return vlanId;
    }
}
