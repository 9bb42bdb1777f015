/*
 * Runs as a Quartz job that replaces one priority-whitelist entry with a new policy. `execute`
 * pulls its collaborators and the two entries out of the job's data map into fields, so the other
 * methods rely on `execute` having run first. `removeOldEntry` then sends delete flow mods for
 * every resolved IP of the old entry. Up-stream deletes go to the owned datapaths on the entry's
 * VLANs, and down-stream deletes go to the owned datapaths of its down-stream switches. It then
 * unloads the old entry, and only after that is the new policy handed to the manager for applying.
 */
package com.hp.sdn.app.sentinel.bl.policy.pwl.impl;

import com.google.common.collect.Multimap;
import com.hp.api.NotFoundException;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMutableFlowMod;
import com.hp.sdn.Severity;
import com.hp.sdn.adm.devown.DeviceOwnerService;
import com.hp.sdn.app.sentinel.bl.api.policy.PriorityWhiteListEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.PriorityWhiteListPolicyEntry;
import com.hp.sdn.app.sentinel.dm.impl.CachedRepository;
import com.hp.sdn.app.sentinel.dm.impl.NPFlowClassRegistrar;
import com.hp.sdn.app.sentinel.dm.impl.OFRuleUtils;
import com.hp.sdn.app.sentinel.model.DataPath;
import com.hp.sdn.app.sentinel.model.NetworkDevice;
import com.hp.sdn.app.sentinel.notif.NotificationService;
import com.hp.util.ip.IpAddress;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdatePWLPolicyTask implements Job {

    private static final Logger logger = LoggerFactory.getLogger(UpdatePWLPolicyTask.class.getName());

    /**
     * Per-run state, filled in by execute from the job data map and read by removeOldEntry and
     * sendFlowMod; a key absent from the map leaves its field null.
     */
    PriorityWhiteListEntry oldentry;
    PriorityWhiteListPolicyEntry newpolicy;
    PriorityWhiteListManager pwlmgr;
    ControllerService cs;
    CachedRepository repo;
    DeviceOwnerService devOwnService;
    PriorityWhiteListPolicyLoader pwlLoader;
    NotificationService notif;

    /**
     * Sends one delete per owned datapath per resolved IP in each pass, e.g. two VLANs with one
     * owned datapath each and one domain resolved to three IPs give six up-stream deletes, before
     * the entry is unloaded.
     */
    public void removeOldEntry() {

        Set<Integer> vlans = oldentry.getVlans();
        int dscp = oldentry.getDscp();
        int pcp = oldentry.getPcp();
        Multimap<String, IpAddress> resolvedDomains = oldentry.getResolvedDomains();

        //Removing up-stream traffic flows from the switches of the entry's vlans
        for (Integer vlan : vlans) {
            List<DataPathId> datapaths = repo.getDpidByVlanId(vlan);
            // A VLAN the repository has no datapaths for is skipped rather than treated as an
            // error.
            if (null != datapaths && !datapaths.isEmpty()) {
                for (DataPathId dpid : datapaths) {
                    // Only datapaths this controller instance owns are sent flow mods, so other
                    // owners' switches are left to them.
                    if (devOwnService.isOwner(dpid)) {
                        DataPathInfo dpInfo = ApplyPWLPolicyTask.dataPathInfo(cs, dpid);
                        // A datapath whose info can't be fetched from the controller is skipped,
                        // and the rest are still processed.
                        if (null == dpInfo) {
                            continue;
                        }
                        // Each domain may map to several IPs in the multimap, and every one of
                        // them gets its own delete.
                        Set<String> domains = resolvedDomains.keySet();
                        for (String domain : domains) {
                            Collection<IpAddress> resolvedIps = resolvedDomains.get(domain);
                            logger.info("Domain - {} has the following resolved ips - [{}]", domain, resolvedIps);
                            for (IpAddress resovledIp : resolvedIps) {
                                // The UPSTREAM type is used here; the log line below describes
                                // these flows as matched on the source IP.
                                OfmMutableFlowMod flowMod = OFRuleUtils.createDeletePWLFlowMod(dpInfo, dscp, pcp, resovledIp, OFRuleUtils.PWL_TRAFFIC_TYPE.UPSTREAM);
                                logger.info("Sending flowmod to delete the up-stream traffic flow with src ip - {} to the dpid - {}", resovledIp, dpInfo.dpid());
                                sendFlowMod(dpInfo.dpid(), flowMod);
                            }
                        }
                    }

                }
            }

        }

        //Removing down-stream traffic flows from the down-stream switches
        Set<IpAddress> downStreamSwitches = oldentry.getDownStreamSwitches();
        for (IpAddress dsSwitch : downStreamSwitches) {
            // An IP with no known network device is skipped; otherwise every datapath of that
            // device is considered.
            NetworkDevice device = repo.getNetworkDeviceByIP(dsSwitch);
            if (null != device) {
                Set<DataPath> dataPaths = device.getDataPaths();
                for (DataPath dp : dataPaths) {
                    DataPathId dpid = dp.getDpId();
                    if (devOwnService.isOwner(dpid)) {
                        DataPathInfo dpInfo = ApplyPWLPolicyTask.dataPathInfo(cs, dpid);
                        if (null == dpInfo) {
                            continue;
                        }
                        Set<String> domains = resolvedDomains.keySet();
                        for (String domain : domains) {
                            Collection<IpAddress> resolvedIps = resolvedDomains.get(domain);
                            for (IpAddress resovledIp : resolvedIps) {
                                // Same per-IP delete as above, but with the DOWNSTREAM type, which
                                // the log describes as matched on the destination IP.
                                OfmMutableFlowMod flowMod = OFRuleUtils.createDeletePWLFlowMod(dpInfo, dscp, pcp, resovledIp, OFRuleUtils.PWL_TRAFFIC_TYPE.DOWNSTREAM);
                                logger.info("Sending flowmod to delete the down-stream traffic flow with dst ip - {} to the dpid - {}", resovledIp, dpInfo.dpid());
                                sendFlowMod(dpInfo.dpid(), flowMod);
                            }
                        }
                    }
                }
            }
        }

        //deleting  the old pwl entry
        pwlLoader.unload(oldentry.getEntryId());

    }

    @Override
    public void execute(JobExecutionContext ctx) throws JobExecutionException {

        // The casts assume the scheduler stored objects of these types under these exact keys; a
        // wrong type throws ClassCastException here.
        JobDataMap dataMap = ctx.getJobDetail().getJobDataMap();
        oldentry = (PriorityWhiteListEntry) dataMap.get("oldentry");
        newpolicy = (PriorityWhiteListPolicyEntry) dataMap.get("newpolicy");
        pwlmgr = (PriorityWhiteListManager) dataMap.get("pwlmgr");
        cs = (ControllerService) dataMap.get("cs");
        // The repository comes from its singleton rather than from the data map.
        repo = CachedRepository.getInstance();
        devOwnService = (DeviceOwnerService) dataMap.get("devOwnService");
        pwlLoader = (PriorityWhiteListPolicyLoader) dataMap.get("pwlLoader");
        notif = (NotificationService) dataMap.get("notif");

        //Deleting  the old entry from all switches
        removeOldEntry();

        //Applying the new policy
        pwlmgr.applyPWLPolicy(newpolicy);

    }

    /**
     * Errors are logged rather than rethrown, so one failed switch doesn't stop the remaining
     * deletes. An OpenFlow error also raises a warning alert, while a missing instance is only
     * logged.
     */
    private void sendFlowMod(DataPathId dpid, OfmMutableFlowMod flowMod) {
        try {
            cs.sendFlowMod((OfmFlowMod) flowMod.toImmutable(), dpid, NPFlowClassRegistrar.pwlClass);
        } catch (OpenflowException ex) {
            logger.error("Exception occured while pushing flowmod for DPID - " + dpid, ex);
            notif.alertLog("Failed to send PWL policy update flowmod for DPID - " + dpid, Severity.WARNING);
        } catch (NotFoundException nfe) {
            logger.warn("OpenFlow instace with DPID - {} is not found in controller", dpid);
        }
    }

}
