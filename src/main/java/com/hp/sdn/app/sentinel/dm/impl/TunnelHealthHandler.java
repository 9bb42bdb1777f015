/*
 * Keeps a switch's OF 1.3 datapaths on the right inspection channel as its SI tunnel changes
 * state, by posting InspectMessages to the dispatcher. Heartbeat messages set the device's tunnel
 * status, switch the channel and log a user notification. Listener events for enabling or
 * disabling the tunnel only switch the channel. A down heartbeat carrying a dpid affects only that
 * datapath; every other path selects all OF 1.3 datapaths whose parent device has the tunnel's
 * remote IP. Datapaths already in the target mode are skipped, so a repeated event posts nothing
 * new.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.app.sentinel.api.transport.TunnelHealthListener;
import com.hp.sdn.app.sentinel.api.transport.TunnelStateChangeEvent;
import com.hp.sdn.app.sentinel.arcsight.base.CefExtensions;
import com.hp.sdn.app.sentinel.bl.policy.impl.CefExtensionFactory;
import com.hp.sdn.app.sentinel.messages.InspectMessage;
import com.hp.sdn.app.sentinel.messages.TunnelHeartBeatMsg;
import com.hp.sdn.app.sentinel.model.DataPath;
import com.hp.sdn.app.sentinel.model.NetworkDevice;
import com.hp.sdn.app.sentinel.model.Tunnel;
import com.hp.sdn.app.sentinel.model.dt.DataPathCurrentMode;
import com.hp.sdn.app.sentinel.model.dt.TunnelStatus;
import com.hp.sdn.app.sentinel.msg.MessageDispatcher;
import com.hp.sdn.app.sentinel.msg.MessageHandler;
import com.hp.sdn.app.sentinel.notif.NotificationService;
import com.hp.sdn.app.sentinel.notif.usertext.UserMessages;
import com.hp.sdn.app.sentinel.utils.Check;
import com.hp.util.ip.IpAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes TunnelHeartBeatMessages in response to state change in SI Tunnels
 */
public class TunnelHealthHandler implements MessageHandler<TunnelHeartBeatMsg>,TunnelHealthListener {

    private static final Logger logger = LoggerFactory.getLogger(TunnelHealthHandler.class.getName());

    private final MessageDispatcher md;
    private final ControllerService cs;
    private final CachedRepository crepo;
    private final NotificationService notif;


    public TunnelHealthHandler(ControllerService cs, MessageDispatcher omd, NotificationService notificationService) {
        md = omd;
        this.cs = cs;
        this.notif = notificationService;
        // Reads the shared singleton repository rather than taking one as a parameter.
        crepo = CachedRepository.getInstance();
    }

    private void onTunnelDown(Tunnel tunnel,DataPathId dpid) {
        // The device is looked up by the tunnel's remote IP and its status is set before any
        // InspectMessage is posted.
        NetworkDevice nd = crepo.getNetworkDeviceByIP(tunnel.remoteIp());

        nd.setTunnelStatus(TunnelStatus.TUNNEL_DOWN);
        /* Switch to OFMode */
        switchToOFMode(tunnel,dpid);

        notif.log(UserMessages.SENTINEL_LOG_MSGS.SLM_SI_TUNNEL_DOWN, new CefExtensions[]{CefExtensionFactory.cefFor(tunnel)});
        logger.warn("Tunnel down, switching to OF channel, switch:[{}] local:[{}] port:[{}]", tunnel.remoteIp(),
                    tunnel.localIp(),tunnel.port());
    }

    private void onTunnelUp(Tunnel tunnel) {
        NetworkDevice nd = crepo.getNetworkDeviceByIP(tunnel.remoteIp());

        nd.setTunnelStatus(TunnelStatus.TUNNEL_UP);
        switchToSIMode(tunnel);

        notif.log(UserMessages.SENTINEL_LOG_MSGS.SLM_SI_TUNNEL_UP, new CefExtensions[]{CefExtensionFactory.cefFor(tunnel)});
        logger.info("Tunnel up, switching to SI channel, switch:[{}] local:[{}] port:[{}]", tunnel.remoteIp(),
                    tunnel.localIp(),tunnel.port());
    }

    private void onTunnelDisabled(Tunnel tunnel) {
        switchToOFMode(tunnel,null);
    }

    private void onTunnelEnabled(Tunnel tunnel) {
        switchToSIMode(tunnel);
    }

    private void switchToOFMode(Tunnel tunnel,DataPathId dpid) {

        Check.notNull(tunnel);
        List<DataPath> dataPaths = new ArrayList<>();

        // With a dpid, only that datapath is switched, and an id unknown to the repository
        // switches nothing. Without one, every OF 1.3 datapath on the switch is switched.
        if(null != dpid) {
            DataPath dataPath = crepo.getDataPath(dpid);

            if(null != dataPath) {
                dataPaths.add(dataPath);
            }
        } else {
            dataPaths.addAll(getDpids(tunnel));
        }

        for(DataPath dp : dataPaths) {
            // Skipping datapaths already in INSPECTING_OF keeps repeated down events from posting
            // duplicate messages.
            if((null != dp) && (!dp.getCurrentMode().equals(DataPathCurrentMode.INSPECTING_OF))) {
                md.post(new InspectMessage(dp.getDpId(), InspectMessage.INSPECTION_TYPE.OF,null));
                logger.info("Switching to OpenFlow Channel for DPID [{}] on Switch[{}]",dp.getDpId(),tunnel.remoteIp());
            }
        }
    }

    private void switchToSIMode(Tunnel tunnel) {
        Check.notNull(tunnel);

        List<DataPath> dataPaths = getDpids(tunnel);

        for(DataPath dp : dataPaths) {
            if((null != dp) && (!dp.getCurrentMode().equals(DataPathCurrentMode.INSPECTING_SI))) {
                DataPathId dpid = dp.getDpId();

                // The tunnel travels with the message, unlike the OF switch, which passes null.
                md.post(new InspectMessage(dpid , InspectMessage.INSPECTION_TYPE.SI,tunnel));
                logger.info("Switching to SI channel DPID[{}] on Switch[{}]",dp.getDpId(),tunnel.remoteIp());
            }
        }

    }

    /**
     * Datapaths are matched through their parent device's IP. Only those whose version string
     * parses to V_1_3 are returned, so other versions are never switched to SI here.
     */
    private List<DataPath> getDpids(Tunnel tunnel) {

        List<DataPath> dataPathList = new ArrayList<>();
        if(null != tunnel) {
            IpAddress switchIp = tunnel.remoteIp();
            Set<DataPath> dataPaths = crepo.getDataPaths();

            for(DataPath dp : dataPaths) {
                DataPathId dpid = dp.getDpId();
                ProtocolVersion version = ProtocolVersion.fromString(dp.getProtoVersion());
                if(crepo.getParentDevice(dpid).getIpAddress().equals(switchIp)) {
                    if(version == ProtocolVersion.V_1_3) {
                        dataPathList.add(dp);
                    }
                }
            }
        }

        return dataPathList;
    }

    /* implement the methods for the api */
    @Override
    public void onTunnelState(TunnelStateChangeEvent evt) {
        // Only the enable and disable states are handled; other states are ignored.
        switch(evt.getTunnelState()) {
            case SI_TUNNEL_ENABLED:
                onTunnelEnabled(evt.getTunnel());
                break;
            case SI_TUNNEL_DISABLED:
                onTunnelDisabled(evt.getTunnel());
                break;
            default:
                break;
        }
    }


    @Override
    public void handle(TunnelHeartBeatMsg msg) {
        TunnelHeartBeatMsg.TunnelHealth health = msg.getTunnelHealth();

        // Any health value other than up or down is ignored.
        switch (health) {
            case Tunnel_Up:
                onTunnelUp(msg.getTunnel());
                break;
            case Tunnel_Down:
                onTunnelDown(msg.getTunnel(),msg.getDpid());
                break;
            default:
                break;
        }
    }
}
