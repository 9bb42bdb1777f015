/*
 * Registers the six Network Protector flow classes with the OpenFlow controller and keeps each
 * returned FlowClass in a static field. Each class is built from its ID, a shared password and a
 * description, then given its match fields and one action class. Registration skips any class
 * whose field is already set, so calling it again registers only the missing ones. Unregistration
 * hands every stored handle back with the same password and then nulls all six fields.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import static com.hp.sdn.app.sentinel.dm.impl.NPFlowClassIDs.*;

import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.FlowClassRegistrator;
import com.hp.of.ctl.prio.FlowClass;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.of.lib.match.OxmFieldType;

public class NPFlowClassRegistrar {
    

   
    /**
     * A null field means that class is not yet registered. registerFlowClasses checks this before
     * registering, and the unregister calls pass these same handles, then clear them.
     */
    public static FlowClass dnsStealClass;
    public static FlowClass vlanDisableClass;
    public static FlowClass aclClass;
    public static FlowClass blockEndpointClass;
    public static FlowClass blockQuarantinedEndpointClass;
    public static FlowClass pwlClass;


    /**
     * The same value is used for every registration and for unregisterFlowClasses, so changing it
     * here changes both sides.
     */
    private final static String PASSWD="<FLOW_CLASS_PASSWORD>";

    /**
* @param cs
*
*Method that registers the NP flow classes Dns_Stealing,Disable Vlan,Block no Quarantine,ACL,Block In Quarantine and Pwl
*
*/

    public static void registerFlowClasses(final ControllerService cs){
        
       
        // Uses the same fields as the VLAN-disable class below, minus VLAN_VID, but with STEAL
        // instead of FORWARD.
        if(dnsStealClass == null){
            dnsStealClass = new FlowClassRegistrator(
                    PROTECTOR_DNS_DIVERT,
                    PASSWD,
                    DNS_STEAL_DESC
            )
             .fields(new OxmFieldType[]{OxmBasicFieldType.ETH_TYPE,OxmBasicFieldType.IP_PROTO, OxmBasicFieldType.UDP_DST})
             .actions(FlowClass.ActionClass.STEAL)
             .register(cs);



        }

        // Adds VLAN_VID to the DNS match and uses FORWARD, which matches its description of taking
        // a VLAN out of inspection.
        if(vlanDisableClass==null) {
            vlanDisableClass = new FlowClassRegistrator(
                    PROTECTOR_DNS_FWD,
                    PASSWD,
                    DISABLE_VLAN_DESC
            ).fields(new OxmFieldType[]{OxmBasicFieldType.ETH_TYPE, OxmBasicFieldType.VLAN_VID,
                    OxmBasicFieldType.IP_PROTO, OxmBasicFieldType.UDP_DST})
                    .actions(FlowClass.ActionClass.FORWARD)
                    .register(cs);
        }

        if(blockEndpointClass ==null){
            // Both blocking classes drop on ETH_TYPE and IPV4_SRC, or IPV4_DST for the rule that
            // line-card devices also get. Their IDs differ, so the normal and quarantine blocks
            // stay separate.
            blockEndpointClass = new FlowClassRegistrator(
                    PROTECTOR_BLOCK,
                    PASSWD,
                    BLOCK_ENDPOINT_DESC
            )
                    .fields(new OxmFieldType[]{OxmBasicFieldType.ETH_TYPE, OxmBasicFieldType.IPV4_SRC, OxmBasicFieldType.IPV4_DST})
                    .actions(FlowClass.ActionClass.DROP)
                    .register(cs);
        }

       // Matches only ETH_TYPE and IPV4_DST with FORWARD. Unlike the drop and PROCESS classes, it
       // has no IPV4_SRC field.
       if(aclClass==null){
           aclClass = new FlowClassRegistrator(
                   PROTECTOR_SRCDST_FWD,
                   PASSWD,
                   ACL_NORMAL_DESC
           )
                    .fields(new OxmFieldType[]{OxmBasicFieldType.ETH_TYPE,OxmBasicFieldType.IPV4_DST})
                    .actions(FlowClass.ActionClass.FORWARD)
                    .register(cs);
       }

               
        // Each block tests only its own field. If an earlier register call throws, the classes
        // already registered keep their handles, and a later call to this method registers just
        // the rest.
        if(blockQuarantinedEndpointClass==null){
            blockQuarantinedEndpointClass = new FlowClassRegistrator(
                    PROTECTOR_SRC_DROP,
                    PASSWD,
                    BLOCK_QUARANTINE_ENDPOINT_DESC
            )
                    .fields(new OxmFieldType[]{OxmBasicFieldType.ETH_TYPE, OxmBasicFieldType.IPV4_SRC, OxmBasicFieldType.IPV4_DST})
                    .actions(FlowClass.ActionClass.DROP)
                    .register(cs);

        }
       // Uses the PROCESS action rather than FORWARD or DROP, with the same three match fields as
       // the two drop classes.
       if(pwlClass==null){
           pwlClass=new FlowClassRegistrator(
                   PROTECTOR_WHITELIST_QOS,
                   PASSWD,
                   PWL_DESC
           )
                   .fields(new OxmFieldType[]{OxmBasicFieldType.ETH_TYPE,OxmBasicFieldType.IPV4_SRC,OxmBasicFieldType.IPV4_DST})
                   .actions(FlowClass.ActionClass.PROCESS)
                   .register(cs);
       }
    }

/**
* @param cs
*
*Method to unregister all flow classes
*
*/
    public static void unregisterFlowClasses(final ControllerService cs){
        // All six calls run before any field is cleared, so the controller receives the stored
        // handles. If one call throws, the clearing below is skipped and the fields keep their
        // values.
        cs.unregisterFlowClass(dnsStealClass,PASSWD);
        cs.unregisterFlowClass(vlanDisableClass,PASSWD);
        cs.unregisterFlowClass(blockEndpointClass,PASSWD);
        cs.unregisterFlowClass(aclClass,PASSWD);
        cs.unregisterFlowClass(blockQuarantinedEndpointClass,PASSWD);
        cs.unregisterFlowClass(pwlClass, PASSWD);
        dnsStealClass = vlanDisableClass = blockEndpointClass = aclClass = blockQuarantinedEndpointClass = pwlClass = null;
        
    }






}
