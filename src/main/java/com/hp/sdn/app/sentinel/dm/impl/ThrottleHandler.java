/*
 * Handles throttle commands by turning DNS rules off or on for every datapath of the switches
 * whose IP addresses the command lists. START_THROTTLE sends the version-specific DNS delete flow
 * mods to each datapath. STOP_THROTTLE installs one DNS flow that diverts either to the switch's
 * SI tunnel port or to the controller, and records the chosen mode in the shared distributed
 * datapath map. In both directions a DataPathUpdatedRepoMsg with reason THROTTLED is posted only
 * after the sends succeed. Datapaths the controller cannot resolve are logged and skipped, and
 * failed sends are logged and raised as warning alerts.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import com.hp.api.NotFoundException;
import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.prio.FlowClass;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMutableFlowMod;
import com.hp.of.lib.msg.Port;
import com.hp.sdn.Severity;
import com.hp.sdn.app.sentinel.messages.DataPathUpdatedRepoMsg;
import com.hp.sdn.app.sentinel.messages.ThrottleCommand;
import com.hp.sdn.app.sentinel.model.DataPath;
import com.hp.sdn.app.sentinel.model.DisableReason;
import com.hp.sdn.app.sentinel.model.NetworkDevice;
import com.hp.sdn.app.sentinel.model.Tunnel;
import com.hp.sdn.app.sentinel.model.dt.DataPathCurrentMode;
import com.hp.sdn.app.sentinel.msg.MessageDispatcher;
import com.hp.sdn.app.sentinel.msg.MessageHandler;
import com.hp.sdn.app.sentinel.notif.NotificationService;
import com.hp.util.dcord.DistributedMap;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is being used to handle start and stop throttle
 * messages
 *
 */
public class ThrottleHandler
        implements MessageHandler<ThrottleCommand> {

    private static final Logger logger = LoggerFactory.getLogger(ThrottleHandler.class.getName());

    private final ControllerService cs;
    /**
     * Supplies the known device set for IP matching and the SI tunnel lookup used when choosing
     * the divert port.
     */
    private final CachedRepository repo;
    private final MessageDispatcher md;
    /**
     * Cluster-shared datapath map: enableDp writes each re-enabled datapath here, with its newly
     * set current mode, before the flow is sent.
     */
    private final DistributedMap<DataPathId, DataPath> dpDistMap;
    private final NotificationService notificationService;

    public ThrottleHandler(ControllerService cs,
            CachedRepository repo, MessageDispatcher md,
                          DistributedMap<DataPathId, DataPath> dpDistMap,
                          NotificationService notificationService) {

        this.cs = cs;
        this.repo = repo;
        this.md = md;
        this.dpDistMap = dpDistMap;
        this.notificationService = notificationService;
    }

    @Override
    public void handle(ThrottleCommand msg) {
        // Any other command type falls through both branches and is ignored.
        if (msg.getType() == ThrottleCommand.Type.START_THROTTLE) {
            disable(msg.getDeviceList());
        } else if (msg.getType() == ThrottleCommand.Type.STOP_THROTTLE) {
            enable(msg.getDeviceList());
        }
    }

    /**
     * disables list of datapaths of a list network devices corresponding to
     * list of IpAddress passed here
     * @param addrs
     */
    private void disable(List<IpAddress> addrs) {

        //process ip list to netList
        Set<NetworkDevice> netDevSet = repo.getDevices();

        // Only devices whose IP matches an entry in the command are kept; IPs with no known device
        // are dropped without logging.
        List<NetworkDevice> toDisable = ipLstToNetLst(addrs, netDevSet);

        for(NetworkDevice nd : toDisable) {

            Set<DataPath> dps = nd.getDataPaths();

            logger.info("{} datapaths are connected from the device {}",
                    dps.size(), nd.getIpAddress());

            for(DataPath dp : dps) {

                DataPathId dpid = dp.getDpId();
                // Null here means the controller has no info for the datapath, for example when it
                // is not connected, so no flow can be sent.
                DataPathInfo dpi = getDPInfo(dpid);

                if (dpi == null) {
                    logger.error("Unable to find DataPathInfo for dpid {}", dpid);
                    continue;
                }

                // True only when at least one delete existed and every delete was sent.
                if(disableDp(dpi)) {

                    // Post the DataPathUpdatedRepoMsg
                    DataPathUpdatedRepoMsg msgTosend = DataPathUpdatedRepoMsg.dpDisabled(dpid,
                            DisableReason.THROTTLED);
                    md.post(msgTosend);

                    logger.debug("Disabled datapath ["
                            + dpid.toString() + "]"
                            + " on IP [{}]", dpi.remoteAddress());
                }
            }
        }
    }

    /**
     * enables list of datapaths of a list network devices corresponding to
     * list of IpAddress passed here
     * @param addrs
     */
    private void enable(List<IpAddress> addrs) {

        //process ip list to netList
        Set<NetworkDevice> netDevSet = repo.getDevices();

        List<NetworkDevice> toEnable = ipLstToNetLst(addrs, netDevSet);

        for(NetworkDevice nd : toEnable) {

            Set<DataPath> dps = nd.getDataPaths();

            for(DataPath dp : dps) {

                DataPathId dpid = dp.getDpId();
                DataPathInfo dpi = getDPInfo(dpid);

                if (dpi == null) {
                    logger.error("Unable to find DataPathInfo for dpid {}", dpid);
                    continue;
                }

                // enableDp changes the datapath's current mode and updates the distributed map
                // before the flow mod is sent, so both reflect the new mode even if the send below
                // fails.
                OfmMutableFlowMod fmod = enableDp(dp, dpi);
                String desc = "Enable datapath";
                boolean result = sendFlow((OfmFlowMod) fmod.toImmutable(), dpi, desc,
                        NPFlowClassRegistrar.dnsStealClass);

                if(result) {

                    // Post the DataPathUpdatedRepoMsg
                    DataPathUpdatedRepoMsg msgTosend = DataPathUpdatedRepoMsg.dpEnabled(dpid,
                            dp.getCurrentMode(), DisableReason.THROTTLED);
                    // The mutable flow mod that was just sent is attached as the divert rule.
                    msgTosend.setDivertRule(fmod);
                    md.post(msgTosend);

                    logger.debug("Enabled datapath ["
                            + dpid.toString() + "]"
                            + " on IP [{}] Mode[{}]", dpi.remoteAddress(), dp.getCurrentMode());
                }
            }
        }
    }

    /**
     * process an IpAddress lsit to a network device list
     * @param addrs
     * @param netDevSet
     * @return list of NetworkDevice corresponding to list of IpAddress
     */
    private List<NetworkDevice> ipLstToNetLst(List<IpAddress> addrs
            , Set<NetworkDevice> netDevSet) {

        // Results follow the order of addrs, and an IP listed twice adds its device twice: for
        // addrs [A, A], the device at A appears twice and each of its datapaths is processed
        // twice.
        List<NetworkDevice> netLst = new ArrayList<>();

        for(IpAddress ip : addrs) {
            for(NetworkDevice nd : netDevSet) {
                if(ip.equals(nd.getIpAddress()) ) {
                    netLst.add(nd);
                }
            }
        }

        return netLst;
    }

    /**
     * Given a DNC DataPathId, returns the DataPathInfo if available, null otherwise
     *
     * @param dpid
     * @return DataPathInfo or null
     */
    private DataPathInfo getDPInfo(DataPathId dpid) {

        // A null id returns null at once rather than reaching the controller.
        if (dpid == null)
            return null;

        DataPathInfo dpinfo = null;

        try {
            // NotFoundException is swallowed, so callers get null instead of an exception for an
            // unknown datapath.
            dpinfo = cs.getDataPathInfo(dpid);
        } catch (NotFoundException e) {
            // Catch and supress
        }

        return dpinfo;
    }


    /**
     * Returns true when sendFlowMod returns normally. An OpenflowException is logged, alerted and
     * turned into false; any other exception propagates to the caller.
     */
    private boolean sendFlow(OfmFlowMod fmod, DataPathInfo dpinfo,
                             String rdesc, FlowClass purpose) {
        DataPathId dpid = dpinfo.dpid();
        IpAddress ipaddr = dpinfo.remoteAddress();
        try {
            cs.sendFlowMod(fmod, dpid, purpose);

            return true;
        } catch (OpenflowException ex) {
            logger.error("Error sending {} rule for DPID[{}] on IP[{}]",
                    rdesc, dpid, ipaddr);

            publishAlert("Error sending " + rdesc + " rule for DPID["
                    + dpid + "] on IP[" + ipaddr + "]", Severity.WARNING);
        }

        return false;
    }

    private OfmMutableFlowMod enableDp(DataPath dp, DataPathInfo dpi) {

        // Null when the switch at this remote address has no SI tunnel in the repository.
        Tunnel siTunnel = repo.getSItunnelForIP(dpi.remoteAddress());

        BigPortNumber port;
        // Example: a tunnel with port 5 on an OF 1.3 datapath diverts to port 5 in INSPECTING_SI
        // mode. No tunnel, a tunnel port of 0, or any other protocol version diverts to the
        // controller in INSPECTING_OF mode.
        if ( (null != siTunnel) &&
                (dpi.negotiated() == ProtocolVersion.V_1_3) &&
                 siTunnel.port() != 0x0L ) {
            // OF 1.3 Dp, with SI tunnel having a port
            port = BigPortNumber.valueOf(siTunnel.port());
            dp.setCurrentMode(DataPathCurrentMode.INSPECTING_SI);
        } else {
            // OF 1.0 Dp OR No tunnels to divert to
            port = Port.CONTROLLER;
            dp.setCurrentMode(DataPathCurrentMode.INSPECTING_OF);
        }

        logger.info("Updating dp dist map for dp - {} and setting current mode as - {}",dp.getDpId(),dp.getCurrentMode());
        dpDistMap.put(dp.getDpId(), dp);

        OfmMutableFlowMod fmod = OFRuleUtils.createDnsFlowMod(dpi.negotiated(), port);

        return fmod;
    }

    private boolean disableDp(DataPathInfo dpi) {

        String desc = "Disable datapath";

        // One delete may be needed per DNS rule, and the list depends on the protocol version. If
        // the list is empty, no message is sent and the method returns false; it returns true only
        // when every delete was sent.
        List<OfmMutableFlowMod> deleteDnsFlowMods = OFRuleUtils.createDeleteDnsFlowMods(dpi.negotiated());

        boolean result = !deleteDnsFlowMods.isEmpty();
        // The non-short-circuit &= tries every delete even after one fails, but any single failure
        // leaves the result false.
        for (OfmMutableFlowMod fmod : deleteDnsFlowMods) {
            result &= sendFlow((OfmFlowMod) fmod.toImmutable(), dpi, desc,
              NPFlowClassRegistrar.dnsStealClass);
        }
        return result;
    }

    private void publishAlert(String message, Severity sev) {

        // Forwards the text and severity to the notification service's alert log.
        notificationService.alertLog(message, sev);
    }
}
