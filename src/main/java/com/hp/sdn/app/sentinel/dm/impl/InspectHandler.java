/*
 * Turns an inspect request for a datapath into OpenFlow rules and a repository update. The
 * datapath is looked up in the controller. One rule is built per disabled VLAN, then a DNS divert
 * rule toward the controller port for OpenFlow inspection or toward the tunnel port for service
 * insertion. The rules are sent in that order, and a DATAPATH_INSPECTING message carrying the
 * divert rule and mode is posted. Processing stops early when the datapath is unknown, the app is
 * disabled, or the whole datapath is disabled.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import com.hp.api.NotFoundException;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMutableFlowMod;
import com.hp.of.lib.msg.Port;
import com.hp.sdn.Severity;
import com.hp.sdn.app.sentinel.messages.DataPathUpdatedRepoMsg;
import com.hp.sdn.app.sentinel.messages.InspectMessage;
import com.hp.sdn.app.sentinel.messages.MsgType;
import com.hp.sdn.app.sentinel.model.NetworkDevice;
import com.hp.sdn.app.sentinel.model.Tunnel;
import com.hp.sdn.app.sentinel.model.dt.DataPathCurrentMode;
import com.hp.sdn.app.sentinel.model.dt.TunnelStatus;
import com.hp.sdn.app.sentinel.msg.MessageHandler;
import com.hp.sdn.app.sentinel.notif.NotificationService;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.utils.Check;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InspectHandler implements MessageHandler<InspectMessage> {

    private static final Logger logger = LoggerFactory.getLogger(InspectHandler.class.getName());

    private final ControllerService cs;
    private final CachedRepository crepo;
    private final ApplicationContext appCtx;
    private final NotificationService notificationService;
    
    public InspectHandler(ControllerService cs, ApplicationContext appCtx, NotificationService notificationService) {
        this.cs = cs;
        this.appCtx = appCtx;
        this.notificationService = notificationService;
        // Uses the shared repository instance, so disabled-VLAN and device state here is the same
        // state other components update.
        this.crepo = CachedRepository.getInstance();
    }



    @Override
    public void handle(InspectMessage im) {
        Check.notNull(im);

        // A null or unknown DPID yields null and the message is dropped; the lookup logs the
        // reason.
        DataPathInfo dpi = dpinfo(im.dpid());

        if (null == dpi ) {
            return ;
        }

        if (crepo.isAppDisabled()) {
            logger.info("App disabled not inspecting datapath");
            return;
        }
        DataPathId dpid = dpi.dpid();

        IpAddress ip = dpi.remoteAddress();

        ArrayList<OfmMutableFlowMod> listToSend = new ArrayList<>();

        // Null means no VLAN restrictions. An empty list marks the whole datapath disabled and
        // ends handling. A non-empty list adds one disable rule per VLAN ahead of the divert rule.
        List<Integer> disabledVlans = crepo.getDisabledVlans(dpid);
        if (null != disabledVlans) {
            // send commands to not inspect the disabled vlans
            if (disabledVlans.isEmpty()) {
                logger.info("Datapath [{}] disabled.. skipping inspection", dpid);
                return;

            } else {
                // send commands to not inspect those vlans
                for (Integer vlanid : disabledVlans) {
                    OfmMutableFlowMod mutMod = OFRuleUtils
                            .createDisableVlanFlowMod(dpi.negotiated(), vlanid);
                    listToSend.add(mutMod);
                    logger.info(
                            "Datapath [{}] VLAN [{}] disabled not inspecting VLAN",
                            dpid, vlanid);
                }
            }
        }
        DataPathCurrentMode mode;
        BigPortNumber port;
        
        // Any type other than OF is handled as service insertion and relies on the message
        // carrying a tunnel.
        if (InspectMessage.INSPECTION_TYPE.OF == im.type()) {
            mode = DataPathCurrentMode.INSPECTING_OF;
            port = Port.CONTROLLER;
        } else {
            mode = DataPathCurrentMode.INSPECTING_SI;
            Tunnel tun = im.tunnel();

        	NetworkDevice nd = crepo.getNetworkDeviceByIP(tun
    				.remoteIp());
        	// The tunnel is marked up on the repository's device record when the switch is known;
        	// an unknown switch is skipped without error.
        	if(null != nd){
        		nd.setTunnelStatus(TunnelStatus.TUNNEL_UP);
        	}
            
            // In SI mode, diverted DNS traffic is sent out the tunnel's port instead of to the
            // controller.
            port = BigPortNumber.valueOf(tun.port());
            logger.info("Service insertion tunnel found on [" + ip + "] divert rule will use port ["
                    + port.toLong() + "]");
        }

        OfmMutableFlowMod dmod = OFRuleUtils
                .createDnsFlowMod(dpi.negotiated(), port);
        listToSend.add(dmod);
        
        sendFlowMods(dpi, listToSend);
        
        // post the new inspecting mode to the repository
        DataPathUpdatedRepoMsg repMsg = new DataPathUpdatedRepoMsg(MsgType.DATAPATH_INSPECTING, dpid);
        // Posted even if some sends failed, since sendFlowMods reports failures through alerts and
        // logs only.
        repMsg.setDivertRule(dmod);
        repMsg.setMode(mode);
        appCtx.post(repMsg);
    }

    /**
     * The flow class is picked by priority: rules at the VLAN rule priority go under the
     * VLAN-disable class, all others under the DNS divert class. A failed send raises a warning
     * alert and is logged, and the loop continues with the remaining rules.
     */
    private void sendFlowMods(DataPathInfo dpi,
            List<OfmMutableFlowMod> rules) {

        DataPathId dpid = dpi.dpid();
        IpAddress ip = dpi.remoteAddress();

        for (OfmMutableFlowMod flowMod : rules) {

            try {
                // VLAN disables, at the VLAN rule priority, are sent under the vlanDisableClass flow
                // class, whose fields hold VLAN_VID; the divert rule under the dnsStealClass.
                cs.sendFlowMod((OfmFlowMod) flowMod.toImmutable(), dpid,
                        flowMod.getPriority() == OFRuleUtils.FLOW_PRIORITES.VLAN_RULE_PRIO.getValue()
                                ? NPFlowClassRegistrar.vlanDisableClass : NPFlowClassRegistrar.dnsStealClass);

            } catch (OpenflowException ex) {
            	publishAlert("Error sending DNS divert rule for DPID"+dpi.dpid()+"] on IP["+ip+"]", Severity.WARNING);
            	
                logger.error(
                        "Exception occurred while sending flowmod to DPID {}",
                        dpid, ex);
            }

        }

    }

    /**
     * Returns null for a null ID or for a DPID the controller does not know, logging each case, so
     * the caller only needs one null check.
     */
    private DataPathInfo dpinfo( final DataPathId id ) {
        if ( null == id ) {
            logger.error( "Received NULL DataPathId for inspection" ) ;
            return null ;
        }

        DataPathInfo dpi ;

        try {
            dpi = cs.getDataPathInfo(id) ;
        } catch ( final NotFoundException e) {
            logger.error( "DatapathId [{}] not found in the controller not inspecting device", id ) ;
            dpi = null ;
        }

        return dpi ;
    }
        /**
         * Forwards the alert to the notification service's alert log at the given severity.
         */
        private void publishAlert(final String message, final Severity sev) {
        notificationService.alertLog(message, sev);
        }
}
