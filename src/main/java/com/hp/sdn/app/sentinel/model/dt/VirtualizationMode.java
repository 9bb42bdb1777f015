package com.hp.sdn.app.sentinel.model.dt;

/**
 * How a switch presents its datapaths: one aggregate instance, one instance per VLAN
 * (virtualized), one instance for several VLANs, or not known yet.
 */
public enum VirtualizationMode {
    AGGREGATE, VIRTUALIZED, MULTIVLAN, UNKNOWN
}
