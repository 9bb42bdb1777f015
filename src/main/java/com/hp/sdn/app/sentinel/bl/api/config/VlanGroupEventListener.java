package com.hp.sdn.app.sentinel.bl.api.config;

/**
 * Told, on this node, of each change of a VLAN group.
 */
public interface VlanGroupEventListener {

    void handle(VlanGroupEvent event);
}
