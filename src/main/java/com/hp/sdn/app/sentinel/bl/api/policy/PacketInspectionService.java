package com.hp.sdn.app.sentinel.bl.api.policy;

import com.hp.sdn.app.sentinel.resolver.Entry;

/**
 * The verdict on queried domains under the DNS inspection policies in force.
 */
public interface PacketInspectionService {

    /**
     * The black, grey or TippingPoint entry that the domain hits in the VLAN group at time ts
     * (ms), or null when it hits none or is whitelisted.
     */
    Entry validateDomainName(String domainName, VlanGroupEntry vgEntry, long ts);

    /** The VLAN group entry of the VLAN, falling back to the default group; null when none. */
    VlanGroupEntry findByVlanId(Integer vlanid);
}
