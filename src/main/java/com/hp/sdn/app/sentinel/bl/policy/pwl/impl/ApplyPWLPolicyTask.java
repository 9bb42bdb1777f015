/*
 * Quartz job that pushes the priority-whitelist flow rules of one policy entry to the switches
 * this controller owns. execute takes the entry and services from the job data map and then runs
 * applyPolicy. applyPolicy makes two passes: an upstream pass over the datapaths of each VLAN in
 * the entry, and a downstream pass over the datapaths of each downstream switch found by IP in the
 * cached repository. In both passes each resolved IP of each domain becomes one flow mod, sent
 * through sendFlowMod so that a failed send is logged and the loops carry on. dataPathInfo is
 * shared with the remove task.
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

public class ApplyPWLPolicyTask implements Job {

    private static final Logger logger = LoggerFactory.getLogger(ApplyPWLPolicyTask.class.getName());

    /**
     * Filled by execute from the job data map on each run and read by applyPolicy, so applyPolicy
     * must only run after execute has set them.
     */
    PriorityWhiteListEntry entry;
    ControllerService cs;
    CachedRepository repo;
    DeviceOwnerService devOwnService;
    NotificationService notif;

    /**
     * The number of flow mods per pass is owned, connected datapaths times resolved IPs. For
     * example, two VLANs with three such datapaths each and two domains resolving to two IPs each
     * give 2 × 3 × 4 = 12 upstream sends. An entry with no resolved domains sends nothing, because
     * the domain loops run over an empty key set.
     */
    private void applyPolicy() {
        Set<Integer> vlans = entry.getVlans();

        int dscp = entry.getDscp();
        int pcp = entry.getPcp();
        int flowTimeout = entry.getFlowTimeout();
        Multimap<String, IpAddress> resolvedDomains = entry.getResolvedDomains();
        logger.debug("Size of vlans set is - {}", vlans.size());
        logger.debug("Resolved domains for the policy are - {}", resolvedDomains);
        for (Integer vlan : vlans) {
            //Get the datapaths associated for the vlan

            List<DataPathId> datapaths = repo.getDpidByVlanId(vlan);
            logger.debug("List of datapaths retrived for vlan - {} are - {}", vlan, datapaths);
            // A VLAN with no datapaths in the repository is skipped rather than failing the job.
            if(null == datapaths || datapaths.isEmpty()) {
                continue;
            }

            for (DataPathId dpid : datapaths) {
                // Only datapaths this controller owns get flow mods; the others are passed over.
                if (devOwnService.isOwner(dpid)) {
                    logger.debug("Current controller is owner for datapath - {}", dpid);
                    DataPathInfo dpInfo = dataPathInfo(cs, dpid);
                    if (null == dpInfo) {
                        continue;
                    }
                    Set<String> domains = resolvedDomains.keySet();
                    logger.debug("Doamins assoicated with this policy are - {}", domains);
                    for (String domain : domains) {
                        Collection<IpAddress> resolvedIps = resolvedDomains.get(domain);
                        if(logger.isInfoEnabled()) {
                            logger.info("Domain - {} has the following resolved ips - [{}]", domain, resolvedIps);
                        }
                        for (IpAddress resovledIp : resolvedIps) {
                            // UPSTREAM selects the rule form whose IP the log below reports as the
                            // source address. flowTimeout is the value the loader derived from the
                            // schedule.
                            OfmMutableFlowMod flowMod = OFRuleUtils.createPWLFlowMod(dpInfo, dscp, pcp, resovledIp, flowTimeout, OFRuleUtils.PWL_TRAFFIC_TYPE.UPSTREAM);
                            logger.info("Sending up-stream traffic flow mod with src ip - {} to the dpid - {}", resovledIp, dpInfo.dpid());
                            sendFlowMod(dpInfo.dpid(), flowMod);
                        }
                    }
                }
            }
        }


        //OF rules for downlink
        //make down stream switches also part of the rule push

        Set<IpAddress> downStreamSwitches = entry.getDownStreamSwitches();
        // Each downstream switch is looked up by its IP in the repository, and a switch not found
        // there is skipped.
        for (IpAddress dsSwitch : downStreamSwitches) {
            // get the device from datamodel
            NetworkDevice device = repo.getNetworkDeviceByIP(dsSwitch);
            if(null == device) {
                continue;
            }
            // get datapaths from the device info
            Set<DataPath> dataPaths = device.getDataPaths();

            for (DataPath dp : dataPaths) {
                //create flowmod and push to the switch
                DataPathId dpid = dp.getDpId();
                // Same ownership and connection checks as the upstream pass.
                if (devOwnService.isOwner(dpid)) {
                    DataPathInfo dpInfo = dataPathInfo(cs, dpid);
                    if (null == dpInfo) {
                        continue;
                    }
                    Set<String> domains = resolvedDomains.keySet();
                    for (String domain : domains) {
                        Collection<IpAddress> resolvedIps = resolvedDomains.get(domain);
                        for (IpAddress resovledIp : resolvedIps) {
                            // DOWNSTREAM selects the rule form whose IP is logged as the
                            // destination; dscp, pcp and timeout are the same values the upstream
                            // pass uses.
                            OfmMutableFlowMod flowMod = OFRuleUtils.createPWLFlowMod(dpInfo, dscp, pcp, resovledIp, flowTimeout, OFRuleUtils.PWL_TRAFFIC_TYPE.DOWNSTREAM);
                            logger.info("Sending down-stream traffic flow mod with dst ip - {} to the dpid - {}",  resovledIp, dpInfo.dpid());
                            sendFlowMod(dpInfo.dpid(), flowMod);
                        }
                    }
                }
            }

        }

    }


    /**
     * The four services and the entry come from the map keys entry, cs, devOwnService and notif,
     * while the repository comes from the CachedRepository singleton instead.
     */
    public void execute(JobExecutionContext ctx) throws JobExecutionException {
        //get the job data map
        JobDataMap dataMap = ctx.getJobDetail().getJobDataMap();
        entry = (PriorityWhiteListEntry) dataMap.get("entry");
        cs = (ControllerService) dataMap.get("cs");
        repo = CachedRepository.getInstance();
        devOwnService = (DeviceOwnerService) dataMap.get("devOwnService");
        notif = (NotificationService) dataMap.get("notif");
        // call the apply policy in the task
        applyPolicy();

    }

    // Null for a datapath that has disconnected since the repository listed it, so the loops go on
    // with the others. The update and remove tasks use it too.
    static DataPathInfo dataPathInfo(ControllerService cs, DataPathId dpid) {
        try {
            return cs.getDataPathInfo(dpid);
        } catch (NotFoundException nfe) {
            logger.warn("OpenFlow instace with DPID - {} is not found in controller", dpid);
            return null;
        }
    }

    //Helper function which catches the exception and logs.
    private void sendFlowMod(DataPathId dpid, OfmMutableFlowMod flowMod) {
        try {
            // The immutable copy is sent under the pwlClass flow class. An OpenflowException is
            // logged and raised as a warning alert, while a datapath the controller no longer
            // knows only logs a warning. Neither case stops the caller's loops.
            cs.sendFlowMod((OfmFlowMod) flowMod.toImmutable(), dpid, NPFlowClassRegistrar.pwlClass);
        } catch (OpenflowException ex) {
            logger.error("Exception occured while pushing flowmod for DPID {}", dpid, ex);
            notif.alertLog("Failed to send PWL policy apply flowmod for DPID - " + dpid, Severity.WARNING);
        } catch (NotFoundException nfe) {
            logger.warn("OpenFlow instace with DPID - {} is not found in controller", dpid);
        }
    }

    
}
