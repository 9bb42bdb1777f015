/*
 * Defines the string IDs under which the Network Protector flow classes are registered, with a
 * description for each. Each *_ID name is an alias that resolves to one of the PROTECTOR_*
 * strings, and NPFlowClassRegistrar passes those strings to registration.
 */
package com.hp.sdn.app.sentinel.dm.impl;

//to register the NP flow classes in the OF controller

public class NPFlowClassIDs {

    /**
     * There are six distinct IDs, and NPFlowClassRegistrar registers one flow class under each.
     */
    public static final String PROTECTOR_DNS_FWD="com.hp.protector.dns.fwd";
    public static final String PROTECTOR_DNS_DIVERT="com.hp.protector.dns.divert";
    public static final String PROTECTOR_BLOCK="com.hp.protector.block";
    public static final String PROTECTOR_SRCDST_FWD="com.hp.protector.srcdst.fwd";
    public static final String PROTECTOR_SRC_DROP="com.hp.protector.src.drop";
    public static final String PROTECTOR_WHITELIST_QOS="com.hp.protector.whitelist.qos";

    //Name of the flow class

    public static final String DNS_STEAL_ID = PROTECTOR_DNS_DIVERT;
    public static final String DNS_STEAL_DESC = "Steal DNS packets to the Network Protector for DNS inspection";
    /**
     * The VLAN-disable class is identified by the dns.fwd string. Its registered match adds
     * VLAN_VID to the DNS fields.
     */
    public static final String DISABLE_VLAN_ID = PROTECTOR_DNS_FWD;
    public static final String DISABLE_VLAN_DESC = "Disable VLAN from Network Protector inspection";
    public static final String ACL_NORMAL_ID = PROTECTOR_SRCDST_FWD;
    public static final String ACL_NORMAL_DESC = "Forward packets hitting the destination ip mentioned in ACL list";
    public static final String BLOCK_ENDPOINT_ID = PROTECTOR_BLOCK;
    public static final String BLOCK_ENDPOINT_DESC = "Block packets from this source ip";
    /**
     * Kept distinct from BLOCK_ENDPOINT_ID even though both classes register the same fields and
     * action.
     */
    public static final String BLOCK_QUARANTINE_ENDPOINT_ID = PROTECTOR_SRC_DROP;
    public static final String BLOCK_QUARANTINE_ENDPOINT_DESC = "Block packets from this quarantined source ip";
    public static final String PWL_ID = PROTECTOR_WHITELIST_QOS;
    public static final String PWL_DESC="Sets the configured DSCP and PCP values for the packets";
}
