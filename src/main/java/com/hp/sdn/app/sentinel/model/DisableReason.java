package com.hp.sdn.app.sentinel.model;

/**
 * Why a datapath or VLAN is disabled: by the administrator or by traffic throttling.
 */
public enum DisableReason {
    USER, THROTTLED
}
