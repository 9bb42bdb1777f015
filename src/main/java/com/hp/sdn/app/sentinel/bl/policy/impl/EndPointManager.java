/*
 * Tracks DNS hits per end point, checks them against two threshold policies (unique threats and
 * DNS queries per second), and blocks, quarantines or notifies on a breach through an action
 * manager. Callers hand each hit to update(), which queues it on an actor running on a two-thread
 * scheduled pool; processRequest then runs there, reading thresholds that event handlers swap in
 * atomic references and an exception-host map in the shared cache. When a datapath comes back,
 * disabled end points recorded per datapath in a distributed map are rebuilt into the cache and
 * their drop flows re-pushed for the time left. init() must run before hits arrive so thresholds,
 * exception hosts and handlers are in place, and close() undoes it and stops the pool.
 */
package com.hp.sdn.app.sentinel.bl.policy.impl;

import com.hp.api.NotFoundException;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMutableFlowMod;
import com.hp.sdn.app.sentinel.api.dm.ModelChangeEvent;
import com.hp.sdn.app.sentinel.bl.api.policy.EndPoint;
import com.hp.sdn.app.sentinel.bl.api.policy.EndPointService;
import com.hp.sdn.app.sentinel.bl.api.policy.ExceptionEndPointService;
import com.hp.sdn.app.sentinel.bl.api.policy.HitData;
import com.hp.sdn.app.sentinel.bl.api.policy.ThresholdPolicyType;
import com.hp.sdn.app.sentinel.concurrency.LiteActor;
import com.hp.sdn.app.sentinel.dm.impl.CachedRepository;
import com.hp.sdn.app.sentinel.dm.impl.NPFlowClassRegistrar;
import com.hp.sdn.app.sentinel.dm.impl.OFRuleUtils;
import com.hp.sdn.app.sentinel.lic.LicensingService;
import com.hp.sdn.app.sentinel.messages.ExceptionEntryEvent;
import com.hp.sdn.app.sentinel.messages.ThresholdChangeEvent;
import com.hp.sdn.app.sentinel.model.ActionTaken;
import com.hp.sdn.app.sentinel.model.EndPointAction;
import com.hp.sdn.app.sentinel.model.ThresholdConfig;
import com.hp.sdn.app.sentinel.model.ThresholdType;
import com.hp.sdn.app.sentinel.model.dt.DisabledEndPoints;
import com.hp.sdn.app.sentinel.model.dt.DisabledEndpointInfo;
import com.hp.sdn.app.sentinel.model.dt.EndPointId;
import com.hp.sdn.app.sentinel.msg.MessageHandler;
import com.hp.sdn.app.sentinel.notif.Notification;
import com.hp.sdn.app.sentinel.notif.NotificationService;
import com.hp.sdn.app.sentinel.notif.usertext.UserMessages;
import com.hp.sdn.app.sentinel.policy.PolicyCatalogService;
import com.hp.sdn.app.sentinel.policy.PolicyEntry;
import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.sdn.app.sentinel.resolver.ExceptionEntry;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.utils.Check;
import com.hp.util.NamedThreadFactory;
import com.hp.util.dcord.DistributedMap;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements EndPointService over an EndPointCache it shares with EndPointActionManager, so blocks
 * applied there and restores done here see the same nodes.
 */
public class EndPointManager implements EndPointService {
    private static final Logger LOG = LoggerFactory.getLogger(EndPointManager.class.getName());
    private static final String E_NULL_SVC = "Null dependent services found";
    private final ControllerService cs;
    private final ApplicationContext appCtx;
    private final NotificationService notifSvc;
    private final LicensingService licSvc;
    private final PolicyCatalogService polCatSvc;
    private final ThresholdPolicyContributor tpContrib;
    private static final String TP_NAME = "sen-ep";
    private static final int POOL_SIZE = 2;
    /**
     * Two named threads shared by the hit actor and the action manager; close() shuts the pool
     * down, after which neither can run work.
     */
    private final ScheduledExecutorService ses = Executors.newScheduledThreadPool(POOL_SIZE,
                                                                                  NamedThreadFactory.namedThreads(TP_NAME));
    /**
     * Seconds close() waits for pool threads to finish after shutdownNow.
     */
    private final int AWAIT_TIME_SEC = 5;
    /**
     * update() passes hits to this actor, and its receive() calls processRequest on the pool
     * threads rather than on the caller's thread.
     */
    private final EndPointProcessor hitProcessor = new EndPointProcessor(ses);
    private final ExceptionEndPointService eem;
    private final EndPointActionManager endActMgr;
    /**
     * Per datapath, the end points disabled on it; read to list disabled end points and to restore
     * them when the datapath is enabled again.
     */
    private final DistributedMap<DataPathId, DisabledEndPoints> epDistMap;
    /**
     * Set from CachedRepository.getInstance() in the constructor; pushFlow asks it whether a
     * datapath is an LC device.
     */
    CachedRepository repo;

    private final ExceptionHostHandler ehh = new ExceptionHostHandler();
    private final ThresholdChangeHandler tch = new ThresholdChangeHandler();

    /**
     * Holds the end nodes, the exception-host map, the disabled-end-point map and the resume map
     * used across this class.
     */
    private final EndPointCache epCache = new EndPointCache();
    /**
     * Written by init() and the threshold handler and read by the actor threads, hence the atomic
     * reference; null when the loaded map has no DNS_PER_SECOND entry.
     */
    private final AtomicReference<ThresholdConfig> dnsPerSecCfg = new AtomicReference<>();
    /**
     * Same as above for UNIQUE_THREATS; a null value turns that check off in processRequest.
     */
    private final AtomicReference<ThresholdConfig> uniqueHitsCfg = new AtomicReference<>();
    ModelChangeHandler mch = new ModelChangeHandler();

    public EndPointManager(ControllerService cs,
                           ApplicationContext appCtx,
                           NotificationService notifSvc,
                           LicensingService licSvc,
                           PolicyCatalogService polCatSvc,
                           ThresholdPolicyContributor tpContrib,
                           ExceptionEndPointService eepSvc,
                           DistributedMap<DataPathId, DisabledEndPoints> epDistMap) {

        Check.noNullElements(new Object[] {cs, appCtx, notifSvc, polCatSvc, tpContrib}, E_NULL_SVC);
        this.repo = CachedRepository.getInstance();
        this.cs = cs;
        this.appCtx = appCtx;
        this.notifSvc = notifSvc;
        this.licSvc = licSvc;
        this.polCatSvc = polCatSvc;
        this.tpContrib = tpContrib;
        this.eem = eepSvc;
        this.epDistMap = epDistMap;
        // The action manager is given the same cache, pool and distributed map, so flows it pushes
        // and releases stay in step with the state kept here.
        endActMgr = new EndPointActionManager(cs, notifSvc, epCache, ses, epDistMap, appCtx);
    }

    /**
     * Thresholds load before their change handler is registered, and the exception map is seeded
     * from the service before its event handler is added, so later events land on top of a filled
     * map.
     */
    void init() {
        loadThresholds(tpContrib);
        appCtx.addHandler(ThresholdChangeEvent.class, tch);
        // Values are always TRUE; the map is used as a set of exempt IPs.
        final List<ExceptionEntry> exceptionList = eem.getEntryList();
        final Map<IpAddress, Boolean> epSet = epCache.getExceptionHosts();
        for (ExceptionEntry e : exceptionList) {
            epSet.put(e.ip, Boolean.TRUE);
        }
        appCtx.addHandler(ExceptionEntryEvent.class, ehh);
        polCatSvc.addContributor(tpContrib);
        appCtx.addHandler(ModelChangeEvent.class, mch);
        LOG.info("Registered Threshold contributor");
    }

    void close() {
        // What init() registered goes first, so no event reaches the closed manager.
        appCtx.removeHandler(ThresholdChangeEvent.class, tch);
        appCtx.removeHandler(ExceptionEntryEvent.class, ehh);
        polCatSvc.removeContributor(tpContrib);
        appCtx.removeHandler(ModelChangeEvent.class, mch);
        // Releases every disabled end point before the action manager closes and before the pool
        // it uses is stopped.
        endActMgr.releaseAll();
        endActMgr.close();
        // Interrupts running tasks; tasks still queued on the pool don't run, so hits not yet
        // processed are dropped.
        ses.shutdownNow();
        try {
            // Waits at most AWAIT_TIME_SEC seconds; an interrupt here is ignored and close()
            // returns normally.
            ses.awaitTermination(AWAIT_TIME_SEC, TimeUnit.SECONDS);
        } catch (final InterruptedException ie) {
            //ok
        }
    }

    @Override
    public EndPoint getEndPoint(MacAddress mac, IpAddress ip) {
        // Returns the cached node for this MAC and IP, creating one if absent.
        return epCache.getOrCreateEndNode(mac, ip);
    }

    @Override
    public void update(HitData data) {
        // Returns at once; thresholds are checked later on a pool thread.
        hitProcessor.tell(data);
    }

    public ExceptionEndPointService getExceptionEntryManager() {
        return this.eem;
    }

    public void enableEndPoint(IpAddress ipAddr, MacAddress macAddr) {
        // Builds the id MAC first, then IP, the order EndPointId takes.
        endActMgr.releaseLocalEndPoint(new EndPointId(macAddr, ipAddr));
    }

    public void enableBlockedEndpoints() {
        endActMgr.releaseAll();
    }

    /**
     * Collects through a HashSet so entries that compare equal under several datapaths appear once
     * in the result.
     */
    @Override public List<DisabledEndpointInfo> getDisabledEndpoints() {
        Set<DisabledEndpointInfo> disEpList = new HashSet<>();
        for (Map.Entry<DataPathId, DisabledEndPoints> entry : epDistMap.entrySet()) {
            LOG.debug("DPID:{}", entry.getKey().toString());
            LOG.debug("MAP: {}", entry.getValue().toString());
            disEpList.addAll(entry.getValue().getDisabledEps());
        }
        return new ArrayList(disEpList);
    }

    /**
     * Types missing from the loaded map leave the matching reference null, which processRequest
     * treats as a disabled check.
     */
    private void loadThresholds(ThresholdPolicyContributor tpc) {
        Check.notNull(tpc);
        final Iterable<PolicyEntry<ThresholdPolicyType>> entries = tpc.loadAll();
        final EnumMap<ThresholdType, ThresholdConfig> cfgMap = tpc.loadConfig(entries);
        LOG.debug("Received threshold configuration map {}", cfgMap);
        final ThresholdConfig dps = cfgMap.get(ThresholdType.DNS_PER_SECOND);
        final ThresholdConfig uts = cfgMap.get(ThresholdType.UNIQUE_THREATS);
        dnsPerSecCfg.set(dps);
        uniqueHitsCfg.set(uts);
    }

    /**
     * Runs on the actor: registers the end point for licensing, then, unless its IP is exempt,
     * records the hit and applies each enabled threshold.
     */
    void processRequest(HitData dnsHit) {
        final EndPointId id = dnsHit.epid;
        final Map<IpAddress, Boolean> exceptionMap = epCache.getExceptionHosts();
        // Looked up without creating; the cast relies on the cache holding EndNode instances.
        final EndNode ep = (EndNode) epCache.getEndNode(id);
        final ThresholdConfig ucfg = uniqueHitsCfg.get();
        final ThresholdConfig dcfg = dnsPerSecCfg.get();
        // Only warns; the checks below skip whichever config is null.
        if ((null == ucfg) || (null == dcfg)) {
            LOG.warn("Null UniqueHit config or DnsPerSec config");
        }
        // Licensing counts every hit, exempt hosts included.
        licSvc.registerEndPoint(dnsHit.epid);
        // Exemption is by IP alone, so any MAC using an exempt IP records no hits and triggers no
        // threshold.
        if (!exceptionMap.containsKey(dnsHit.epid.ip)) {
            ep.registerHit(dnsHit.time);
            // Custom graylist hits still count toward the DNS rate but not as malicious hits.
            if (null != dnsHit.hitEntry && dnsHit.hitEntry.getDictionaryType() != Entry.DictionaryType.CUSTOM_GRAYLIST) {
                ep.registerMalHit(dnsHit.hitEntry);
                final Entry.Action act = dnsHit.hitEntry().getAction();
                // A per-hit notification for the matched entry, sent whether or not any threshold
                // is crossed.
                if (act == Entry.Action.NOTIFY || act == Entry.Action.DROP_NOTIFY) {
                    processActionNotify(dnsHit.hitEntry(), ep);
                }
            }

            // Strictly greater: with a value of 5 the action first fires on the sixth unique
            // threat.
            if (ucfg != null && ucfg.isEnabled()){
                int threshold = ucfg.value();
                final int uniqueHits = ep.getUniqueHits();
                if (uniqueHits > threshold) {
                    processAction(ep, ucfg, dnsHit);
                }
            }

            // The rate is taken at the hit's own time, and the same strict comparison applies.
            if (dcfg != null && dcfg.isEnabled()){
                int threshold = dcfg.value();
                final int dnsRate = ep.getDnsRate(dnsHit.time);
                if (dnsRate > threshold) {
                    processAction(ep, dcfg, dnsHit);
                }
            }
        }
    }

    private void processActionNotify(Entry entry, EndPoint endPoint) {
        Notification no = Notifications.forMalHit(entry, endPoint.id());
        notifSvc.sendThrottled(no);
        notifSvc.log(UserMessages.SENTINEL_LOG_MSGS.SLM_DNS_QUERY_NOTIFICATION, CefExtensionFactory.cefFor(endPoint.id()),entry.getCefExtensions());
    }

    /**
     * Applies the configured action for one threshold breach; the action manager is called only
     * while time remains on the node's block or quarantine.
     */
    private void processAction(final EndNode node, ThresholdConfig cfg, HitData dnsHit) {
        EndPointAction action = cfg.getAction();
        Entry e = dnsHit.hitEntry();

        switch (action) {
            case BLOCK_NOTIFY:
            case BLOCK: {
                // Only the first breach logs and starts the block; later breaches reuse the
                // running block and re-send it for the time left.
                if (!node.isBlocked()) {
                    logBreach(node, cfg);
                    node.block(cfg.expiration(), dnsHit.time);
                }

                final ThresholdData blockData = node.getBlockThresholdData();
                // Time left measured from the hit's time; at zero or below nothing is pushed and
                // no notification goes out.
                final int timeRemaining = blockData.getReleaseTimeout(dnsHit.time);
                if (timeRemaining > 0) {
                    endActMgr.block(dnsHit.dpid, node, timeRemaining, dnsHit.time);
                    // Sent on every hit still over threshold during the block; sendThrottled
                    // limits how often it reaches users.
                    if (action == EndPointAction.BLOCK_NOTIFY) {
                        thresholdNotification(cfg, ActionTaken.BLOCKED, node);
                    }
                }
                break;
            }
            case QUARANTINE_NOTIFY:
            case QUARANTINE: {
                // Same pattern as blocking: the first breach logs and starts quarantine, and later
                // ones re-apply it for the remaining time.
                if (!node.isQuarantined()) {
                    logBreach(node, cfg);
                    node.quarantine(cfg.expiration(), dnsHit.time);
                }

                final ThresholdData qd = node.getQuarantineThresholdData();
                final int remainTime = qd.getReleaseTimeout(dnsHit.time);
                if (remainTime > 0) {
                    endActMgr.quarantine(dnsHit.dpid,
                                         node, remainTime, dnsHit.time);
                    if (action == EndPointAction.QUARANTINE_NOTIFY) {
                        thresholdNotification(cfg, ActionTaken.QUARANTINED, node);
                    }
                }
                break;
            }
            // Changes no node state, so a notification is attempted on each hit over the
            // threshold, with no action taken recorded.
            case NOTIFY: {
                thresholdNotification(cfg, null, node);
                break;
            }
            // Any other action does nothing.
            default: {
                break;
            }
        }
    }

    /**
     * Writes a CEF-formatted user log entry and an info log line naming the end point, threshold
     * type and action.
     */
    private void logBreach(EndPoint ep, ThresholdConfig cfg) {
        notifSvc.log(UserMessages.SENTINEL_LOG_MSGS.SLM_THRESHOLD_EXCEEDED,
                     CefExtensionFactory.cefFor(cfg, ep.id()));
        LOG.info("Notification: End point MAC {} IP {} has reached threshold [{}]. Action: {}.",
                 ep.id().mac(), ep.id().ip(), cfg.type(), cfg.getAction());
    }

    /**
     * act is null for notify-only breaches.
     */
    private void thresholdNotification(ThresholdConfig cfg, ActionTaken act, EndPoint endPoint) {
        Notification no = Notifications.forBreach(cfg.type(), act, endPoint.id());
        notifSvc.sendThrottled(no);
    }

    private class EndPointProcessor extends LiteActor<HitData> {
        public EndPointProcessor(final ExecutorService executor) {
            super(executor);
        }

        @Override
        protected void receive(HitData msg) {
            processRequest(msg);
        }
    }

    /**
     * Replaces both thresholds from the event; a type missing from the payload becomes null and
     * turns that check off. The two sets are separate, so a hit processed between them can see one
     * new and one old config.
     */
    private class ThresholdChangeHandler implements MessageHandler<ThresholdChangeEvent> {
        @Override
        public void handle(ThresholdChangeEvent event) {
            LOG.info("Threshold configuration changed updating new thresholds");
            final Map<ThresholdType, ThresholdConfig> cfgMap = event.payload();
            dnsPerSecCfg.set(cfgMap.get(ThresholdType.DNS_PER_SECOND));
            uniqueHitsCfg.set(cfgMap.get(ThresholdType.UNIQUE_THREATS));
        }
    }

    /**
     * Keeps the exception-host map in step with exception entry events, then asks the exception
     * service to refresh its cache.
     */
    private class ExceptionHostHandler implements MessageHandler<ExceptionEntryEvent> {
        @Override
        public void handle(ExceptionEntryEvent event) {
            final Map<IpAddress, Boolean> exceptionHosts = epCache.getExceptionHosts();
            switch (event.type()) {
                case ADDED: {
                    exceptionHosts.put(event.payload().ip, Boolean.TRUE);
                    break;
                }
                case DELETED: {
                    exceptionHosts.remove(event.payload().ip);
                    break;
                }
                case MODIFIED: {
                    // The old IP is removed first so a changed IP leaves no stale exemption; if
                    // the IP is unchanged, the put restores it.
                    exceptionHosts.remove(event.getOriginal().ip);
                    exceptionHosts.put(event.payload().ip, Boolean.TRUE);
                    break;
                }
                default:{
                    // An unknown type throws on the handler thread and skips the cache refresh
                    // below.
                    throw new AssertionError("Invalid case");
                }
            }
            eem.refreshCache();
        }
    }

    /**
     * Rebuilds or clears local state for end points recorded as disabled on a datapath when its
     * state changes.
     */
    public class ModelChangeHandler implements MessageHandler<ModelChangeEvent> {
        @Override
        public void handle(ModelChangeEvent e) {
            final ModelChangeEvent.Reason reason = e.getReason();
            final DataPathId dpId = e.getDataPath().getDpId();
            DisabledEndPoints disEps = epDistMap.get(dpId);
            // Datapaths with nothing recorded in the distributed map are ignored.
            if (null == disEps) {
                return;
            }
            Set<DisabledEndpointInfo> disEPInfoList = disEps.getDisabledEps();
            switch (reason) {
                case DATAPATH_INSPECTING:
                case DATAPATH_ENABLED:
                    // One timestamp serves every entry, so all remaining times are measured
                    // against the same moment.
                    long currentSysTime = System.currentTimeMillis();
                    LOG.debug("DisabledEndPointInfo List: {}", disEPInfoList);
                    for (DisabledEndpointInfo disEpInfo : disEPInfoList) {
                        EndPointId epId = new EndPointId(disEpInfo.getMac(), disEpInfo.getIp());
                        long disabledTime = disEpInfo.getDisabledTime();
                        int releaseTimeout = disEpInfo.getReleaseTimeout();
                        // Seconds still left; e.g. 600 s recorded and 240,500 ms elapsed gives 240
                        // s used and 360 left. Expired entries give zero or less, and pushFlow
                        // then sends nothing.
                        int newReleaseTimeout = releaseTimeout - (int) ((currentSysTime - disabledTime) / 1000);
                        IpAddress ip = disEpInfo.getIp();
                        // The node is created or fetched with the original disable time, not the
                        // current one.
                        EndNode en = epCache.getOrCreateEndNode(disEpInfo.getMac(), disEpInfo.getIp(), disabledTime);
                        // Records on the node that this datapath disabled it, and with which
                        // action.
                        en.addDpid(dpId, disEpInfo.getAction());
                        // EndNode takes minutes; the recorded seconds are rounded up to them.
                        int releaseMin = (releaseTimeout + 59) / 60;
                        // Node state is set from the original disable time, so its release
                        // deadline matches the recorded one instead of restarting now.
                        switch (disEpInfo.getAction()) {
                            case BLOCKED:
                                en.block(releaseMin, disabledTime);
                                pushFlow(dpId, OFRuleUtils.FLOW_PRIORITES.BLOCK_PRIO, ip, newReleaseTimeout);
                                break;
                            // Both states are set, and the flow uses the quarantine priority.
                            case QUARANTINED_AND_BLOCKED:
                                en.quarantine(releaseMin, disabledTime);
                                en.block(releaseMin, disabledTime);
                                pushFlow(dpId, OFRuleUtils.FLOW_PRIORITES.QUAR_BLOCK_PRIO, ip, newReleaseTimeout);
                                break;
                            case QUARANTINED:
                                en.quarantine(releaseMin, disabledTime);
                                pushFlow(dpId, OFRuleUtils.FLOW_PRIORITES.QUAR_BLOCK_PRIO, ip, newReleaseTimeout);
                                break;
                            default:
                                break;
                        }
                        // Resume time is the original disable time plus the recorded timeout in
                        // ms, e.g. 600 s gives disabledTime + 600,000, even if that moment is
                        // already past.
                        epCache.addToResumeMap(en, (disabledTime + releaseTimeout * 1000L));
                        // Runs even when pushFlow sent no flow or failed, so the node is still
                        // tracked as disabled.
                        epCache.getDisabledEndPointMap().put(epId, en);
                    }
                    break;
                // Clears local block and quarantine state for every recorded end point; the
                // distributed map is left as is, so a later enable can restore them.
                case DATAPATH_DISCONNECTED:
                    Map<EndPointId, EndNode> disEpMap = epCache.getDisabledEndPointMap();
                    for (DisabledEndpointInfo disEpInfo : disEPInfoList) {
                        EndPointId epId = EndPointId.valueOf(disEpInfo.getMac(), disEpInfo.getIp());
                        // Fetched without creating; the cast relies on the cache holding EndNode
                        // instances.
                        EndNode node = (EndNode) epCache.getEndNode(epId);
                        // Both states are cleared whatever action was recorded.
                        node.unBlock();
                        node.ejectFromQuarantine();
                        node.removeDpid(dpId);
                        disEpMap.remove(epId);
                        epCache.removeFromResumeMap(epId);
                    }
                    break;
                    default:
                        break;
            }
        }

        /**
         * Installs the flow that drops traffic from the IP, for the timeout left. On LC devices a
         * second flow matching the IP as destination is added at the same priority.
         */
        private void pushFlow(DataPathId dpId, OFRuleUtils.FLOW_PRIORITES prio, IpAddress ip, int timeout) {
            // As on the live path, a block whose time ran out while the datapath was away gets no
            // flow: a zero timeout would never expire. The evictor releases it.
            if (timeout <= 0) {
                return;
            }
            try {
                LOG.info("Pushing flow with timeout: {} :: blocking IP: {} on DPID: {}", timeout, ip, dpId);
                // The datapath's negotiated protocol version picks the flow-mod format; an unknown
                // datapath ends up in the catch below.
                ProtocolVersion pv = cs.getDataPathInfo(dpId).negotiated();
                // Source-IP match with no destination; the destination-match flow for LC devices
                // reuses the same version, priority and timeout.
                OfmMutableFlowMod blockSrcFmod = OFRuleUtils.createBlockClientFlowMod(
                                                        pv, ip, null, prio, timeout);
                // The flow class follows the priority: block priority uses the block-endpoint
                // class, quarantine priority the quarantined-endpoint class.
                if (prio.equals(OFRuleUtils.FLOW_PRIORITES.BLOCK_PRIO)) {
                    cs.sendFlowMod((OfmFlowMod) blockSrcFmod.toImmutable(), dpId,
                                   NPFlowClassRegistrar.blockEndpointClass);
                    // LC devices are identified by the datapath's MAC address.
                    if (repo.isLcDevice(dpId.getMacAddress())) {
                        OfmMutableFlowMod blockDstFmod = OFRuleUtils.createBlockClientFlowMod(
                                                                pv, null, ip, prio, timeout);
                        cs.sendFlowMod((OfmFlowMod) blockDstFmod.toImmutable(), dpId,
                                       NPFlowClassRegistrar.blockEndpointClass);
                    }
                } else if (prio.equals(OFRuleUtils.FLOW_PRIORITES.QUAR_BLOCK_PRIO)){
                    cs.sendFlowMod((OfmFlowMod) blockSrcFmod.toImmutable(), dpId,
                            NPFlowClassRegistrar.blockQuarantinedEndpointClass);
                    if (repo.isLcDevice(dpId.getMacAddress())) {
                        OfmMutableFlowMod blockDstFmod = OFRuleUtils.createBlockClientFlowMod(
                                pv, null, ip, prio, timeout);
                        cs.sendFlowMod((OfmFlowMod) blockDstFmod.toImmutable(), dpId,
                                NPFlowClassRegistrar.blockQuarantinedEndpointClass);
                    }
                }
            } catch (NotFoundException | NullPointerException | OpenflowException
                                                    | IllegalArgumentException e) {
                // Failures are logged and swallowed, so one bad datapath doesn't stop the restore
                // loop.
                LOG.error("Failed to push flow on DPID: {}, IP: {}, exception: {}", dpId, ip, e);
            }
        }
    }
}
