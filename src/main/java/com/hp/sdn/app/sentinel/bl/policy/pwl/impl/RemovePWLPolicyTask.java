/*
 * Quartz job that deletes the priority-whitelist flow rules of one policy entry from the switches
 * this controller owns, walking the same paths as the apply task. execute fills the fields from
 * the job data map and runs applyRemovePolicy. applyRemovePolicy makes an upstream pass over the
 * datapaths of each VLAN and a downstream pass over the datapaths of each downstream switch found
 * by IP. Each resolved IP of each domain yields one delete flow mod, sent through sendFlowMod so
 * that a failure is logged and the loops go on.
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

public class RemovePWLPolicyTask implements Job {

    private static final Logger logger = LoggerFactory.getLogger(RemovePWLPolicyTask.class.getName());

    /**
     * Set by execute on each run and read by applyRemovePolicy; nothing else in this class assigns
     * them.
     */
    PriorityWhiteListEntry entry;
    ControllerService cs;
    CachedRepository repo;
    DeviceOwnerService devOwnService;
    NotificationService notif;

    /**
     * The entry must still hold the IPs the rules were built from, because an IP absent from
     * resolvedDomains gets no delete flow mod here. flowTimeout is not read, since the delete
     * builder takes no timeout.
     */
    private void applyRemovePolicy() {
        Set<Integer> vlans = entry.getVlans();
        int dscp = entry.getDscp();
        int pcp = entry.getPcp();
        Multimap<String, IpAddress> resolvedDomains = entry.getResolvedDomains();
        for (Integer vlan : vlans) {
            //Get the datapaths associated for the vlan
            List<DataPathId> datapaths = repo.getDpidByVlanId(vlan);
            // VLANs with no datapaths in the repository are skipped.
            if(null == datapaths || datapaths.isEmpty()) {
                continue;
            }
            for (DataPathId dpid : datapaths) {
                // Only owned datapaths are touched. dataPathInfo returns null for a datapath that
                // has left the controller, and that datapath is skipped.
                if (devOwnService.isOwner(dpid)) {
                    DataPathInfo dpInfo = ApplyPWLPolicyTask.dataPathInfo(cs, dpid);
                    if (null == dpInfo) {
                        continue;
                    }
                    Set<String> domains = resolvedDomains.keySet();
                    for (String domain : domains) {
                        Collection<IpAddress> resolvedIps = resolvedDomains.get(domain);
                        logger.info("Domain - {} has the following resolved ips - [{}]", domain, resolvedIps);
                        for (IpAddress resovledIp : resolvedIps) {
                            // Built from the same dscp, pcp, IP and UPSTREAM type that the apply
                            // task passes to createPWLFlowMod, minus the timeout.
                            OfmMutableFlowMod flowMod = OFRuleUtils.createDeletePWLFlowMod(dpInfo, dscp, pcp, resovledIp ,OFRuleUtils.PWL_TRAFFIC_TYPE.UPSTREAM);
                            logger.info("Sending flowmod to delete the up-stream traffic flow with src ip - {} to the dpid - {}", resovledIp, dpInfo.dpid());
                            sendFlowMod(dpInfo.dpid(), flowMod);
                        }
                    }
                }
            }
        }

        //make down stream switches also part of the rule removal
       Set<IpAddress> downStreamSwitches = entry.getDownStreamSwitches();
        for (IpAddress dsSwitch : downStreamSwitches) {
            // get the device from datamodel
            NetworkDevice device = repo.getNetworkDeviceByIP(dsSwitch);
            // A downstream switch the repository does not know is skipped.
            if(null == device) {
                continue;
            }

            // get datapaths from the device info
            Set<DataPath> dataPaths = device.getDataPaths();
            
            
            for (DataPath dp : dataPaths) {
                //create delete flowmod and push to the switch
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
                            // DOWNSTREAM form, with the IP logged as the destination, matching the
                            // apply task's downstream pass.
                            OfmMutableFlowMod flowMod = OFRuleUtils.createDeletePWLFlowMod(dpInfo, dscp, pcp, resovledIp, OFRuleUtils.PWL_TRAFFIC_TYPE.DOWNSTREAM);
                            logger.info("Sending flowmod to delete the down-stream traffic flow with dst ip - {} to the dpid - {}", resovledIp, dpInfo.dpid());
                            sendFlowMod(dpInfo.dpid(), flowMod);
                        }
                    }
                }
            }
        }
    }

    /**
     * The repository comes from the CachedRepository singleton rather than the job data map. The
     * other four values come from the map keys entry, cs, devOwnService and notif.
     */
    public void execute(JobExecutionContext ctx) throws JobExecutionException {
        //get the job data map
        JobDataMap dataMap = ctx.getJobDetail().getJobDataMap();
        entry = (PriorityWhiteListEntry) dataMap.get("entry");
        cs = (ControllerService) dataMap.get("cs");
        repo = CachedRepository.getInstance();
        devOwnService = (DeviceOwnerService) dataMap.get("devOwnService");
        notif = (NotificationService) dataMap.get("notif");
        //do the actual policy rule removal in this method.
        applyRemovePolicy();
    }

    //Helper function which catches the exception and logs.
    private void sendFlowMod(DataPathId dpid, OfmMutableFlowMod flowMod) {
        try {
            // Same handling as the apply task's helper, except that the alert names the remove
            // flow mod. A datapath missing from the controller is logged without an alert.
            cs.sendFlowMod((OfmFlowMod) flowMod.toImmutable(), dpid, NPFlowClassRegistrar.pwlClass);
        } catch (OpenflowException ex) {
            logger.error("Exception occured while pushing flowmod for DPID - "+dpid, ex);
            notif.alertLog("Failed to send PWL policy remove flowmod for DPID - " +dpid,Severity.WARNING);
        } catch (NotFoundException nfe) {
            logger.warn("OpenFlow instace with DPID - {} is not found in controller", dpid);
        }
    }   
}
