package com.hp.sdn.app.sentinel.bl.policy.pwl.impl;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.hp.sdn.Severity;
import com.hp.sdn.app.sentinel.bl.api.config.CustomListConfigService;
import com.hp.sdn.app.sentinel.bl.api.config.ScheduleConfigService;
import com.hp.sdn.app.sentinel.bl.api.config.VlanGroupService;
import com.hp.sdn.app.sentinel.bl.api.policy.PriorityWhiteListEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.PriorityWhiteListPolicy;
import com.hp.sdn.app.sentinel.bl.api.policy.PriorityWhiteListPolicyEntry;
import com.hp.sdn.app.sentinel.bl.policy.impl.PriorityWhiteListPolicyContributor;
import com.hp.sdn.app.sentinel.dm.impl.CachedRepository;
import com.hp.sdn.app.sentinel.model.ScheduleInfo;
import com.hp.sdn.app.sentinel.model.VlanGroup;
import com.hp.sdn.app.sentinel.notif.NotificationService;
import com.hp.sdn.app.sentinel.policy.PolicyEntry;
import com.hp.sdn.app.sentinel.svcs.app.DomainNameResolverService;
import com.hp.util.ip.IpAddress;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalTime;
import org.joda.time.Seconds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds PriorityWhiteListEntry objects from stored policies by resolving their domains and
 * deriving a flow timeout from the schedule. The results are cached by entry id.
 */
public class PriorityWhiteListPolicyLoader {

    private static final Logger LOG = LoggerFactory.getLogger(PriorityWhiteListPolicyLoader.class.getName());
    final PriorityWhiteListPolicyContributor pwlContrib;
    final ScheduleConfigService scs;
    final VlanGroupService vlanGrpSvc;
    final CustomListConfigService custListSvc;
    final DomainNameResolverService dnsResolverSvc;
    final CachedRepository repo;
    final NotificationService notif;
    /**
     * Keyed by policy entry id; a later load of the same id replaces the earlier entry.
     */
    Map<String, PriorityWhiteListEntry> polEntryCache = new ConcurrentHashMap<String, PriorityWhiteListEntry>();

    public PriorityWhiteListPolicyLoader(PriorityWhiteListPolicyContributor contrib,
            ScheduleConfigService scs,
            VlanGroupService vlanGrpSvc,
            CustomListConfigService custListSvc,
            DomainNameResolverService dnsResolverSvc,
            NotificationService notif) {
        this.pwlContrib = contrib;
        this.scs = scs;
        this.vlanGrpSvc = vlanGrpSvc;
        this.custListSvc = custListSvc;
        this.dnsResolverSvc = dnsResolverSvc;
        this.repo = CachedRepository.getInstance();
        this.notif = notif;
    }

    public void loadall() {
        Iterable<PolicyEntry<PriorityWhiteListPolicy>> pwlPolicies = pwlContrib.loadAll();
        for (PolicyEntry<PriorityWhiteListPolicy> pwlPolicy : pwlPolicies) {
            // An element of another class fails this cast with ClassCastException. A null result
            // from load is ignored, so one policy whose domains all fail does not stop the others.
            load((PriorityWhiteListPolicyEntry) pwlPolicy);
        }
    }

    /**
     * This method creates a PriorityWhiteListEntry object and loads it in to teh
     * cache of PWL Entries.
     *
     * @param policy
     */
    public PriorityWhiteListEntry load(PriorityWhiteListPolicyEntry policy) {

        // get the details needed for PriorityWhiteListEntry
        // get a set of custom domains
        Set<String> domains = custListSvc.getAllActiveDomains(policy.getPriorityWhiteListId());
        LOG.debug("The PWL has the following domains assoicated with it - {}", domains);
        Multimap<String, IpAddress> resolvedDomains = null;
        // A policy with no active domains still yields a cached entry with an empty multimap, and
        // the apply and remove tasks then send no flow mods for it.
        if(null != domains && !domains.isEmpty()) {
            //resolve the domains to IPs
            resolvedDomains = resolveDomains(domains);
            
            // Partial resolution is accepted. Only when no domain resolves is null returned and
            // nothing cached, which leaves any earlier entry for this id in place.
            if(null == resolvedDomains || resolvedDomains.isEmpty()) {
                LOG.warn("Doamin names resolution failed..");
                LOG.warn("Check if you have valid domains entered in the list and the system is configured with a valid DNS server address");
                notif.alertLog("Doamin names resolution failed for this node...Check if you have valid domains entered in the list and the system is configured with a valid DNS server address", Severity.WARNING);
                return null;
            }
        } else {
            resolvedDomains = ArrayListMultimap.create();
        }
        
        //get schedule
        ScheduleInfo scheduleInfo = scs.findById(policy.getScheduleId());
        LOG.debug("Policy - {} has the following schedule associated with it - {}", policy.name(), scheduleInfo.toString());
        //get vlans
        VlanGroup vlanGroup = vlanGrpSvc.findById(policy.getVlanGroupId());
        Set<Integer> vlans = vlanGroup.getVlans();
        LOG.debug("Vlan group - {} has the following vlans associated with it - {}", vlanGroup.getName(), vlans);
        //compute flowtimeout value from schedule
        int flowTimeout = getTimeoutByTime(scheduleInfo.getFromTime(), scheduleInfo.getToTime(), scheduleInfo.allDay());
        LOG.info("The policy - {} will have the flowtime set as - {}", policy.name(), flowTimeout);
        //get dscp
        int dscp = policy.getDscp();
        //get pcp
        int pcp = policy.getPcp();

        // get down stream switches
        Set<IpAddress> downStreamSwitches = policy.getDownStreamSwitches();

        PriorityWhiteListEntry entry = new PriorityWhiteListEntry(policy.entryId(), policy.getVlanGroupId(), policy.getScheduleId(), resolvedDomains, vlans, dscp, pcp, flowTimeout, downStreamSwitches, dnsResolverSvc, notif);

        //add the entry to the cache
        polEntryCache.put(policy.entryId(), entry);
        return entry;
    }

    /**
     * This method takes a policy ID as parameter and deletes it from the cache.
     *
     * @param entryId
     */
    public void unload(String entryId) {
        // Only drops the cached entry; no flow rules are removed from switches here.
        polEntryCache.remove(entryId);
    }

    public PriorityWhiteListEntry getEntryByEntryId(String entryId) {
        return polEntryCache.get(entryId);
    }

    // Resolves each domain synchronously; domains that fail to resolve are reported and skipped.
    private Multimap<String, IpAddress> resolveDomains(Set<String> domains) {
        Multimap<String, IpAddress> multimap = ArrayListMultimap.create();
        for (String domain : domains) {
            // Domains are resolved one after another, each given up to one minute, so load blocks
            // longer with every slow domain.
            List<IpAddress> resolvedIps = dnsResolverSvc.getResolvedIpsSync(domain, 1L, TimeUnit.MINUTES);
            LOG.info("DNSResolver returned the following ips - {} for domain - {}", resolvedIps, domain);
            // A domain with no IPs is alerted and left out of the map, while the remaining domains
            // still apply.
            if(resolvedIps == null || resolvedIps.isEmpty()) {
                notif.alertLog("Failed to resolve the domain name - "+domain+" PWL Policy will not be applied to this domain", Severity.WARNING);
                continue;
            }
            for (IpAddress resolvedIp : resolvedIps) {
                LOG.debug("Adding domain - {} with resolved ip - {} to the multimap", domain, resolvedIp);
                multimap.put(domain, resolvedIp);
            }
        }
        LOG.debug("Final resolved domains are - {}", multimap.toString());
        return multimap;
        
    }

    /**
     * This method returns the idle timeout value for the PWL entry based on the
     * start time and end time.
     */
    private int getTimeoutByTime(LocalTime fromTime, LocalTime toTime, boolean isAllDay) {
        // Seconds from fromTime to toTime plus 300, halved for all-day schedules and capped at
        // 65500. Example: 09:00 to 17:00 gives 28800 + 300 = 29100. For 00:00 to 23:59 all day it
        // gives (86340 + 300) / 2 = 43320. A window that crosses midnight ends the next day, so
        // 22:00 to 06:00 gives 28800 + 300 = 29100.
        int flowTimeout = -1;

        Seconds seconds = Seconds.secondsBetween(fromTime, toTime);
        //add 5mins to flow timout
        flowTimeout = (seconds.getSeconds() + 86400) % 86400 + 300;
        if (isAllDay) {
            // Integer division truncates, so an odd total loses half a second.
            flowTimeout = (flowTimeout / 2);
        }
        // Example: 00:00 to 23:59 without all-day gives 86640, which becomes 65500.
        if (flowTimeout > 65500) {
            //cap the timeout below the 16-bit maximum
            flowTimeout = 65500;
        }

        return flowTimeout;
    }
}
