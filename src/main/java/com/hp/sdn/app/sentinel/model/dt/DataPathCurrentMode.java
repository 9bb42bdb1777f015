package com.hp.sdn.app.sentinel.model.dt;

/**
 * What the application does with a datapath's traffic now.
 */
public enum DataPathCurrentMode {
    DISABLED, NORMAL, INSPECTING_OF, INSPECTING_SI
}
