package com.hp.sdn.app.sentinel.model.dt;

/**
 * The channels over which a datapath can hand DNS traffic to the application.
 */
public enum DataPathSupportedChannels {
    OPEN_FLOW, MIRROR, SERVICE_INSERTION
}
