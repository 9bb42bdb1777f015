package com.hp.sdn.app.sentinel.policy;

/**
 * The kinds of configuration items that policies refer to.
 */
public enum PolicyArtifact {
    SCHEDULE, BLACKLIST, GRAYLIST, THREATDV_FILTER, VLAN_GROUP, PRIORITY_WHITELIST
}
