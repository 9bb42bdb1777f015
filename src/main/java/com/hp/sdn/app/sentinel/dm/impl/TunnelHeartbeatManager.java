/*
 * Keeps GRE heartbeats running over service-insertion tunnels to switches, and turns missing or
 * returning replies into Tunnel_Down and Tunnel_Up messages posted on the application context.
 * Activation builds a GRE header and payload pair for each switch that has an SI tunnel. A sender
 * pass then increments and transmits every payload each hbInterval ms, while a checker pass every
 * hbTimeout ms drains the replies the receiver queued and matches them against the stored
 * payloads. Model change and tunnel events add switches to, or remove them from, the shared
 * hbDevices, hbPktIpAddMap and tunnelDownSet. tunnelDownSet lets each down or up message fire once
 * per transition.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import com.google.common.collect.Sets;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.adm.app.HealthMonitorable;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.app.Health;
import com.hp.sdn.app.sentinel.api.dm.DeviceManagement;
import com.hp.sdn.app.sentinel.api.dm.ModelChangeEvent;
import com.hp.sdn.app.sentinel.api.dm.ModelChangeListener;
import com.hp.sdn.app.sentinel.api.transport.HeartBeatListener;
import com.hp.sdn.app.sentinel.api.transport.ServiceInsertionService;
import com.hp.sdn.app.sentinel.api.transport.TransportService;
import com.hp.sdn.app.sentinel.api.transport.TunnelHealthListener;
import com.hp.sdn.app.sentinel.api.transport.TunnelStateChangeEvent;
import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.messages.InspectMessage;
import com.hp.sdn.app.sentinel.messages.TunnelHeartBeatMsg;
import com.hp.sdn.app.sentinel.model.DataPath;
import com.hp.sdn.app.sentinel.model.GRETunnel;
import com.hp.sdn.app.sentinel.model.NetworkDevice;
import com.hp.sdn.app.sentinel.model.Tunnel;
import com.hp.sdn.app.sentinel.net.AddressUtils;
import com.hp.sdn.app.sentinel.net.GREPacket;
import com.hp.sdn.app.sentinel.net.HeartBeatPayload;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.utils.Check;
import com.hp.sdn.misc.ConfigUtils;
import com.hp.sdn.misc.Validator;
import com.hp.util.Log;
import com.hp.util.NamedThreadFactory;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.pkt.Packet;
import com.hp.util.tuple.Triplet;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With an optional configuration policy the component activates even when no configuration exists,
 * and parseProps passes the constants below as the defaults.
 */
@Component(immediate = true, metatype = true, policy = ConfigurationPolicy.OPTIONAL)
public class TunnelHeartbeatManager {

    private static final Logger LOG = LoggerFactory.getLogger(TunnelHeartbeatManager.class.getName());
    /**
     * Volatile so that values set or cleared by the bind and unbind methods below are visible to
     * the listener, worker and health threads.
     */
    @Reference
    volatile DeviceManagement ds;

    @Reference
    volatile TransportService ts;

    @Reference
    volatile ApplicationContext appCtx;

    @Reference
    volatile HealthService healthSvc;
    /**
     * Fetched from the transport service in activate and set to null in deActivate; the sender
     * skips transmitting while it is null.
     */
    private ServiceInsertionService sitm;

    /**
     * Registered at the end of activate and removed by its id in deActivate.
     */
    THBHealthMonitor thbmonitor = new THBHealthMonitor();

    private static final String HEALTH_ID = TunnelHeartbeatManager.class.getCanonicalName();

    /**
     * In milliseconds, matching the property description and the TimeUnit.MILLISECONDS
     * schedules.
     */
    private static final int HB_INTERVAL_MILLIS = 1000;
    /**
     * parseProps only accepts a timeout no greater than the current send interval.
     */
    private static final int HB_RESPONSE_TIMEOUT = 200;
    /**
     * Number of sequence steps a payload may run ahead of its last sent number before the checker
     * posts Tunnel_Down.
     */
    private static final int HB_RETRY = 5;
    private static final int HB_QUEUE_SIZE = 1024;

    /**
     * The annotation sits on the key string, and parseProps reads the matching integer into
     * hbInterval.
     */
    @Property(intValue = HB_INTERVAL_MILLIS, description = "Tunnel Heart Beat Sending Interval (in milliSeconds)")
    private static final String HB_INTERVAL = "tunnel.heartbeat.interval";
    private int hbInterval = HB_INTERVAL_MILLIS;

    @Property(intValue = HB_RESPONSE_TIMEOUT, description = "Tunnel Heart Beat Response Timeout (in milliSeconds)")
    private static final String RESP_TIMEOUT = "tunnel.heartbeat.timeout";
    private int hbTimeout = HB_RESPONSE_TIMEOUT;

    @Property(intValue = HB_RETRY, description = "Re-tries to declare Tunnel Down")
    private static final String HB_RETRY_DESC = "tunnel.heartbeat.retry";
    private int hbRetry = HB_RETRY;

    @Property(intValue = HB_QUEUE_SIZE, description = "Heart Beat Receiving Queue Length")
    private static final String HB_QUEUE_DESC = "tunnel.heartbeat.receive.queue";
    private int queueLength = HB_QUEUE_SIZE;

    /**
     * Health values carried in every TunnelHeartBeatMsg this class posts.
     */
    private final TunnelHeartBeatMsg.TunnelHealth tunnel_Up = TunnelHeartBeatMsg.TunnelHealth.Tunnel_Up;
    private final TunnelHeartBeatMsg.TunnelHealth tunnel_Down = TunnelHeartBeatMsg.TunnelHealth.Tunnel_Down;

    private CachedRepository repo;
    /**
     * Created in activate only when null; after their first pass, both worker loops reschedule
     * themselves on this single thread.
     */
    private ScheduledExecutorService ses = null;

    /**
     * Kept as one instance so that deActivate removes the same object activate registered.
     */
    private final HeartBeatListener receiver = new HbtPacketReceiver();
    private ModelChangeListener modelChangeListener;
    private TunnelStateChangeListener tunnelListener;

    /**
     * Membership test the listeners use to tell whether a switch is already heartbeated;
     * createHeartBeatPacket adds to it and handleDataPathDisconnected removes from it together
     * with hbPktIpAddMap.
     */
    private final Set<IpAddress> hbDevices = Collections.synchronizedSet(new HashSet<IpAddress>());
    /**
     * Holds one GRE header and payload pair per switch IP. The sender and checker iterate its
     * values while listeners add and remove entries, and the ConcurrentHashMap iterators tolerate
     * that without throwing.
     */
    private final ConcurrentHashMap<IpAddress, UniformPair<GREPacket, HeartBeatPayload>> hbPktIpAddMap =
            new ConcurrentHashMap<>();

    /**
     * Holds switches whose Tunnel_Down was posted with no Tunnel_Up since. The checker and the
     * model and tunnel events change it on different threads.
     */
    final Set<IpAddress> tunnelDownSet = Collections.synchronizedSet(new HashSet<IpAddress>());

    /**
     * Heart Beat Queue
     * This queue is designated to receive heart beat packets to check against
     */
    BlockingQueue<HeartBeatPayload> queue = new ArrayBlockingQueue<>(queueLength);

    /**
     * Runs only the sender's first pass; later passes run on ses.
     */
    Thread hbSender;

    Thread tunnelChecker;

    @SuppressWarnings("rawtypes")
    @Activate
    protected void activate(Map<String, Object> properties) {
        LOG.info("Activating Heart Beat Service");
        // Reuses an executor that still exists instead of creating a second one.
        if (ses == null) {
            ses = Executors.newSingleThreadScheduledExecutor(NamedThreadFactory.namedThreads("TunHBSvc"));
        }
        // Runs before any worker starts, because it sets the intervals the first schedule calls
        // read and may replace the queue.
        parseProps(properties);
        // Must be set before the sender starts, otherwise the first cycles send nothing.
        sitm = ts.getTunnelManager();
        modelChangeListener = new TunnelModelChangeListener();
        tunnelListener = new TunnelStateChangeListener();
        ds.addModelChangeListener(modelChangeListener);
        ds.addTunnelListener(tunnelListener);
        repo = CachedRepository.getInstance();
        Set<NetworkDevice> listDevices = repo.getDevices();
        // Builds heartbeats for switches the repository already knows that have an SI tunnel and
        // are not yet monitored; each one starts out posted as down until a reply arrives.
        for (NetworkDevice nd : listDevices) {
            IpAddress ip = nd.getIpAddress();
            Tunnel tunnel = repo.getSItunnelForIP(ip);
            if (!hbDevices.contains(ip) && tunnel != null) {
                createHeartBeatPacket(nd, null);
            }
        }
        // Registered after the initial payloads exist, so early replies can be matched.
        ts.addHeartBeatListener(receiver);
        // The thread performs one checker pass and then hands the loop to ses by rescheduling
        // itself.
        tunnelChecker = new Thread(new TunnelHealthChecker());
        tunnelChecker.start();
        LOG.info("HeartBeat checker started");
        hbSender = new Thread(new HeartbeatSender());
        hbSender.start();
        healthSvc.addHealthMonitor(thbmonitor);
        LOG.info("HeartBeat sender started");
    }

    @Deactivate
    protected void deActivate() {
        LOG.info("Stopping Heart Beat Service");
        // Interrupting the threads covers a first pass still in progress; later passes are stopped
        // by shutting down ses.
        if (tunnelChecker != null) {
            tunnelChecker.interrupt();
        }
        LOG.info("Stopping Heart Beat Sender");
        if (hbSender != null) {
            hbSender.interrupt();
        }
        ts.removeHeartBeatListener(receiver);
        ds.removeModelChangeListener(modelChangeListener);
        ds.removeTunnelListener(tunnelListener);
        // shutdownNow drops the pending scheduled passes of both loops.
        ses.shutdownNow();
        ses = null;
        sitm = null;
        if (healthSvc != null) {
            // The monitor is removed by the same id that id() reports.
            healthSvc.removeHealthMonitor(thbmonitor.id());
        }
    }

    @Modified
    protected void modified(Map<String, Object> properties) {
        parseProps(properties);
    }

    private void parseProps(Map<String, Object> properties) {
        // Each value goes through a validator, with the matching constant as the default.
        hbInterval = ConfigUtils.readInt(properties, HB_INTERVAL, positiveValidator, HB_INTERVAL_MILLIS);
        LOG.info("Modified Hb Interval [{}]", hbInterval);
        // The timeout validator is built from the interval just read, so with an interval of 1000
        // a timeout of 1500 is rejected and 1000 is accepted.
        RespTimeOutValidator validate = new RespTimeOutValidator(hbInterval);
        hbTimeout = ConfigUtils.readInt(properties, RESP_TIMEOUT, validate, HB_RESPONSE_TIMEOUT);
        LOG.info("Modified Hb Timeout [{}]", hbTimeout);
        hbRetry = ConfigUtils.readInt(properties, HB_RETRY_DESC, positiveValidator, HB_RETRY);
        LOG.info("Modified Hb retry [{}]", hbRetry);
        int tempLength = ConfigUtils.readInt(properties, HB_QUEUE_DESC, positiveValidator, HB_QUEUE_SIZE);
        LOG.info("Modified HB Queue Size [{}]", tempLength);
        // The queue is rebuilt only when its length changes. Payloads still waiting in the old
        // queue are dropped with it.
        if (queueLength != tempLength) {
            queueLength = tempLength;
            queue = new ArrayBlockingQueue<>(queueLength);
        }
    }

    /**
     * Chooses the source MAC and next-hop MAC for a switch. The source MAC comes from the
     * repository's NIC info. The next hop is the switch's own MAC when the outgoing address toward
     * it is that NIC, and the gateway's MAC otherwise. Either value may come back null, and
     * createHeartBeatPacket then disables heartbeating for that switch.
     */
    private UniformPair<MacAddress, MacAddress> getLocalMacAndRemoteMac(NetworkDevice nd) {
        MacAddress remoteMac = null;
        Triplet<String, IpAddress, MacAddress> nicInfo = repo.getNicInfo();
        UniformPair<IpAddress, MacAddress> localIpMac = AddressUtils.getOutgoingAddress
                (nd.getIpAddress(), appCtx.getTeamIp());
        // When the NIC info has an undetermined IP and its MAC equals the literal compared here,
        // both addresses are derived from routing lookups instead.
        if (nicInfo.getSecond().isUndetermined() && nicInfo.getThird()
                .equals(MacAddress.valueOf("00:00:00:00:00:00"))) {
            return getDefaultLocalAndRemoteMac(nd, localIpMac);

        } else {
            MacAddress localMac = nicInfo.getThird();
            UniformPair<IpAddress, MacAddress> nic = new UniformPair<>(nicInfo.getSecond(),
                    nicInfo.getThird());
            // Compares the IP and MAC pair of the outgoing interface with the configured NIC pair.
            if (null != localIpMac && localIpMac.equals(nic)) {
                remoteMac = nd.getMacAddress();
            } else {
                // The switch is not reached through the configured NIC, so frames go to the
                // default gateway; the next-hop MAC stays null if no gateway is found.
                AddressUtils.DefaultGateway dg = AddressUtils.getGateway();
                if (null != dg) {
                    remoteMac = dg.getMac();
                } else {
                    LOG.info("Unable to determine Gateway for switch[{}]", nd.getIpAddress());
                }
            }
            return new UniformPair<>(localMac, remoteMac);
        }
    }

    /**
     * Fallback path. If an outgoing address toward the switch exists, its MAC is the source and
     * the switch MAC is the next hop. Otherwise the source is the interface bound to the gateway
     * and the next hop is the gateway MAC, and each one stays null if its lookup fails.
     */
    private UniformPair<MacAddress, MacAddress> getDefaultLocalAndRemoteMac(NetworkDevice nd,
                                                                            UniformPair<IpAddress, MacAddress> localIpMac) {
        MacAddress localMac = null;
        MacAddress remoteMac = null;
        if (null != localIpMac) {
            return new UniformPair<>(localIpMac.getSecond(), nd.getMacAddress());
        }
        UniformPair<IpAddress, MacAddress> lipmac = AddressUtils.getInterfaceBindedToGateway(appCtx.getTeamIp());
        AddressUtils.DefaultGateway dg = AddressUtils.getGateway();
        if (null != lipmac) {
            localMac = lipmac.getSecond();
        }
        if (null != dg) {
            remoteMac = dg.getMac();
        } else {
            LOG.info("Unable to determine Gateway for switch [{}]", nd.getIpAddress());
        }
        return new UniformPair<>(localMac, remoteMac);
    }

    /**
     * Builds and stores the heartbeat for one switch and returns whether it did. Callers must
     * ensure an SI tunnel exists, because the cast and the VLAN check dereference it. On success
     * the switch is also marked down, so that the first matched reply produces a Tunnel_Up.
     */
    private boolean createHeartBeatPacket(NetworkDevice nd, DataPathId dpid) {

        IpAddress remoteIp = nd.getIpAddress();
        GRETunnel siTunnel = (GRETunnel) repo.getSItunnelForIP(remoteIp);

        // A controller VLAN ID of -1 means none was found, and no packet is built.
        if (siTunnel.getControllerVlanId() == -1) {
            LOG.error("Unable to find controller VLAN ID for switch [{}] ", remoteIp);
            return false;
        }

        UniformPair<MacAddress, MacAddress> localAndRemoteMac = getLocalMacAndRemoteMac(nd);
        MacAddress localMac = localAndRemoteMac.getFirst();
        MacAddress remoteMac = localAndRemoteMac.getSecond();
        if (null != localMac && null != remoteMac) {
            GREPacket greHdrs = HeartBeatPacketGenerator.createGREPacket(siTunnel, localMac, remoteMac);
            HeartBeatPayload hbPkt = HeartBeatPacketGenerator.createHeartBeatPayload(localMac, siTunnel);
            UniformPair<GREPacket, HeartBeatPayload> grePkt = new UniformPair<>(greHdrs, hbPkt);
            // The map entry and the hbDevices entry are added together. handleDataPathDisconnected
            // removes both.
            hbPktIpAddMap.put(remoteIp, grePkt);
            hbDevices.add(nd.getIpAddress());
            //This call will publish msg to the eventing service if needed.
            postTunnelDownMessage(remoteIp, dpid);
            return true;
        } else {
            LOG.error("Unable to determine outgoing interface for switch {} " +
                    "HeartBeat disabled", remoteIp);
        }
        return false;
    }

    /**
     * Set.add returns false when the switch is already marked down, so repeated calls post only
     * one Tunnel_Down per transition.
     */
    private void postTunnelDownMessage(IpAddress switchIp, DataPathId dpid) {
        if (tunnelDownSet.add(switchIp)) {
            Tunnel tunnel = repo.getSItunnelForIP(switchIp);
            appCtx.post(new TunnelHeartBeatMsg(tunnel, tunnel_Down, dpid));
            LOG.warn("Tunnel down, switch:[{}] local:[{}] port:[{}]", switchIp,
                    tunnel.localIp(), tunnel.port());
        }
    }

    /**
     * Posts Tunnel_Up only when the switch was marked down. The sequence update below runs on
     * every call, even when nothing is posted.
     */
    private void postTunnelUpMessage(IpAddress switchIp, DataPathId dpid) {
        if (tunnelDownSet.remove(switchIp)) {
            Tunnel tunnel = repo.getSItunnelForIP(switchIp);
            appCtx.post(new TunnelHeartBeatMsg(tunnel, tunnel_Up, dpid));
            LOG.info("Tunnel up, switch:[{}] local:[{}] port:[{}]", switchIp,
                    tunnel.localIp(), tunnel.port());
        }
        LOG.debug("Received Heartbeat reply for swith IP:{}", switchIp);
        // The checker only calls this for payloads taken from hbPktIpAddMap, but a disconnect may
        // have removed the switch's entry since.
        UniformPair<GREPacket, HeartBeatPayload> grePkt = hbPktIpAddMap.get(switchIp);
        // Guards against the entry having been removed by a disconnect between the checker's match
        // and this lookup.
        if (null != grePkt) {
            grePkt.getSecond().copySeqNumToLastReceivedSeqNum();
        }
    }

    /**
     * With a tunnel, it starts heartbeating, and a failed build still marks the switch down.
     * Without a tunnel, a switch that supports SI and has a known dpid is sent for OpenFlow-mode
     * inspection instead; a null dpid skips that step.
     */
    private void handleDataPathAdded(NetworkDevice nd, DataPathId dpid) {
        if (repo.getSItunnelForIP(nd.getIpAddress()) != null) {
            if (!createHeartBeatPacket(nd, dpid)) {
                postTunnelDownMessage(nd.getIpAddress(), dpid);
            }
        } else if (null != dpid && nd.isSiSupported()) {
            LOG.info("Device - {} is SI supported, no tunnel found in repo", nd.getIpAddress());
            LOG.info("Discovering dpid[{}] in OF mode", dpid);
            appCtx.post(new InspectMessage(dpid, InspectMessage.INSPECTION_TYPE.OF, null));
        }
    }

    //Q? Should we listen for DPs being added to enabled SI tunnel
    //      They are disabled
    private void siTunnelDisabled(Tunnel tunnel) {
        // Removing a tunnel stops heartbeating for its remote switch exactly as a disconnect does.
        handleDataPathDisconnected(tunnel.remoteIp());
    }

    /**
     * Starts heartbeating for the tunnel's switch only if at least one of its datapaths runs
     * OpenFlow 1.3 and the switch is not already monitored. No dpid is available from a tunnel
     * event, so null is passed.
     */
    private void siTunnelEnabled(Tunnel tunnel) {
        NetworkDevice nd = repo.getNetworkDeviceByIP(tunnel.remoteIp());
        Set<DataPath> dps = nd.getDataPaths();
        boolean isEligibleForHeartBeating = false;
        for (DataPath dp : dps) {
            ProtocolVersion version = getProtocolVersion(dp);
            if (version == ProtocolVersion.V_1_3) {
                isEligibleForHeartBeating = true;
                break;
            }
        }
        if (isEligibleForHeartBeating && !hbDevices.contains(tunnel.remoteIp())) {
            handleDataPathAdded(nd, null);
        }
    }

    /**
     * Forgets the switch entirely without posting Tunnel_Up, so a later add starts again from the
     * down state.
     */
    private void handleDataPathDisconnected(IpAddress ip) {
        hbDevices.remove(ip);
        if (hbPktIpAddMap.containsKey(ip)) {
            hbPktIpAddMap.remove(ip);
        }
        // Locks the synchronized set so that the contains check and the remove act as one step
        // against other users of the set.
        synchronized (tunnelDownSet) {
            if (tunnelDownSet.contains(ip)) {
                tunnelDownSet.remove(ip);
            }
        }
        LOG.info("Heartbeat stopped, switch [{}]", ip);
    }

    /**
     * Listener registered to {@link DeviceManagement} for Model Change events
     */
    private class TunnelModelChangeListener implements ModelChangeListener {
        @Override
        public void onModelChange(ModelChangeEvent e) {
            // Reads the device IP, the protocol version and the dpid before the switch, because
            // every case needs them.
            IpAddress ip = e.getDevice().getIpAddress();
            boolean deviceMonitored = hbDevices.contains(ip);
            ProtocolVersion version = getProtocolVersion(e.getDataPath());
            DataPathId dpid = e.getDataPath().getDpId();
            LOG.info("Received ModelChangeEvent for Device {}, DPID {} and reason {}", ip, dpid, e.getReason());
            switch (e.getReason()) {
                // Three outcomes. An unmonitored 1.3 datapath starts heartbeating. A switch not
                // marked down gets SI inspection for 1.3 or OF inspection for 1.0, and other
                // versions get nothing. A switch marked down gets OF inspection.
                case DATAPATH_ADDED:
                    if (!deviceMonitored && version == ProtocolVersion.V_1_3) {
                        // Coming here means device is not monitored and proto version is 1.3.
                        LOG.info("Device is not monitored and proto version is 1.3");
                        handleDataPathAdded(e.getDevice(), dpid);

                    } else if (!tunnelDownSet.contains(ip)) {
                        // Coming here means, SI is enabled for this device and tunnel is up.
                        if (version == ProtocolVersion.V_1_3) {
                            Tunnel tun = repo.getSItunnelForIP(ip);
                            // Reaching here with 1.3 means the device is monitored, and a
                            // monitored switch had a tunnel when its packet was built.
                            Check.notNull(tun);
                            LOG.info("Tunnel already UP for device[{}] posting Inspect for dpid[{}]", ip, dpid);
                            appCtx.post(new InspectMessage(dpid, InspectMessage.INSPECTION_TYPE.SI, tun));
                        } else if (version == ProtocolVersion.V_1_0) {
                            LOG.info("Device[{}] supports SI but dpid[{}] is configured with V_1_0", ip, dpid);
                            appCtx.post(new InspectMessage(dpid, InspectMessage.INSPECTION_TYPE.OF, null));
                        }
                    } else if (tunnelDownSet.contains(ip)){
                        // SI disabled for this device, discover dpid in OF mode
                        LOG.info("SI for Device[{}] is disabled, discovering dpid[{}] in OF mode", ip, dpid);
                        appCtx.post(new InspectMessage(dpid, InspectMessage.INSPECTION_TYPE.OF, null));
                    }
                    break;
                // A disconnect stops the heartbeat only when no other connected 1.3 datapath of
                // the same switch remains.
                case DATAPATH_DISCONNECTED:
                    if (deviceMonitored) {
                        handleDataPathDisconnected(e);
                    }
                    break;
                case DATAPATH_ENABLED:
                    // Start the heartbeat if the device is not yet monitored
                    // and the enabled DP runs 1.3.
                    if (!deviceMonitored && version == ProtocolVersion.V_1_3) {
                        handleDataPathAdded(e.getDevice(), dpid);
                    }
                    break;
                // Disabling follows the same rule, but counts enabled datapaths instead of
                // connected ones.
                case DATAPATH_DISABLED:
                    if (deviceMonitored) {
                        handleDataPathDisabled(e);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Scans every datapath in the repository for one with the same parent device that is not
     * disabled and runs 1.3. Only when none is found is the heartbeat for the switch IP stopped.
     */
    private void handleDataPathDisabled(ModelChangeEvent e) {
        boolean oneDpIdIsEnabled = false;
        DataPath dp = e.getDataPath();
        NetworkDevice device = repo.getParentDevice(dp.getDpId());
        IpAddress switchIp = device.getIpAddress();
        Set<DataPath> dpSet = repo.getDataPaths();
        for (DataPath dataPath : dpSet) {
            DataPathId dpid = dataPath.getDpId();
            ProtocolVersion version = getProtocolVersion(dataPath);
            if (repo.getParentDevice(dpid).equals(device) && !repo.isDisabled(dpid) &&
                    version == ProtocolVersion.V_1_3) {
                oneDpIdIsEnabled = true;
            }
        }
        if(!oneDpIdIsEnabled){
            handleDataPathDisconnected(switchIp);
        }
    }

    /**
     * Same scan as for a disabled datapath, but it matches the parent device by IP and requires
     * the datapath to be connected.
     */
    private void handleDataPathDisconnected(ModelChangeEvent e) {
        boolean oneDpIdIsConnected = false;
        NetworkDevice device = e.getDevice();
        IpAddress switchIp = device.getIpAddress();
        Set<DataPath> dpSet = repo.getDataPaths();

        for (DataPath dataPath : dpSet) {
            DataPathId dpid = dataPath.getDpId();
            ProtocolVersion version = getProtocolVersion(dataPath);
            IpAddress repoDevIp = repo.getParentDevice(dpid).getIpAddress();
            if (repoDevIp.equals(device.getIpAddress()) && dataPath.isConnected()
                    && version == ProtocolVersion.V_1_3) {
                oneDpIdIsConnected = true;
            }
        }
        if (!oneDpIdIsConnected) {
            handleDataPathDisconnected(switchIp);
        }
    }

    /**
     * Parses the version string stored on the datapath; the callers compare the result by identity
     * with V_1_3 and V_1_0.
     */
    private ProtocolVersion getProtocolVersion(DataPath dp) {
        return ProtocolVersion.fromString(dp.getProtoVersion());
    }

    /**
     * Tunnel State Change Listener registered with {@link DeviceManagement}
     */
    private class TunnelStateChangeListener implements TunnelHealthListener {
        @Override
        public void onTunnelState(TunnelStateChangeEvent evt) {
            // Only SI tunnel removal and creation matter here; every other state is ignored.
            switch (evt.getTunnelState()) {
                case SI_TUNNEL_REMOVED:
                    //Will SI tunnel get removed when device is deleted?
                    siTunnelDisabled(evt.getTunnel());
                    break;
                case SI_TUNNEL_CREATED:
                    //Will SI tunnel get created only for 1.3 switches?
                    siTunnelEnabled(evt.getTunnel());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends heart beat packets at a fixed interval. This is a single
     * thread, which is started by the Tunnel Health Service activation.
     */
    private class HeartbeatSender implements Runnable {

        @Override
        public void run() {
            try {
                // Every stored payload gets its sequence number incremented before encoding, even
                // when sitm is null and nothing is sent. The gap the checker measures therefore
                // still grows.
                if (!hbPktIpAddMap.isEmpty()) {
                    for (UniformPair<GREPacket, HeartBeatPayload> grePkt : hbPktIpAddMap.values()) {
                        GREPacket greHdr = grePkt.getFirst();
                        HeartBeatPayload hb = grePkt.getSecond();
                        hb.incrementSeqNumber();
                        byte[] pktBytes = HeartBeatPayload.encode(greHdr, hb);
                        if (null != sitm) {
                            LOG.debug("HB Tx {}", hb.toString());
                            // The encoded frame already contains the GRE header built for this
                            // switch.
                            sitm.send(pktBytes, 0);
                        }
                    }
                }
            } catch (Exception e) {
                // Catching everything keeps the loop alive, because the reschedule below runs
                // after the catch.
                LOG.error("HeartBeatSender encountered unhandled exception ", e);
            }
            // Schedules the next pass after one interval, so the period is hbInterval plus the
            // time this pass took.
            ses.schedule(this, hbInterval, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Detects tunnel down or tunnel up and if the HB pkt crosses retry threshold then
     * message gets sent by another helper method
     */
    private class TunnelHealthChecker implements Runnable {

        /**
         * Holds the replies taken in one pass and is cleared at the end of that pass.
         */
        Set<HeartBeatPayload> receivedHBPkts = Sets.newHashSet();

        @Override
        public void run() {
            try {
                // Draining only the count seen now leaves payloads that arrive during the drain
                // for the next pass.
                int elementsAvailable = queue.size();
                queue.drainTo(receivedHBPkts, elementsAvailable);
                for (UniformPair<GREPacket, HeartBeatPayload> grePkt : hbPktIpAddMap.values()) {
                    HeartBeatPayload hb = grePkt.getSecond();
                    //On Tunnel Up
                    if (receivedHBPkts.contains(hb)) {
                        // A reply matched by set membership of the stored payload counts as a live
                        // tunnel and may post Tunnel_Up once.
                        hb.copySeqNumToLastReceivedSeqNum();
                        //This call will publish msg to the eventing service if needed.
                        postTunnelUpMessage(hb.getSwitchIp(), null);
                    } else {//On Tunnel Down
                        // Q? dpid should be an attribute of hb.
                        if ((hb.getSequenceNumber() - hb.getLastSentSeqNumber()) >= hbRetry) {
                            //This call will publish msg to the eventing service if needed.
                            postTunnelDownMessage(hb.getSwitchIp(), null);
                        }
                    }
                }
            } catch (Exception e) {
                LOG.error("TunnelHealthChecker encountered unhandled exception", e);
            }
            // Cleared outside the try, so a failed pass does not leave stale matches behind for
            // the next one.
            receivedHBPkts.clear();
            // The checker period is the timeout, which parseProps keeps no larger than the send
            // interval, so at least one check runs per send cycle.
            ses.schedule(this, hbTimeout, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * GRE Packet receiver is called by the {@link TransportService}
     * upon receiving a Heart Beat packet.
     */
    private class HbtPacketReceiver implements HeartBeatListener {

        /**
         * @see HeartBeatListener#handlePacket(com.hp.sdn.app.sentinel.net.GREPacket)
         */
        @Override
        public void handlePacket(GREPacket pkt) {
            Packet payload = pkt.getPayload();
            try {
                // Decoding failures and a full queue both end in the catch below, and the payload
                // is dropped with an error log.
                HeartBeatPayload hb = HeartBeatPayload.decode(payload);
                if (null != hb && isSentinelHB(hb)) {
                    // ArrayBlockingQueue.add throws IllegalStateException when the queue is full
                    // rather than blocking.
                    queue.add(hb);
                }
            } catch (Exception e) {
                LOG.error("Malformed HB pkt, Dropped !!! Exception:[{}] \n Payload: [{}]",
                        Log.stackTraceSnippet(e), payload.toDebugString());
            }
        }

        /**
         * Accepts only payloads whose remote tunnel index equals their own tunnel index.
         */
        private boolean isSentinelHB(HeartBeatPayload hb) {
            return hb.getRemoteTunnelIndex() == hb.getTunnelIndex();
        }
    }

    private class RespTimeOutValidator implements Validator<Integer> {

        private final int heartBeatSendCycle;

        RespTimeOutValidator(int interval) {
            this.heartBeatSendCycle = interval;
        }

        @Override
        public boolean isValid(Integer value) {
            // Accepts any timeout up to and including the interval it was built with.
            return heartBeatSendCycle >= value;
        }
    }

    /**
     * Rejects zero and negative values for the interval, the retry count and the queue length.
     */
    private static final Validator<Integer> positiveValidator = new Validator<Integer>() {
        @Override
        public boolean isValid(Integer value) {
            return value > 0;
        }
    };

    /**
     * Health monitor registered with {@link HealthService}, to check health of various
     * dependency that make this manager work.
     */
    class THBHealthMonitor implements HealthMonitorable {

        @Override
        public String id() {
            return HEALTH_ID;
        }

        @Override
        public Health health() {
            // The health is critical when any of appCtx, ds or ts is unbound, or when ses exists
            // but has been shut down. A null ses, as before activation or after deactivation,
            // reports healthy.
            Health ret = Health.healthy();
            String healthMsg = "Dependencies for Tunnel Heartbeat Manager Component are null";
            String genericMsg = HEALTH_ID + " component is critical";
            if (null == appCtx || null == ds || null == ts) {
                LOG.error(healthMsg + ", changing app health to critical");
                return Health.critical(genericMsg);
            } else if (null != ses && ses.isShutdown()) {
                LOG.error("Tunnel scheduled Thread Pool Executor has prematurely shutdown");
                return Health.critical(genericMsg);
            }
            return ret;
        }
    }

    private void changeAppCtxToNull() {
        this.appCtx = null;
    }

    /**
     * Binds the device management service
     */
    protected void bindDs(DeviceManagement ds) {
        this.ds = ds;
    }

    /**
     * Unbinds the device management service
     */
    protected void unbindDs(DeviceManagement management) {
        // Clears the field only if the departing service is the one currently held, so a
        // replacement bound first is kept.
        if (this.ds == management) {
            this.ds = null;
        }
    }

    /**
     * Binds the transport service
     */
    protected void bindTs(TransportService ts) {
        this.ts = ts;
    }

    /**
     * Unbinds the transport service
     */
    protected void unbindTs(TransportService service) {
        // Same identity check, so a replacement service bound first is not cleared.
        if (this.ts == service) {
            this.ts = null;
        }
    }

    /**
     * Binds the application context
     */
    protected void bindAppCtx(ApplicationContext appCtx) {
        this.appCtx = appCtx;
    }

    /**
     * Unbinds the application context
     */
    protected void unbindAppCtx(ApplicationContext context) {
        // Same identity check for the application context.
        if (this.appCtx == context) {
            this.appCtx = null;
        }
    }

    /**
     * Binds the health service
     */
    protected void bindHealthSvc(HealthService healthSvc) {
        this.healthSvc = healthSvc;
    }

    /**
     * Unbinds the health service
     */
    protected void unbindHealthSvc(HealthService service) {
        // Same identity check for the health service.
        if (this.healthSvc == service) {
            this.healthSvc = null;
        }
    }
}
