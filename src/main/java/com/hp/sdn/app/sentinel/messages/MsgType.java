package com.hp.sdn.app.sentinel.messages;

/**
 * Kinds of repository messages (datapath changes) and of rule-refresher commands.
 */
public enum MsgType {
    DATAPATH_ADDED, DATAPATH_DISCONNECTED, DATAPATH_DISABLED, DATAPATH_ENABLED, DATAPATH_VLAN_DISABLED,
    DATAPATH_VLAN_ENABLED, DATAPATH_INSPECTING, RESUME_RULE_REFRESH, SUSPEND_RULE_REFRESH
}
