package com.hp.sdn.app.sentinel.bl.api.policy;

import com.google.common.collect.RangeSet;
import com.hp.sdn.app.sentinel.resolver.Entry;

import java.util.List;

/**
 * One loaded snapshot of the inspection policies: the custom list entries and the VLAN groups
 * with their TippingPoint filters.
 */
public interface CustomListSearcher {

    VlanGroupEntry findByVlanId(Integer vid);

    List<VlanGroupEntry> vlanGroups();

    List<BlackListEntry> blackListEntries();

    List<GrayListEntry> grayListEntries();

    List<WhiteListEntry> whiteListEntries();

    int blackListEntryCount();

    int grayListEntryCount();

    int whiteListEntryCount();

    /** The entries of that list type that name the domain. */
    <T extends CustomListEntry> List<T> findEntries(String domainName, Entry.DictionaryType dt);

    /** The first entry of the group that matches the domain and is in schedule at ts, or null. */
    Entry checkDomainName(String groupId, String domainName, long ts, RangeSet<Long> holidays);
}
