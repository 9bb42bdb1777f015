package com.hp.sdn.app.sentinel.bl.api.policy;

/**
 * The policy type of priority white lists: DSCP/PCP marking of the traffic of a custom list's
 * domains on the VLANs of a VLAN group, on a schedule.
 */
public class PriorityWhiteListPolicy {
}
