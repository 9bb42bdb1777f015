package com.hp.sdn.app.sentinel.bl.api.policy;

import com.google.common.collect.Multimap;
import com.hp.sdn.app.sentinel.notif.NotificationService;
import com.hp.sdn.app.sentinel.svcs.app.DomainNameResolverService;
import com.hp.util.ip.IpAddress;

import java.util.Set;

/**
 * A priority white list policy as loaded for its flow rules: the addresses its domains resolved
 * to (domain to addresses), the VLANs of its group, its DSCP and PCP values, the hard timeout of
 * its rules (seconds) and its downstream switches. The resolver and the notification service it
 * was loaded with travel with it.
 */
public class PriorityWhiteListEntry {

    private final String entryId;
    private final String vlanGroupId;
    private final String schedId;
    private final Multimap<String, IpAddress> resolvedDomains;
    private final Set<Integer> vlans;
    private final int dscp;
    private final int pcp;
    private final int flowTimeout;
    private final Set<IpAddress> downStreamSwitches;
    private final DomainNameResolverService dnsResolverSvc;
    private final NotificationService notif;

    public PriorityWhiteListEntry(String entryId, String vlanGroupId, String schedId,
                                  Multimap<String, IpAddress> resolvedDomains, Set<Integer> vlans, int dscp, int pcp,
                                  int flowTimeout, Set<IpAddress> downStreamSwitches,
                                  DomainNameResolverService dnsResolverSvc, NotificationService notif) {
        this.entryId = entryId;
        this.vlanGroupId = vlanGroupId;
        this.schedId = schedId;
        this.resolvedDomains = resolvedDomains;
        this.vlans = vlans;
        this.dscp = dscp;
        this.pcp = pcp;
        this.flowTimeout = flowTimeout;
        this.downStreamSwitches = downStreamSwitches;
        this.dnsResolverSvc = dnsResolverSvc;
        this.notif = notif;
    }

    public String getEntryId() {
        return entryId;
    }

    public String getSchedId() {
        return schedId;
    }

    public Multimap<String, IpAddress> getResolvedDomains() {
        return resolvedDomains;
    }

    public Set<Integer> getVlans() {
        return vlans;
    }

    public int getDscp() {
        return dscp;
    }

    public int getPcp() {
        return pcp;
    }

    public int getFlowTimeout() {
        return flowTimeout;
    }

    public Set<IpAddress> getDownStreamSwitches() {
        return downStreamSwitches;
    }
}
