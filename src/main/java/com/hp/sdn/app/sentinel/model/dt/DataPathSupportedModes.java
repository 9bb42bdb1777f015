package com.hp.sdn.app.sentinel.model.dt;

/**
 * The modes a datapath can be run in.
 */
public enum DataPathSupportedModes {
    INSPECT, NORMAL, AUDIT
}
