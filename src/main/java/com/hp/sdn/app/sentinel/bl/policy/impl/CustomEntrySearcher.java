/*
 * Answers lookups against the custom black, gray and white lists and VLAN groups, and matches DNS
 * names to custom list entries per VLAN group. At construction it indexes each enabled DNS entry
 * by group id, then by the last two labels of the name, then as an exact name or a pattern entry.
 * checkDomainName walks that index in the same order and returns the first entry whose schedule
 * covers the timestamp. The list and count accessors read the containers directly, while the DNS
 * index is fixed once built.
 */
package com.hp.sdn.app.sentinel.bl.policy.impl;

import com.google.common.collect.RangeSet;
import com.hp.sdn.app.sentinel.bl.api.policy.BlackListEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.CustomListContainer;
import com.hp.sdn.app.sentinel.bl.api.policy.CustomListEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.CustomListSearcher;
import com.hp.sdn.app.sentinel.bl.api.policy.GrayListEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.VlanGroupEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.WhiteListEntry;
import com.hp.sdn.app.sentinel.model.ScheduleInfo;
import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.sdn.app.sentinel.utils.Check;
import com.hp.sdn.app.sentinel.utils.IOUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomEntrySearcher implements CustomListSearcher {
    private static final Logger LOG = LoggerFactory.getLogger(
            CustomEntrySearcher.class.getName());

    private final CustomListContainer blackListContainer;
    private final CustomListContainer grayListContainer;
    private final CustomListContainer whiteListContainer;
    private final InspectionPolicyLoader.VlanGroupEntryContainer vlanGroupContainer;
    /**
     * Index from VLAN group id to that group's DNS entries, filled once during construction and
     * read only by checkDomainName.
     */
    private final HashMap<String, GroupEntries> groupByVlanidMap = new HashMap<String, GroupEntries>();
    /**
     * Action of the default VLAN group entry, or null when there is none; setDefaultPolicyAction
     * can replace it later.
     */
    private Entry.Action defaultPolicyAction;

    CustomEntrySearcher(CustomListContainer blackListContainer,
            CustomListContainer grayListContainer,
            CustomListContainer whiteListContainer,
            InspectionPolicyLoader.VlanGroupEntryContainer vlanGrpContainer) {
        Check.noNullElements(new Object[]{blackListContainer, grayListContainer, whiteListContainer, vlanGrpContainer});
        this.blackListContainer = blackListContainer;
        this.grayListContainer = grayListContainer;
        this.whiteListContainer = whiteListContainer;
        this.vlanGroupContainer = vlanGrpContainer;
        // Builds the DNS index immediately, so the container fields above must be assigned first.
        initialize();
    }

    private void initialize() {
        // Order matters: each exact-name list receives white entries first, then gray, then black,
        // and checkDomainName returns the first in-range entry, so for the same name a whitelist
        // entry wins over gray and gray over black. Pattern entries keep the same order.
        addEntriesFromContainer(whiteListContainer);
        addEntriesFromContainer(grayListContainer);
        addEntriesFromContainer(blackListContainer);
        if (null != vlanGroupContainer.defaultEntry()) {
            defaultPolicyAction = vlanGroupContainer.defaultEntry()
                    .getAction("tp-default-filter-id");
        }
    }

    @Override
    public VlanGroupEntry findByVlanId(Integer vid) {
        return vlanGroupContainer.findByVlanId(vid);
    }

    @Override
    public List<VlanGroupEntry> vlanGroups() {
        return this.vlanGroupContainer.getEntries();
    }

    @Override
    public List<BlackListEntry> blackListEntries() {
        return this.blackListContainer.getEntries();
    }

    @Override
    public List<GrayListEntry> grayListEntries() {
        return this.grayListContainer.getEntries();
    }

    @Override
    public List<WhiteListEntry> whiteListEntries() {
        return this.whiteListContainer.getEntries();
    }

    @Override
    public int blackListEntryCount() {
        return blackListContainer.count();
    }

    @Override
    public int grayListEntryCount() {
        return grayListContainer.count();
    }

    @Override
    public int whiteListEntryCount() {
        return whiteListContainer.count();
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public <T extends CustomListEntry> List<T> findEntries(String domainName,
            Entry.DictionaryType dt) {

        // Only the three custom types are searched by name; TP_BLACKLIST yields an empty list and
        // any other type raises AssertionError. The unchecked cast relies on the caller asking for
        // the entry type that matches dt.
        switch (dt) {
        case CUSTOM_BLACKLIST:
            return (List<T>) blackListContainer.findEntries(domainName);
        case CUSTOM_GRAYLIST:
            return (List<T>) grayListContainer.findEntries(domainName);
        case CUSTOM_WHITELIST:
            return (List<T>) whiteListContainer.findEntries(domainName);
        case TP_BLACKLIST:
            return Collections.emptyList();
        default:
            throw new AssertionError("Unexpected Disctionary Type");
        }
    }

    public VlanGroupEntry defaultEntry() {
        return vlanGroupContainer.defaultEntry();
    }
    
    public Entry.Action defaultPolicyAction() {
        return defaultPolicyAction;
    }

    void setDefaultPolicyAction(Entry.Action act) {
        defaultPolicyAction = act;
    }

    /**
     * Holds the DNS entries sharing one top-two-level domain: entries without a pattern are
     * grouped by their full lower-cased name, and entries with a pattern are kept in one list
     * scanned in order.
     */
    private static final class DnsSubdomainSearcher {
        // Entries by exact name
        private final HashMap<String, List<CustomListEntry>> dnsExactEntries = new HashMap<String, List<CustomListEntry>>();
        // Entries with pattern matching
        private final List<CustomListEntry> dnsWildcardedEntries = new ArrayList<CustomListEntry>();

        public DnsSubdomainSearcher() {
        }

        void add(String domain, CustomListEntry newEntry) {
            // Several entries may share one exact name, for example the same domain in the white
            // and black lists; they are appended, never replaced.
            if (newEntry.pattern == null) {
                List<CustomListEntry> entryList = dnsExactEntries.get(domain);
                if (entryList == null) {
                    entryList = new ArrayList<CustomListEntry>();
                    dnsExactEntries.put(domain, entryList);
                }
                entryList.add(newEntry);
            } else {
                dnsWildcardedEntries.add(newEntry);
            }
        }
    }

    /**
     * One VLAN group's DNS entries, keyed by the last two labels of each name.
     */
    private static final class GroupEntries {
        // Entries by two top domains
        private final HashMap<String, DnsSubdomainSearcher> dnsEntries = new HashMap<String, DnsSubdomainSearcher>();

        public GroupEntries() {
        }

        public void add(CustomListEntry entry) {
            // Entries of any type other than DNS are not added to this index.
            if (entry.entryType == Entry.EntryType.DNS) {
                String domain = entry.entry.toLowerCase(Locale.ENGLISH);
                String topDomains = getTopLevels(domain);
                // Names with no dot are dropped, so a later check of "localhost" finds no top
                // domain and returns null.
                if (topDomains.indexOf('.') < 0) {
                    // DomainName wihout a dot e.g. localhost
                    return;
                }
                DnsSubdomainSearcher dnsSearcher = dnsEntries.get(topDomains);
                if (dnsSearcher == null) {
                    dnsSearcher = new DnsSubdomainSearcher();
                    dnsEntries.put(topDomains, dnsSearcher);
                }
                dnsSearcher.add(domain, entry);
            }
        }
    }

    /**
     * Copies each enabled entry of a container into the group index; disabled entries never become
     * matchable by checkDomainName.
     */
    private void addEntriesFromContainer(CustomListContainer cont) {
        List<VlanGroupEntry> vlanTpGroup = vlanGroupContainer.getEntries();
        for (CustomListEntry entry : cont.getEntries()) {
            LOG.debug("Adding CustomListEntry {}", entry);
            if (!entry.isEnabled) {
                continue;
            }
            // When VLAN groups exist, a whitelist entry is filed under every group id regardless
            // of its own groupId; otherwise, and for gray and black entries, it goes only under
            // entry.groupId.
            if ((entry.getDictionaryType() == Entry.DictionaryType.CUSTOM_WHITELIST)
                    && (vlanTpGroup != null)) {
                for (VlanGroupEntry group : vlanTpGroup) {
                    getOrCreateGroupMap(groupByVlanidMap, group.getVlanGroupId()).add(entry);
                }
            } else {
                getOrCreateGroupMap(groupByVlanidMap, entry.groupId).add(entry);
            }
        }
    }

    private GroupEntries getOrCreateGroupMap(Map<String, GroupEntries> map, String groupId) {
        GroupEntries groupMap = map.get(groupId);
        if (groupMap == null) {
            groupMap = new GroupEntries();
            map.put(groupId, groupMap);
        }
        return groupMap;
    }

    /**
     * Returns the last two dot-separated labels, or the whole name when it has fewer than two
     * dots. For "a.b.example.com", pos is the dot before "com" and pos2 the dot before "example",
     * giving "example.com"; "example.com" has no earlier dot, so pos2 is -1 and the whole name is
     * kept.
     */
    private static String getTopLevels(String domain) {
        int pos = domain.lastIndexOf('.');
        int pos2 = pos < 0 ? -1 : domain.lastIndexOf('.', pos - 1);
        String topLevels;
        if (pos2 < 0) {
            // domain.name or wihout a dot e.g. localhost
            topLevels = domain;
        } else {
            topLevels = domain.substring(pos2 + 1); // last two 'top level' domains.
        }
        return topLevels;
    }

    @Override
    public Entry checkDomainName(String groupId, String domainName, long ts,
            RangeSet<Long> holidays) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Checking customlists for domain:[{}] , groupid:[{}]", domainName, groupId);
        }
        GroupEntries groupMap = groupByVlanidMap.get(groupId);
        if (groupMap == null) {
            LOG.debug("No GroupEntries found for vlangroupid");
            return null;
        }
        // A null domainName throws NullPointerException here; lower-casing lets the lookup hit the
        // lower-cased keys stored by GroupEntries.add.
        String domain = domainName.toLowerCase(IOUtils.LOCALE);
        String topDomain = getTopLevels(domain);
        // Only entries filed under the same last two labels are searched, so "mail.example.com"
        // only sees entries for names ending in "example.com".
        DnsSubdomainSearcher subdomains = groupMap.dnsEntries.get(topDomain);
        if (subdomains == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("TopDomain:[{}] not found in any list not searching sub domains",
                        topDomain);
            }
            return null;
        }

        List<CustomListEntry> list = subdomains.dnsExactEntries.get(domain);
        if (list != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Exact Entry Match:[{}] list size [{}]", domain, list.size());
            }
            // An exact-name entry whose schedule is not active at ts is skipped, letting a later
            // list's entry for the same name match instead.
            for (CustomListEntry entry : list) {
                ScheduleInfo sched = entry.getSchedule();
                if (sched.isInRange(ts, holidays)) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Exact hit Entry:[{}]", entry);
                    }
                    return entry;
                }
            }
        }
        // Patterns are tried only when no exact entry is in range, in insertion order, and must
        // match the whole lower-cased name; a matching pattern outside its schedule is skipped.
        for (CustomListEntry entry : subdomains.dnsWildcardedEntries) {
            if (entry.pattern != null) {
                if (entry.pattern.matcher(domain).matches()) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Wildcard Entry Match:[{}]", entry);
                    }
                    ScheduleInfo sched = entry.getSchedule();
                    if (sched.isInRange(ts, holidays)) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Wildcard hit Entry:[{}]", entry);
                        }
                        return entry;
                    }
                }
            }
        }
        return null;
    }
}
