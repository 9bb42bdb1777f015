/*
 * Pushes and removes OpenFlow drop rules for an endpoint's IP on a switch, with two separate
 * actions, block and quarantine, each using its own priority and flow class. block and quarantine
 * send a rule that matches the IP as source. On switches the repository marks as LC devices they
 * also send a rule that matches it as destination. They then record the endpoint in the cache's
 * disabled map, on the node, in the distributed per-switch map and in the cache's resume map with
 * an expiry time. A task scheduled every second takes expired endpoints from the cache, deletes
 * their records from the distributed map and calls releaseLocalEndPoint, which calls unBlock or
 * liberate for each switch on the node. unBlock and liberate are synchronized on this instance;
 * block and quarantine are not.
 */
package com.hp.sdn.app.sentinel.bl.policy.impl;

import com.hp.api.NotFoundException;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMutableFlowMod;
import com.hp.sdn.Severity;
import com.hp.sdn.app.sentinel.bl.api.policy.EndPoint;
import com.hp.sdn.app.sentinel.bl.api.policy.EndPointActionService;
import com.hp.sdn.app.sentinel.dm.impl.CachedRepository;
import com.hp.sdn.app.sentinel.dm.impl.NPFlowClassRegistrar;
import com.hp.sdn.app.sentinel.dm.impl.OFRuleUtils;
import com.hp.sdn.app.sentinel.model.ActionTaken;
import com.hp.sdn.app.sentinel.model.dt.DisabledEndPoints;
import com.hp.sdn.app.sentinel.model.dt.DisabledEndpointInfo;
import com.hp.sdn.app.sentinel.model.dt.EndPointId;
import com.hp.sdn.app.sentinel.notif.NotificationService;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.util.dcord.DistributedMap;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to send the quarantine and block flows onto the switches.
 * The class is also used to remove the quarantine and block flows.
 */
public class EndPointActionManager implements EndPointActionService {


    private static final Logger logger = LoggerFactory.getLogger(EndPointActionManager.class.getName());

    private final ControllerService cs;
    private final NotificationService ns;
    private final EndPointCache ec;
    private final ScheduledExecutorService ses;
    /**
     * Interval in milliseconds between runs of the evictor task, which runs at a fixed rate.
     */
    private final int PRUNE_PERIOD_MILLIS=1000;
    /**
     * Handle of the scheduled evictor, kept so close can cancel it.
     */
    private final ScheduledFuture<?> prunerFuture;
    private final EndPointEvictorTask evt;

    /**
     * Holds one DisabledEndPoints record list per switch. Every change made here is written back
     * with put after the list is modified.
     */
    private DistributedMap<DataPathId, DisabledEndPoints> epDistMap;
    private final ApplicationContext appCtx;
    /**
     * Used in this class only to ask whether a switch, identified by its MAC, is an LC device.
     */
    CachedRepository repo = CachedRepository.getInstance();

    public EndPointActionManager(
            final ControllerService cs,
            final NotificationService ns,
            final EndPointCache ec,
            final ScheduledExecutorService ses,
            final DistributedMap<DataPathId, DisabledEndPoints> epDistMap,
            final ApplicationContext haSvc){

        this.cs = cs;
        this.ns = ns;
        this.ec = ec;
        this.ses=ses;
        appCtx=haSvc;
        this.epDistMap=epDistMap;
        evt=new EndPointEvictorTask(ec, this);
        // Scheduled last, after ec and epDistMap are set, because the first run has zero delay and
        // may start on another thread at once.
        prunerFuture=this.ses.scheduleAtFixedRate(evt, 0, PRUNE_PERIOD_MILLIS, TimeUnit.MILLISECONDS);

    }

    @Override
    public void close() {
        // Passing true interrupts a prune that is in progress. Flow entries already installed on
        // switches are not deleted here and stay until their own timeout.
        prunerFuture.cancel(true);
    }

    /* Send the flow-entries to block the end point on this dpid.
     */
    @Override
    public void block(final DataPathId dpid, final EndPoint en, final int timeout, long ts) {

        final EndNode node = (EndNode)en;
        // When the node reports the block rule as already sent for this switch, nothing is resent
        // or recorded, so the expiry in the resume map is not pushed back.
        if (node.isBlockRuleSent(dpid)) {
            if (logger.isDebugEnabled())
                logger.info("Block rule already sent for Endpoint {} on dpid {}", node, dpid);
            return;
        }
        try {
            // A null version means the controller has no usable info for the switch. The method
            // alerts and returns before any rule is sent or state is changed.
            final ProtocolVersion pv = getProtoVersion(dpid);
            if (null == pv){
                publishAlert("Failed finding info for dpid: ["+dpid+"] while processing action block for IP: ["+ en.id().ip +"]", Severity.WARNING);
                logger.error("Failed finding DatapathInfo for dpid {} while processing action block", dpid);
                return;
            }

            // blocks the traffic from the source IP
            final OfmMutableFlowMod blockSrcFmod = OFRuleUtils.createBlockClientFlowMod(
                    pv,
                    en.id().ip(),
                    null,
                    OFRuleUtils.FLOW_PRIORITES.BLOCK_PRIO,
                    timeout);
            if (logger.isDebugEnabled())
                logger.debug("Sending block source rule: {}", blockSrcFmod.toDebugString());
            // If sendFlowMod throws OpenflowException, control jumps to the catch and none of the
            // bookkeeping below runs, so the endpoint is not recorded as blocked.
            cs.sendFlowMod((OfmFlowMod) blockSrcFmod.toImmutable(), dpid, NPFlowClassRegistrar.blockEndpointClass);

            // on LC devices the traffic towards the endpoint IP is blocked as well
            boolean lcDevice = repo.isLcDevice(dpid.getMacAddress());

            // The LC check is made against the switch's MAC. Only then is a second rule sent that
            // drops traffic addressed to the endpoint.
            if (lcDevice) {
                final OfmMutableFlowMod blockDstFmod = OFRuleUtils.createBlockClientFlowMod(
                        pv,
                        null,
                        en.id().ip(),
                        OFRuleUtils.FLOW_PRIORITES.BLOCK_PRIO,
                        timeout);
                if (logger.isDebugEnabled())
                    logger.debug("Sending block destination rule: {}", blockDstFmod.toDebugString());
                cs.sendFlowMod((OfmFlowMod) blockDstFmod.toImmutable(), dpid, NPFlowClassRegistrar.blockEndpointClass);
            } 
            logger.info("EndPoint IP:{} is blocked on DPID:{} for {}seconds", en.id().ip(), dpid, timeout);
            // Bookkeeping happens only after every flow mod has been sent without error.
            ec.getDisabledEndPointMap().put(node.id(), node);
            node.addDpid(dpid,ActionTaken.BLOCKED);
            DisabledEndPoints disEps = epDistMap.get(dpid);
            // The first endpoint disabled on a switch starts a new list for it.
            if (disEps==null){
                disEps=new DisabledEndPoints();
            }
            disEps.add(new DisabledEndpointInfo(node.id().ip, node.id().mac, ActionTaken.BLOCKED, node.getBlockTimestamp(), timeout));
            epDistMap.put(dpid, disEps);
            // Expiry is ts plus timeout seconds in milliseconds; for example, ts 1,000,000 with
            // timeout 30 gives 1,030,000. The 1000L keeps the product in long arithmetic. The
            // resume map is keyed by endpoint, so a later action on another switch replaces this
            // time.
            ec.addToResumeMap(node, ts+timeout*1000L);
        } catch (final OpenflowException ex) {
            publishAlert("Failed to Block Endpoint IP: "+ en.id().ip +" on DPID: "+ dpid, Severity.WARNING);
            logger.error("Failed to Block Endpoint ip: {}  dpid {}: {}", en.id().ip, dpid, ex.getMessage());
        }
    }

    /* Send the flow-entries to quarantine the end point on this dpid.
     */
    @Override
    public void quarantine(final DataPathId dpid, final EndPoint ep, final int timeout, long ts) {
        final EndNode node = (EndNode)ep;
        // Same guard as in block, checked against the quarantine flag for this switch.
        if (node.isQuarantineRuleSent(dpid)) {
            if (logger.isDebugEnabled())
                logger.debug("Quarantine rule sent for Endpoint {} on dpid {}", node, dpid);
            return;
        }
        try {
            final ProtocolVersion pv = getProtoVersion(dpid);
            if (pv == null){
                publishAlert("Error finding info for dpid: ["+dpid+"] while processing action quarantine for IP: ["+ ep.id().ip +"]", Severity.WARNING);
                logger.error("Error finding DatapathInfo for dpid {} while processing action quarantine", dpid);
                return;
            }

            // QUAR_BLOCK_PRIO and the quarantined class keep these entries apart from block
            // entries. liberate deletes by this priority and leaves any block rule in place.
            final OfmMutableFlowMod blockSrcFmod = OFRuleUtils.createBlockClientFlowMod(
                    pv,
                    ep.id().ip(),
                    null,
                    OFRuleUtils.FLOW_PRIORITES.QUAR_BLOCK_PRIO,
                    timeout);
            if (logger.isDebugEnabled())
                logger.debug("Sending quarantine source rule: {}", blockSrcFmod.toDebugString());
            cs.sendFlowMod((OfmFlowMod) blockSrcFmod.toImmutable(), dpid, NPFlowClassRegistrar.blockQuarantinedEndpointClass);

            // check for communication with LC devices
            boolean lcDevice = repo.isLcDevice(dpid.getMacAddress());
            if (lcDevice) {
                final OfmMutableFlowMod blockDstFmod = OFRuleUtils.createBlockClientFlowMod(
                        pv,
                        null,
                        ep.id().ip(),
                        OFRuleUtils.FLOW_PRIORITES.QUAR_BLOCK_PRIO,
                        timeout);
                if (logger.isDebugEnabled())
                    logger.debug("Sending quarantine destination rule: {}", blockDstFmod.toDebugString());
                cs.sendFlowMod((OfmFlowMod) blockDstFmod.toImmutable(), dpid, NPFlowClassRegistrar.blockQuarantinedEndpointClass);
            }

            logger.info("EndPoint IP:{} is quarantined on DPID:{} for {}ms", ep.id().ip(), dpid, timeout);
            ec.getDisabledEndPointMap().put(node.id(), node);
            node.addDpid(dpid,ActionTaken.QUARANTINED);
            DisabledEndPoints disEps = epDistMap.get(dpid);
            if (disEps==null){
                disEps=new DisabledEndPoints();
            }
            disEps.add(new DisabledEndpointInfo(node.id().ip, node.id().mac, ActionTaken.QUARANTINED, node.getQuarantineTimestamp(), timeout));
            epDistMap.put(dpid, disEps);
            // Expiry is computed the same way as in block: ts plus timeout times 1000. The evictor
            // releases the endpoint once this time has passed.
            ec.addToResumeMap(node, ts+timeout*1000L);
        } catch (final OpenflowException ex) {
            publishAlert("Failed to quarantine Endpoint IP: "+ ep.id().ip +" on DPID: "+ dpid, Severity.WARNING);
            logger.error("Failed to quarantine Endpoint ip: {}  dpid {}: {}", ep.id().ip, dpid, ex.getMessage());
        }
    }

    /**
     * Removes the block rules of the endpoint on this dpid
     */
    @Override
    public synchronized void unBlock(final DataPathId dpid, final EndPoint ep) {
        // No check that a block rule was ever sent; the delete is issued regardless.
        final EndNode node = (EndNode)ep;

        try {
            final ProtocolVersion pv = getProtoVersion(dpid);
            if (pv == null){
                publishAlert("Unable to find DatapathId: [" + dpid + "] while trying to unblock endpoint: ["+ ep.id().ip +"]", Severity.WARNING);
                logger.error("Unable to find DatapathId {} while trying to unblock endpoint {}", dpid, ep);
                return;
            }
            // The delete matches the same fields and BLOCK_PRIO that block used, so it targets the
            // entries block installed.
            final OfmMutableFlowMod blockSrcFmod = OFRuleUtils.createDeleteBlockClientFlowMod(
                    pv,
                    ep.id().ip(),
                    null,
                    OFRuleUtils.FLOW_PRIORITES.BLOCK_PRIO);
            cs.sendFlowMod((OfmFlowMod) blockSrcFmod.toImmutable(), dpid, NPFlowClassRegistrar.blockEndpointClass);
            // LC status is looked up again now rather than remembered from when the block was
            // sent.
            if (repo.isLcDevice(dpid.getMacAddress())) {
                OfmMutableFlowMod blockDstFmod = OFRuleUtils.createDeleteBlockClientFlowMod(
                        pv,
                        null,
                        ep.id().ip(),
                        OFRuleUtils.FLOW_PRIORITES.BLOCK_PRIO);
                cs.sendFlowMod((OfmFlowMod) blockDstFmod.toImmutable(), dpid, NPFlowClassRegistrar.blockEndpointClass);
            } 
            // This removes the endpoint from the disabled map for all switches, even though only
            // this switch's rules were deleted. The distributed map is not changed here; the
            // evictor clears it before calling releaseLocalEndPoint.
            ec.getDisabledEndPointMap().remove(ep.id());
            node.unBlock();
            node.removeDpid(dpid);
            // Dropping the expiry means the evictor will not release this endpoint a second time.
            ec.removeFromResumeMap(ep.id());
            logger.info("EndPoint IP:{} unblocked on DPID:{}", ep.id().ip(), dpid);
        } catch (final OpenflowException ex) {
            publishAlert("Failed to un block Endpoint IP: "+ ep.id().ip +" on DPID: "+ dpid, Severity.WARNING);
            logger.error("Failed to un block endpoint IP: {} ", ep.id().ip, ex.getMessage());
        }
    }



    /**
     * Mirror of unBlock for quarantine rules: it deletes entries at QUAR_BLOCK_PRIO in the
     * quarantined class, then clears the node's quarantine state and its entry for this switch.
     */
    @Override
    public synchronized void liberate(final DataPathId dpid, final EndPoint ep) {
        final EndNode node = (EndNode)ep;
        try {
            final ProtocolVersion pv = getProtoVersion(dpid);
            if (pv == null){
                publishAlert("Unable to find DatapathId: [" + dpid + "] while trying to unquarantine endpoint: ["+ ep.id().ip +"]", Severity.WARNING);
                logger.error("Unable to find DatapathId {} while trying to unquarantine endpoint {}", dpid, ep);
                return;
            }
            final OfmMutableFlowMod blockSrcFmod = OFRuleUtils.createDeleteBlockClientFlowMod(
                    pv,
                    ep.id().ip(),
                    null,
                    OFRuleUtils.FLOW_PRIORITES.QUAR_BLOCK_PRIO);
            cs.sendFlowMod((OfmFlowMod) blockSrcFmod.toImmutable(), dpid, NPFlowClassRegistrar.blockQuarantinedEndpointClass);
            if (repo.isLcDevice(dpid.getMacAddress())) {
                OfmMutableFlowMod blockDstFmod = OFRuleUtils.createDeleteBlockClientFlowMod(
                        pv,
                        null,
                        ep.id().ip(),
                        OFRuleUtils.FLOW_PRIORITES.QUAR_BLOCK_PRIO);
                cs.sendFlowMod((OfmFlowMod) blockDstFmod.toImmutable(), dpid, NPFlowClassRegistrar.blockQuarantinedEndpointClass);
            }

            // The node state is reset only after all deletes succeed; on OpenflowException the
            // endpoint stays recorded as quarantined.
            node.ejectFromQuarantine();
            node.removeDpid(dpid);
            ec.getDisabledEndPointMap().remove(ep.id());
            ec.removeFromResumeMap(ep.id());
            logger.info("EndPoint IP:{} unquarantined on DPID:{}", ep.id().ip(), dpid);
        } catch (final OpenflowException ex) {
            publishAlert("Failed to unquarantine Endpoint IP: "+ ep.id().ip +" on DPID: "+ dpid, Severity.WARNING);   
            logger.error("Failed to unquarantine End Node IP: {} DataPathId {} ",ep.id().ip, dpid);
        }
    }


    /**
     * Releases an endpoint on every switch recorded on its node. It is a no-op with a warning when
     * the endpoint is not in the disabled map, for example because it was already released.
     */
    @Override
    public void releaseLocalEndPoint(EndPointId epid) {
        final Map<EndPointId,EndNode> disMap =  ec.getDisabledEndPointMap();
        EndNode node=disMap.get(epid);
        if (null == node){
            logger.warn("Cannot find Endpoint to release in disable endpoint map {}", epid);
            return;
        }
        Set<DataPathId> dpidSet=node.getDataPathIds();
        // Read once: unBlock and liberate reset the node-wide state on the first dpid.
        final boolean blocked = node.isBlocked(), quarantined = node.isQuarantined();
        //remove action on all the dpids connected to this node.
        for (DataPathId dpid:dpidSet){
            // Example: an endpoint blocked on switches A and B. unBlock on A resets the node's
            // block state, but the flag read before the loop still sends the delete to B.
            if (blocked){
                logger.info("Unblocking EndPoint {} on dpid {}", node, dpid);
                this.unBlock(dpid, node);
            }
            if (quarantined){
                logger.info("Liberating quarantined EndPoint {} on dpid {}", node, dpid);
                this.liberate(dpid, node);
            }      
        }
    }

    /**
     * Loops over the cache's ConcurrentHashMap key view. Entries removed by releaseLocalEndPoint
     * during the loop do not break the iteration.
     */
    @Override
    public void releaseAll(){
        //remove all quarantine or blocks on all the disabled endpoints
        final ConcurrentMap<EndPointId,EndNode> dismap =  ec.getDisabledEndPointMap();
        for (EndPointId epid:dismap.keySet()){
            releaseLocalEndPoint(epid);
        }
    }

    /**
     * Retrieves ProtocolVersion from ControllerService
     *
     * @param dpid of switch
     * @return ProtocolVersion of switch
     */
    private ProtocolVersion getProtoVersion(final DataPathId dpid) {
        // Returns null when the switch is unknown (NotFoundException) or when getDataPathInfo
        // returns null (the NullPointerException from negotiated). Callers treat null as a missing
        // switch.
        ProtocolVersion pv = null;
        try {
            pv = cs.getDataPathInfo(dpid).negotiated();     
        } catch (final NotFoundException | NullPointerException e) { }
        return pv;
    }

    /**
     * Sends the message to the notification service's alert log at the given severity.
     */
    private void publishAlert(String message, Severity sev){
        ns.alertLog(message, sev);
    }

    /**
     * A non-static inner class, so run also reads the outer instance's epDistMap directly.
     */
    class EndPointEvictorTask implements Runnable {
        final EndPointCache ec; 
        final EndPointActionManager eam;
        public EndPointEvictorTask(EndPointCache ec, EndPointActionManager eam){
            this.ec=ec;
            this.eam=eam;
        }
        @Override
        public void run(){
            // prune returns only endpoints whose expiry has passed and removes them from the
            // resume map. Any exception escaping run stops all later runs of the fixed-rate
            // schedule.
            Set<EndPointId> endPoints=ec.prune();
            for (EndPointId eid: endPoints){
                logger.info("Endpoint evictor releasing endpoint {}", eid);
                // The distributed map is keyed by switch, not by endpoint, so every switch's list
                // is scanned for a matching record.
                for (Map.Entry<DataPathId, DisabledEndPoints> entry: epDistMap.entrySet()){
                    DisabledEndPoints disEps = entry.getValue();
                    // The probe carries only the ip and mac. Every dpid's record of the endpoint
                    // is cleared.
                    if (disEps.delete(new DisabledEndpointInfo(eid.ip(), eid.mac()))){
                        // Written back only when a record was deleted, so switches without the
                        // endpoint cause no map update.
                        epDistMap.put(entry.getKey(),disEps);
                    }
                }
                // Runs after the distributed records are gone. Its removeFromResumeMap calls find
                // nothing, since prune already removed the entry.
                eam.releaseLocalEndPoint(eid);
            }
        }

    }

}
